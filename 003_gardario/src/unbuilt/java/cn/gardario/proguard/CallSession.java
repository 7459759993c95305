/*
 * Runs a voice dialog that ends in a phone call, moving a string state through INPUT_CONTACT,
 * MUTIPLE_CONTACTS, MUTIPLE_NUMBERS and CONFIRM_CALL. handle dispatches on the request domain:
 * numbers go to confirmNumberCall and names go to searchContacts, and both use the ContactSearcher
 * result to pick the next state from how many contacts or numbers matched. Each step delivers a
 * BaseOutMode whose JSON data holds an answer text and clickable entries. Their onSelected, onOK
 * and onCancel strings come back as DOMAIN_LOCAL requests carrying a select index or a confirm
 * value. The contact fields and lists persist between requests, so a later selection or
 * confirmation reads what the previous lookup left.
 */
package cn.gardario.proguard;

import cn.gardario.common.DataTool;
import cn.gardario.common.NumberAttribution;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SessionPreference;
import cn.gardario.vui.interfaces.ContactSearcher;
import cn.gardario.vui.modes.ContactInfo;
import cn.gardario.vui.modes.PhoneNumberInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallSession extends BaseSession {
	public String template = "{\"name\":\"{0}\" , \"pic\":\"{1}\" , \"number\":\"{2}\" , \"answer\":\"{3}\" , \"onOK\":\"{\\\"service\\\":\\\"DOMAIN_LOCAL\\\" , \\\"confirm\\\":\\\"ok\\\" ,\\\"message\\\":\\\"确定\\\"}\" ," +
    		  			"\"onCancel\":\"{\\\"service\\\":\\\"DOMAIN_LOCAL\\\" , \\\"confirm\\\":\\\"cancel\\\" , \\\"message\\\":\\\"取消\\\" }\"}}";
	private static final String LOCAL = "cn.gardario.call";
	private static final String CONTACT = "cn.gardario.contact";
	/**
	 * Domains accepts answers true for: the two own domains, DOMAIN_LOCAL for button callbacks,
	 * and UNKNOWN and MAYBE_SEARCH for unrecognised speech.
	 */
	private static final String[] localDomains = { LOCAL , CONTACT , "DOMAIN_LOCAL" , "UNKNOWN", "MAYBE_SEARCH"};
	
	private ContactSearcher contactOperator;

	/**
	 * Current dialog step, null until the first lookup; it decides how DOMAIN_LOCAL input is read
	 * and what handlePendingState turns away.
	 */
	private String state;
	/**
	 * Set to LOCAL by every request that gets past the muted checks, and used as both originType
	 * and the deliver domain.
	 */
	private String domain2;
	private String sessionId;

	private String contactName = "";
	private String phoneNumber = "";
	private String photoId;
	/**
	 * Result of the last name search; a select value indexes it 1-based.
	 */
	private ArrayList contacts;
	/**
	 * Numbers of the chosen contact; a select value in MUTIPLE_NUMBERS indexes it 1-based.
	 */
	private ArrayList phones;
	private String contactId;

	/**
	 * Re-prompt that keeps the session open (SESSION_SHOW): the retry text while a contact list is
	 * pending, the plain select text otherwise.
	 */
	private BaseOutMode buildTalkShowSession() {
		BaseOutMode mode = new BaseOutMode();
		mode.domain = "SESSION_SHOW";
		mode.type = "TALK_SHOW";
		mode.originType = LOCAL;
		mode.originCode = sessionId;

		JSONObject data = new JSONObject();
		String tip;
		if ("MUTIPLE_CONTACTS".equals(state)) {
			tip = SessionPreference.ANSWER_SELECT_RETRY;
		} else {
			tip = SessionPreference.ANSWER_SELECT;
		}
		putString(data, "answer", tip);
		mode.data = data;
		return mode;

	}

	@Override
	public void handle(Request request) {
		super.handle(request);
		// While muted, a request outside localDomains is absorbed: recognizer input is ignored,
		// the back key ends the session, and any other domain re-sends the selection prompt. A
		// non-back key falls through and matches no branch below.
		if (muted) {
			if(!accepts(request)){
				if("DOMAIN_RECOGNIZER".equals(request.domain))
				{
					return;
				}
				else if("DOMAIN_KEY".equals(request.domain))
				{
					if("back".equals(((BackInput)request).getAction()))
					{
						finish();
						return;
					}
				}
				else{
					deliver(buildTalkShowSession().toString(), domain2, sessionId);
					return;
				}
			}
			else if(!LOCAL.equals(request.domain) && !"DOMAIN_LOCAL".equals(request.domain))
				if("MUTIPLE_CONTACTS".equals(state) || "MUTIPLE_NUMBERS".equals(state)){
					deliver(buildTalkShowSession().toString(), domain2, sessionId);
					return;
			}
		}else{
			// When not muted, requests from other domains are dropped with no answer.
			if(!accepts(request))	return;
		}
		domain2 = LOCAL;
		if (LOCAL.equals(request.domain)) { // 拨打号码...打给张三
			CallInput input = (CallInput) request;
			sessionId = ((CallInput) request).sessionId;
			// A recognised number wins over a name, e.g. number "10086" plus any name dials the
			// number.
			if (input.number != null && !input.number.equals(""))
				confirmNumberCall(input.number);
			else if (input.name != null && !input.name.equals(""))
				searchContacts(input.name, input.extra);
			else if ((input.number == null || input.number.equals(""))
					&& (input.name == null || input.name.equals(""))) {// 没有识别到名字以及号码
				// Neither was heard: ask for a contact; the next free text arrives as DOMAIN_LOCAL
				// type 1 or through the UNKNOWN branch.
				BaseOutMode mode = new BaseOutMode();
				mode.domain = "SESSION_SHOW";
				state = "INPUT_CONTACT";
				mode.type = state;
				mode.originType = domain2;
				mode.originCode = sessionId;

				JSONObject data = new JSONObject();
				putString(data, "answer", SessionPreference.ANSWER_INPUT_CONTACT);
				mode.data = data;
				deliver(mode.toString(), domain2, sessionId);
			}
		} else if (CONTACT.equals(request.domain)) {
			CallInput input = (CallInput) request;
			searchContacts(input.name, input.extra);
		} else if ("DOMAIN_LOCAL".equals(request.domain)) {
			LocalRequest localRequest = (LocalRequest) request;
			int type = localRequest.getType();
			// Input that does not fit the current state is answered there and never reaches the
			// switch.
			if(this.handlePendingState(localRequest))
				return;
			LogUtil.i("CallSession","---DOMAIN_LOCAL---" + request.domain);
			// By the fields each case reads: 0 carries a confirm value, 1 free text, 2 a select
			// index.
			switch (type) {
			case 0:
				BaseOutMode mode = new BaseOutMode();
				mode.domain = "SESSION_END";
				mode.originCode = sessionId;
				mode.originType = domain2;
				// A confirm that is neither ok nor cancel delivers nothing, but finish still runs
				// below.
				if (localRequest.getConfirm().equals("ok")) {

					mode.type = "CALL_OK";
					// Reads phoneNumber and the contact fields left by confirmNumberCall or the
					// last selection.
					mode.data = buildConnectingResponse();
					deliver(mode.toString(), domain2, sessionId);

				} else if (localRequest.getConfirm().equals("cancel")) {

					mode.type = "CALL_CANCEL";
					JSONObject data = new JSONObject();
					putString(data,"answer", SessionPreference.ANSWER_CALL_CANCEL);
					mode.data = data;
					deliver(mode.toString(), domain2, sessionId);
				}

				finish();
				break;
			case 1:
				String freeText = localRequest.getFreeText();// 拨打号码 拨打张三
				String text = DataTool.delChar(freeText);
				LogUtil.e("CallSession", "getFreetext is" + text + " "
						+ freeText);
				// Cleaned text made only of digits is dialled as a number; anything else is
				// searched as a name.
				if (isDigits(text))
					confirmNumberCall(text);
				else
					searchContacts(text, null);
				break;
			case 2:
				if ("MUTIPLE_CONTACTS".equals(state)) {
					mode = new BaseOutMode();
					mode.domain = "SESSION_SHOW";
					mode.originType = domain2;
					mode.originCode = sessionId;
					JSONObject data = null;
					// 1-based index produced by buildContactList, e.g. select "2" of three
					// contacts picks contacts.get(1).
					int select = Integer.valueOf(localRequest.getSelect());
					// An index above the list size only re-prompts and leaves state at
					// MUTIPLE_CONTACTS.
					if (select <= contacts.size()) {
						ContactInfo info = (ContactInfo) contacts
								.get(select - 1);
						contactName = info.getDisplayName();
						photoId = String.valueOf(info.getPhotoId());
						phones = info.getPhones();
						contactId = String.valueOf(info.getId());
						if (phones != null) {

							// Same branching on phone count as searchContacts.
							if (phones.size() > 1) {
								state = "MUTIPLE_NUMBERS";
								mode.type = state;
								data = buildMultipleNumbers(phones, contactName,
										photoId, contactId);
							} else if (phones.size() == 1) {
								state = "CONFIRM_CALL";
								mode.type = state;
								phoneNumber = ((PhoneNumberInfo) phones.get(0))
										.getNumber();
								data = buildConfirmResponse(contactId,
										contactName, photoId, phoneNumber);
							} else {
								// An empty phone list shows not-found but keeps the session open,
								// while the null-list branch below also finishes.
								mode.type = "TALK_SHOW";
								mode.data = buildNotFoundResponse();
								deliver(mode.toString(), domain2,
										sessionId);
								return;
							}
						} else {
							mode.type = "TALK_SHOW";
							mode.data = buildNotFoundResponse();
							deliver(mode.toString(), domain2, sessionId);
							finish();
							return;
						}

					} else {
						mode.type = "TALK_SHOW";
						String tip = SessionPreference.ANSWER_SELECT_RETRY;
						data = new JSONObject();
						putString(data,"answer", tip);
					}
					mode.data = data;
					deliver(mode.toString(), domain2, sessionId);
				} else if ("MUTIPLE_NUMBERS".equals(state)) {
					mode = new BaseOutMode();
					mode.type = state;
					JSONObject data = null;
					// 1-based index into phones, matching the onSelected values of
					// buildMultipleNumbers.
					int select = Integer.valueOf(localRequest.getSelect());
					if (select <= phones.size()) {

						state = "CONFIRM_CALL";
						mode.type = state;
						phoneNumber = ((PhoneNumberInfo) phones.get(select - 1))
								.getNumber();
						data = buildConfirmResponse(contactId, contactName,
								photoId, phoneNumber);
					} else {
						String tip = SessionPreference.ANSWER_SELECT_RETRY;
						mode.type = "TALK_SHOW";
						data = new JSONObject();
						putString(data,"answer", tip);
					}
					mode.domain = "SESSION_SHOW";
					mode.data = data;
					mode.originType = domain2;
					mode.originCode = sessionId;
					deliver(mode.toString(), domain2, sessionId);
				}
				break;
			}
		}else if("UNKNOWN".equals(request.domain) || "MAYBE_SEARCH".equals(request.domain)){
			/*
			 * 不支持的语音，默认查询联系人
			 * */
			String text;
			// The text getter depends on the request class, which follows from the domain.
			if("UNKNOWN".equals(request.domain)){
				text = ((ProtocolSessionData)request).getText();
			}else{
				text = ((MaybeSearchInput)request).getText();
			}
			// Only while a contact is being asked for is free speech taken as a name or number; in
			// any other state the session ends with the not-supported answer.
			if("INPUT_CONTACT".equals(this.state))
			{
				text = DataTool.delChar(text);//拨打号码
				if (isDigits(text))
					confirmNumberCall(text);
				else
					searchContacts(text, null);
			}else{
				BaseOutMode mode = new BaseOutMode();
				mode.domain = "SESSION_END";
				mode.originType = domain2;
				mode.originCode = sessionId;
				mode.type = "TALK_SHOW";
				JSONObject data = new JSONObject();
				putString(data,"answer",SessionPreference.ANSWER_NOT_SUPPORTED);
				mode.data = data;
				this.deliver(mode.toString(), domain2, sessionId);
				this.finish();
			}
		}
	}

	/**
	 * Reverse-looks up the number; a known contact fills the card, an unknown one clears id, name
	 * and photo so the later connecting answer shows only the number. Either way state becomes
	 * CONFIRM_CALL.
	 */
	private void confirmNumberCall(String number) {
		BaseOutMode mode = new BaseOutMode();
		mode.domain = "SESSION_SHOW";

		phoneNumber = number;
		ContactInfo info = null;
		if (contactOperator != null)
			info = contactOperator.findByNumber(phoneNumber);
		else
			OutModeFactory.logNullError("CallSession", "IContactOperate");
		// 是否是通讯录中的号码?
		JSONObject data;
		if (info != null) {
			contactId = String.valueOf(info.getId());
			contactName = info.getDisplayName();
			photoId = String.valueOf(info.getPhotoId());
			state = "CONFIRM_CALL";
			mode.type = state;
			data = buildConfirmResponse(contactId, contactName,
					photoId, phoneNumber);
		} else {
			state = "CONFIRM_CALL";
			mode.type = state;
			contactId = null;
			contactName = "";
			photoId = null;
			data = buildUnknownNumberResponse(phoneNumber);
		}
		mode.data = data;
		mode.originType = domain2;
		deliver(mode.toString(), domain2, sessionId);

	}

	private void searchContacts(String name, String extra) {
		// Set to the raw query first so not-found answers quote what was asked; a single match
		// overwrites it with the display name.
		contactName = name;
		// 搜索同名联系人
		if (contactOperator != null)
			contacts = contactOperator.searchByName(name);
		else
			OutModeFactory.logNullError("CallSession", "IContactOperate");
		// A null result is answered like zero matches: not-found and the session ends.
		if (contacts != null) {
			// More than one match shows a list; the user's pick comes back as DOMAIN_LOCAL type 2.
			if (contacts.size() > 1) {// 有多个同名联系人,显示联系人列表
				state = "MUTIPLE_CONTACTS";
				setService(state);
				BaseOutMode mode = new BaseOutMode();
				mode.domain = "SESSION_SHOW";
				mode.type = state;
				mode.data = buildContactList(contacts);
				mode.originType = domain2;
				mode.originCode = sessionId;
				deliver(mode.toString(), domain2, sessionId);
			} else if (contacts.size() == 1) {
				BaseOutMode mode = new BaseOutMode();
				mode.domain = "SESSION_SHOW";
				JSONObject data = null;
				ContactInfo info = (ContactInfo) contacts.get(0);
				contactName = info.getDisplayName();
				contactId = String.valueOf(info.getId());
				photoId = String.valueOf(info.getPhotoId());
				phones = info.getPhones();
				if (phones != null) {
					if (phones.size() > 1) {
						state = "MUTIPLE_NUMBERS";
						setService(state);
						mode.type = state;
						data = buildMultipleNumbers(phones, contactName,
								photoId, contactId);
					} else if (phones.size() == 1) {
						state = "CONFIRM_CALL";
						mode.type = state;
						phoneNumber = ((PhoneNumberInfo) phones.get(0))
								.getNumber();
						data = buildConfirmResponse(contactId, contactName,
								photoId, phoneNumber);
					} else if (phones.size() == 0) {
						mode.type = "TALK_SHOW";
						data = buildNotFoundResponse();
					}
				} else {

					mode.type = "TALK_SHOW";
					data = buildNotFoundResponse();
				}
				mode.originType = domain2;
				mode.originCode = sessionId;
				mode.data = data;
				deliver(mode.toString(), domain2, sessionId);
				// The session ends only when nothing can be called, i.e. the not-found TALK_SHOW
				// answer.
				if("TALK_SHOW".equals(mode.type))
					finish();
			} else if (contacts.size() == 0) {
				deliver(buildNotFoundSession().toString(), domain2, sessionId);
				finish();
			}
		} else {

			deliver(buildNotFoundSession().toString(), domain2, sessionId);
			finish();
		}
	}

	/**
	 * Null or empty text returns true because the loop never runs; "138a" returns false at 'a'.
	 */
	private boolean isDigits(String text) {
		for (int i = 0; text != null && i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * Built for type 0 "ok"; it reads the number and contact fields left by the last lookup. After
	 * a call to an unknown number, id, name and photo are empty.
	 */
	private JSONObject buildConnectingResponse() {
		String tip = "正在为您接通" + contactName + "的电话";
		JSONObject data = new JSONObject();
		putString(data,"answer", tip);
		String numberAttribution = NumberAttribution
				.getAttributionAndVendor(phoneNumber);
		JSONObject result = new JSONObject();
		putString(result,"id", contactId);
		putString(result,"name", contactName);
		putString(result,"pic", photoId);
		putString(result,"number", phoneNumber);
		putString(result,"numberAttribution", numberAttribution);
		putObject(data,"result", result);
		return data;

	}

	/**
	 * Builds one entry per number with its attribution and an onSelected carrying select i+1, e.g.
	 * three numbers give "1", "2", "3"; the answer text states the count.
	 */
	private JSONObject buildMultipleNumbers(ArrayList numbers, String name,
			String photoId, String contactId) {
		JSONObject data = new JSONObject();
		JSONArray number = new JSONArray();
		for (int i = 0; i < numbers.size(); i++) {
			String temp = ((PhoneNumberInfo) numbers.get(i)).getNumber();
			// The 1-based value is turned back into an index with select - 1 in handle.
			String onSelected = "{\"service\":\"DOMAIN_LOCAL\" , \"select\":\""
					+ (i + 1) + "\"}";
			String attribution = NumberAttribution
					.getVendorAndAttribution(temp);
			JSONObject num = new JSONObject();
			putString(num,"number", temp);
			putString(num,"numberAttribution", attribution);
			putString(num,"onSelected", onSelected);
			addToArray(number, num);
		}
		JSONObject person = new JSONObject();
		putObject(person,"numbers", number);
		putString(person,"name", name);
		putString(person,"id", contactId);
		putString(person,"pic", photoId);
		String onCancel = "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }";
		putString(person,"onCancel", onCancel);

		String tip = "找到" + name + "的" + numbers.size() + "个号码，请选择需要拨打的号码";
		putString(data,"answer", tip);
		putObject(data,"result", person);
		return data;
	}

	/**
	 * Builds one person per contact with a 1-based select value, plus a cancel callback for the
	 * whole list.
	 */
	private JSONObject buildContactList(ArrayList contacts) {
		JSONArray person1 = new JSONArray();
		JSONObject data = new JSONObject();
		for (int i = 0; i < contacts.size(); i++) {
			ContactInfo info = (ContactInfo) contacts.get(i);
			String name = info.getDisplayName();
			String photoId = String.valueOf(info.getPhotoId());
			String contactId = String.valueOf(info.getId());
			ArrayList numbers = info.getPhones();
			StringBuilder ast = new StringBuilder();
			// Joins all numbers with commas, e.g. "123,456". A contact with a null phone list
			// gets an empty string.
			for (int j = 0; numbers != null && j < numbers.size(); j++) {
				ast.append(((PhoneNumberInfo) numbers.get(j)).getNumber());
				if (j + 1 != numbers.size())
					ast.append(",");
			}
			String number = ast.toString();
			String onSelected = "{\"service\":\"DOMAIN_LOCAL\" , \"select\":\""
					+ (i + 1) + "\"}";
			JSONObject person = new JSONObject();
			putString(person,"id", contactId);
			putString(person,"name", name);
			putString(person,"pic", photoId);
			putString(person,"number", number);
			putString(person,"onSelected", onSelected);
			addToArray(person1, person);
		}
		JSONObject result = new JSONObject();
		putObject(result,"person", person1);
		String onCancel = "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }";
		putString(result,"onCancel", onCancel);
		putString(data,"answer", SessionPreference.ANSWER_SELECT);
		putObject(data,"result", result);
		return data;
	}

	/**
	 * Contact card for one number; its onOK and onCancel come back as confirm ok or cancel, read
	 * where handle checks getConfirm.
	 */
	private JSONObject buildConfirmResponse(String contactId, String name,
			String photoId, String number) {
		String tip = "为您找到" + name + "的号码，请确定拨打或取消电话";
		String numberAttribution = NumberAttribution
				.getAttributionAndVendor(number);
		JSONObject data = new JSONObject();
		putString(data,"answer", tip);

		JSONObject result = new JSONObject();
		putString(result,"id", contactId);
		putString(result,"name", name);
		putString(result,"pic", photoId);
		putString(result,"number", number);
		putString(result,"numberAttribution", numberAttribution);

		String onOK = "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"ok\" ,\"message\":\"确定\"}";
		putString(result,"onOK", onOK);
		String onCancel = "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }";
		putString(result,"onCancel", onCancel);
		putObject(data,"result", result);
		return data;
	}

	/**
	 * Confirm card for a number with no contact entry, so it carries no id, name or picture.
	 */
	private JSONObject buildUnknownNumberResponse(String number) {
		String tip = SessionPreference.ANSWER_CONFIRM_CALL;

		JSONObject data = new JSONObject();
		putString(data,"answer", tip);
		String numberAttribution = NumberAttribution
				.getVendorAndAttribution(number);
		JSONObject result = new JSONObject();
		putString(result,"number", number);
		putString(result,"numberAttribution", numberAttribution);

		String onOK = "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"ok\" ,\"message\":\"确定\"}";
		putString(result,"onOK", onOK);
		String onCancel = "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }";
		putString(result,"onCancel", onCancel);
		putObject(data,"result", result);
		return data;
	}

	@Override
	public boolean accepts(Request request) {
		for (String domain : localDomains) {
			if (domain.equals(request.domain))
				return true;
		}
		return false;
	}

	@Override
	public String getDomain() {
		return LOCAL;
	}

	/**
	 * Without this, both lookups only log through logNullError and find nothing.
	 */
	public void setContactOperator(ContactSearcher contactOperator) {
		this.contactOperator = contactOperator;
	}

	/**
	 * Contact found but without usable numbers; quotes contactName, so it must be set first.
	 */
	private JSONObject buildNotFoundResponse() {
		JSONObject data = new JSONObject();
		putString(data,"answer", "没有找到联系人" + contactName + "的号码");
		putString(data,SessionPreference.KEY_HINTS, SessionPreference.HINTS_NO_NUMBER);
		return data;
	}

	/**
	 * Ends the session (SESSION_END), unlike the SESSION_SHOW prompts.
	 */
	private BaseOutMode buildNotFoundSession() {
		BaseOutMode mode = new BaseOutMode();
		mode.domain = "SESSION_END";
		mode.type = "TALK_SHOW";
		mode.originType = LOCAL;
		mode.originCode = sessionId;

		JSONObject data = new JSONObject();
		putString(data,"answer", "没有找到联系人" + contactName);
		putString(data,SessionPreference.KEY_HINTS, SessionPreference.HINTS_NO_CONTACT);
		mode.data = data;
		return mode;
	}

	// Answers local input that does not fit the current state; returns true when it was handled here.
	private boolean handlePendingState(LocalRequest request) {

		int type = request.getType();

		LogUtil.i("CallSession", "type--------: " + type + "  " + state);
		// In the list states only cancel and select get through: cancel ends the session, type 2
		// falls through to the switch, and any other input (including confirm ok) re-prompts.
		if ("MUTIPLE_CONTACTS".equals(state)
				|| "MUTIPLE_NUMBERS".equals(state)) {
			if (type == 0 && "cancel".equals(request.getConfirm())) {
				JSONObject data;
				BaseOutMode mode = new BaseOutMode();
				mode.domain = "SESSION_END";
				mode.originCode = sessionId;
				mode.originType = domain2;
				if (request.getConfirm().equals("cancel")) {
					mode.type = "TALK_SHOW";
					data = new JSONObject();
					putString(data,"answer", SessionPreference.ANSWER_CALL_CANCEL);
					mode.data = data;
					deliver(mode.toString(), domain2, sessionId);
					finish();
					return true;
				}
			} else if (type != 2) {
				BaseOutMode mode = new BaseOutMode();
				mode.domain = "SESSION_SHOW";
				mode.type = "TALK_SHOW";
				mode.originType = LOCAL;
				mode.originCode = sessionId;

				JSONObject data = new JSONObject();
				String tip;

				// Same text choice as buildTalkShowSession.
				if ("MUTIPLE_CONTACTS".equals(state)) {
					tip = SessionPreference.ANSWER_SELECT_RETRY;
				} else {
					tip = SessionPreference.ANSWER_SELECT;
				}
				putString(data,"answer", tip);
				mode.data = data;
				deliver(mode.toString(), domain2, sessionId);
				return true;
			}
		}

		if ("CONFIRM_CALL".equals(state)) {

			// While waiting for a confirmation, only type 0 passes; everything else repeats the
			// confirm prompt.
			if (type != 0) {
				BaseOutMode mode = new BaseOutMode();
				mode.domain = "SESSION_SHOW";
				mode.type = "TALK_SHOW";
				mode.originType = LOCAL;
				mode.originCode = sessionId;

				JSONObject data = new JSONObject();
				String tip = SessionPreference.ANSWER_CONFIRM_CALL;
				putString(data,"answer", tip);
				mode.data = data;
				deliver(mode.toString(), domain2, sessionId);
				return true;
			}

		}

		if ("INPUT_CONTACT".equals(state)) {

			System.out.println("--INPUT_CONTACT--");
			// While waiting for a contact, only free text (type 1) passes.
			if (type != 1) {
				BaseOutMode mode = new BaseOutMode();
				mode.domain = "SESSION_SHOW";
				mode.type = "TALK_SHOW";
				mode.originType = LOCAL;
				mode.originCode = sessionId;

				JSONObject data = new JSONObject();
				String tip = SessionPreference.ANSWER_INPUT_CONTACT;
				putString(data,"answer", tip);
				mode.data = data;
				deliver(mode.toString(), domain2, sessionId);
				return true;
			}

		}
		// A null state or input that fits the state goes on to the switch in handle.
		return false;
	}

	private void addToArray(JSONArray array, Object value) {
		array.put(value);
	}
}
