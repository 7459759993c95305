/*
 * Runs a multi-turn SMS dialogue: it takes a send or read request, resolves the recipient through
 * the contact searcher by number or by name, asks the user to pick among several contacts or
 * numbers when needed, collects the message text and ends with a confirmation result. The field
 * sessionState records which prompt is outstanding, and the recipient and content fields carry the
 * partial result from one handle call to the next. handle dispatches on request.domain, and later
 * local, unknown and hand-input requests are read against sessionState. Every reply is a
 * BaseOutMode passed as a string to deliver with domain4 and sessionId, and finish closes the
 * session. The JSON builders put an answer next to a result object whose onOK and onCancel strings
 * carry the same confirm values the DOMAIN_LOCAL branch checks.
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

public class MessageSession extends BaseSession {

	/**
	 * Used both as LocalRequest codes (0 carries a confirm value, 1 carries text) and as
	 * buildNotFoundResult codes (0 means no contact, 1 means no number). Being final with constant
	 * initializers, they are allowed as switch case labels.
	 */
	private final int codeZero = 0;
	private final int codeOne = 1;

	/**
	 * Holds one of INPUT_CONTACT, MUTIPLE_CONTACTS, MUTIPLE_NUMBERS or INPUT_FREETEXT_SMS, or null
	 * before any prompt and after a cancel in shouldSkipInput; most branches of handle test it.
	 */
	public String sessionState;
	private String phoneNumber;
	private String contactName;

	private String content;
	/**
	 * Set to the SMS domain at the start of every handle call, so getDomain returns null until the
	 * first request arrives.
	 */
	private String domain4;
	private String sessionId;
	private String photoId;
	private String contactId;

	/**
	 * Raw lists: contacts holds the ContactInfo items from the last name search and phones the
	 * PhoneNumberInfo items of the chosen contact; handleChoice indexes into them on a later call.
	 */
	private ArrayList contacts;
	private ArrayList phones;

	private ContactSearcher contactOperator;

	/**
	 * accepts matches request.domain exactly against this list; MAYBE_SEARCH is handled by handle
	 * but is not listed here.
	 */
	private static final String[] localDomains = { "cn.gardario.sms",
			"DOMAIN_LOCAL", "DOMAIN_HAND_INPUT_CONTENT", "UNKNOWN",
			"cn.gardario.contact" };

	/**
	 * Runs the muted filter first, then one domain branch; all outputs reuse sessionId and domain4
	 * as origin fields.
	 */
	@Override
	public void handle(Request request) {
		LogUtil.i("MessageSession", "putMode :" + request.domain);
		domain4 = "cn.gardario.sms";
		// While muted, an accepted non-SMS, non-local domain gets the choice prompt again only
		// during a contact or number choice. A recognizer request is dropped, a key other than
		// back falls through and matches no branch below, and any other domain is answered with
		// the choice prompt.
		if (muted) {
			if (accepts(request)) {
				if (!"cn.gardario.sms".equals(request.domain)
						&& !"DOMAIN_LOCAL".equals(request.domain)) {
					if ("MUTIPLE_CONTACTS".equals(sessionState)
							|| "MUTIPLE_NUMBERS".equals(sessionState)) {
						deliver(buildTalkShow().toString(), domain4, sessionId);
						return;
					}
				}
			} else if ("DOMAIN_RECOGNIZER".equals(request.domain)) {
				return;
			} else if (!"DOMAIN_KEY".equals(request.domain)) {
				deliver(buildTalkShow().toString(), domain4, sessionId);
				return;
			} else if ("back".equals(((KeyRequest) request).getKey())) {
				finish();
				return;
			}
		}
		if ("cn.gardario.sms".equals(request.domain)) {
			// The request is saved before the cast to SmsMode, and sessionId is taken from it here
			// for use as originCode in every later output.
			saveRequest(request);
			SmsMode smsMode = (SmsMode) request;
			sessionId = smsMode.sessionId;
			// Send with no number and no name prompts for a contact, a name alone starts a name
			// search, and a number alone goes to confirmation. Either one with content also stores
			// that content; for example number "123" plus content "hi" ends in
			// sendMsgWithNumberAndContent.
			if (SessionPreference.ACTION_SEND.equals(request.action)) {
				// With no number and no name the user is asked for a contact.
				if (smsMode.number == null || smsMode.number.equals("")) {
					if (smsMode.name != null && !smsMode.name.equals("")) {
						if (smsMode.content != null
								&& !smsMode.content.equals("")) {
							sendNameWithContent(smsMode);
						} else {
							sendMsgWithName(smsMode.name);
						}
					} else {
						promptForContact();
					}
				} else {
					if (smsMode.content != null && !smsMode.content.equals("")) {
						sendMsgWithNumberAndContent(smsMode);
					} else {
						sendMsgWithNumber(smsMode.number, smsMode.name);
					}
				}
			} else if (SessionPreference.ACTION_READ.equals(request.action)) {
				// A read request is answered with a SESSION_END message and the session closes at
				// once.
				sendSmsRead();
				finish();
			}
		} else if ("DOMAIN_LOCAL".equals(request.domain)) {
			LocalRequest localMode = (LocalRequest) request;
			// shouldSkipInput may itself deliver a cancel reply, finish and clear sessionState
			// before this returns false.
			boolean shouldSkipInput = shouldSkipInput(localMode);
			System.out.println("current type: " + sessionState + "  "
					+ shouldSkipInput);
			if (shouldSkipInput) {
				// Reached only when sessionState is one of the four tested values, so answer is
				// always set; for example MUTIPLE_NUMBERS with code 1 re-sends the number choice
				// prompt.
				BaseOutMode baseOutMode = new BaseOutMode();
				baseOutMode.domain = "SESSION_SHOW";
				baseOutMode.type = "TALK_SHOW";
				baseOutMode.originType = domain4;
				baseOutMode.originCode = sessionId;
				JSONObject data = new JSONObject();
				String answer = null;
				if ("INPUT_FREETEXT_SMS".equals(sessionState)) {
					answer = SessionPreference.INPUT_CONTENT_ANSWER;
				} else if ("MUTIPLE_NUMBERS".equals(sessionState)) {
					answer = SessionPreference.CHOOSE_NUMBER_ANSWER;
				} else if ("MUTIPLE_CONTACTS".equals(sessionState)) {
					answer = SessionPreference.CHOOSE_CONTACT_ANSWER;
				} else if ("INPUT_CONTACT".equals(sessionState)) {
					answer = SessionPreference.INPUT_CONTACT_ANSWER;
				}
				putString(data, "answer", answer);
				baseOutMode.data = data;
				deliver(baseOutMode.toString(), domain4, sessionId);
				return;
			}
			// Code 0 is a confirm or cancel, code 1 is typed text and code 2 is a list selection
			// handled by handleChoice.
			switch (localMode.getCode()) {
			case codeZero:
				// Only "ok" or "send" produces the SMS_OK result and "cancel" a cancel answer;
				// both then finish, and any other confirm value sends nothing. After a cancel
				// during a choice, shouldSkipInput has already cleared the state, so no branch
				// here matches.
				if ("INPUT_FREETEXT_SMS".equals(sessionState)) {
					BaseOutMode baseOutMode = new BaseOutMode();
					baseOutMode.domain = "SESSION_END";
					baseOutMode.originType = domain4;
					baseOutMode.originCode = sessionId;
					if (localMode.getConfirm().equals("ok")
							|| localMode.getConfirm().equals("send")) {
						baseOutMode.type = "SMS_OK";
						baseOutMode.data = buildSmsResult();
						deliver(baseOutMode.toString(), domain4, sessionId);
						finish();
					} else if (localMode.getConfirm().equals("cancel")) {
						baseOutMode.type = "TALK_SHOW";
						JSONObject data = new JSONObject();
						putString(data, "answer", SessionPreference.CANCEL_ANSWER);
						baseOutMode.data = data;
						deliver(baseOutMode.toString(), domain4, sessionId);
						finish();
					}
				} else if ("MUTIPLE_CONTACTS"
						.equals(sessionState)) {
					promptContactChoice();
				} else if ("MUTIPLE_NUMBERS".equals(sessionState)) {
					promptNumberChoice();
				}
				break;
			case codeOne: {
				System.out.println("mCurrentType: " + sessionState);
				// Text is used only while waiting for a contact or message body; in other states
				// it is ignored.
				if (!"INPUT_FREETEXT_SMS".equals(sessionState)
						&& !"INPUT_CONTACT".equals(sessionState)) {
					break;
				}
				String content = DataTool.delChar(localMode.getText());
				if ("INPUT_CONTACT".equals(sessionState)) {
					// An all-digit string is treated as a phone number and anything else as a
					// name; an empty string counts as digits.
					if (isDigits(content)) {
						sendMsgWithNumber(content, null);
					} else {
						sendMsgWithName(content);
					}
				} else {
					appendOutput(content);
				}
				break;
			}
			case 2:
				handleChoice(localMode);
				break;
			default:
				break;

			}

		} else if ("UNKNOWN".equals(request.domain)
				|| "MAYBE_SEARCH".equals(request.domain)) {
			// Free text from the recognizer or a search input is routed like code 1. Here the
			// message body is appended without DataTool.delChar, while the contact text is passed
			// through it.
			String message = null;
			if ("UNKNOWN".equals(request.domain)) {
				message = ((ProtocolSessionData) request).getText();
			} else {
				message = ((MaybeSearchInput) request).getInput();
			}
			if ("INPUT_FREETEXT_SMS".equals(sessionState)
					|| "INPUT_CONTACT".equals(sessionState)) {
				if ("INPUT_CONTACT".equals(sessionState)) {
					String content = DataTool.delChar(message);
					if (isDigits(content)) {
						sendMsgWithNumber(content, null);
					} else {
						sendMsgWithName(content);
					}
				} else {
					appendOutput(message);
				}
			}
		} else if ("DOMAIN_HAND_INPUT_CONTENT"
				.equals(request.domain)) {
			// Typed hand input replaces the stored content outright instead of appending, and the
			// state moves to message entry.
			sessionState = "INPUT_FREETEXT_SMS";
			HandInputMode handInputMode = (HandInputMode) request;
			this.content = handInputMode.getContent();
			showInputContent(handInputMode.getContent());
		} else if ("cn.gardario.contact".equals(request.domain)) {
			ContactMode contactMode = (ContactMode) request;
			String name = contactMode.getName();
			String contenrStr = contactMode.getContent();
			String numberStr = contactMode.getNumber();
			// When the shared contact has content, the body becomes a name line followed by that
			// content.
			StringBuffer contentBuild = new StringBuffer();
			if (contenrStr != null) {
				contentBuild.append("姓名:").append(name).append("\n")
						.append(contenrStr);
				content = contentBuild.toString();
				LogUtil.e("MessageSession", " transfer data :" + content);
			}
			// With a number, fillContactsContent looks up the name. A true return means it already
			// sent a not-found answer and finished. On false it has replaced content with its
			// contact listing, and numberStr then goes to sendMsgWithName, which searches by name.
			if (numberStr == null || "".equals(numberStr)) {
				promptForContact();
			} else {
				if (this.fillContactsContent(name)) {
					return;
				} else {
					sendMsgWithName(numberStr);
				}
			}
		}
	}

	/**
	 * Builds the final SMS_OK payload from the stored recipient fields and content, with the same
	 * answer/result shape as the other builders.
	 */
	private JSONObject buildSmsResult() {
		String answer = SessionPreference.SMS_OK_ANSWER;
		JSONObject payload = new JSONObject();
		putString(payload, "answer", answer);
		JSONObject data = new JSONObject();
		putString(data, "name", contactName);
		putString(data, "pic", photoId);
		putString(data, "number", phoneNumber);
		putString(data, "content", content);
		putObject(payload, "result", data);
		return payload;
	}

	/**
	 * buildNumberConfirm ignores its argument, so the screen shows the whole accumulated content
	 * field, not just the text passed in.
	 */
	private void showInputContent(String answer) {
		BaseOutMode baseOutMode = new BaseOutMode();
		baseOutMode.originType = domain4;
		baseOutMode.originCode = sessionId;
		baseOutMode.domain = "SESSION_SHOW";
		baseOutMode.type = "INPUT_FREETEXT_SMS";
		baseOutMode.data = this.buildNumberConfirm(answer);
		deliver(baseOutMode.toString(), domain4, sessionId);
	}

	/**
	 * Moves to message entry and stores the number. With no name given, the name, photo and id
	 * come from findByNumber; if there is no searcher or no match, those fields keep their
	 * previous values.
	 */
	private void sendMsgWithNumber(String phoneNumber, String name) {
		BaseOutMode baseOutMode = new BaseOutMode();
		baseOutMode.domain = "SESSION_SHOW";
		baseOutMode.originType = domain4;
		baseOutMode.originCode = sessionId;
		sessionState = "INPUT_FREETEXT_SMS";
		baseOutMode.type = sessionState;
		this.phoneNumber = phoneNumber;
		if (name == null || "".equals(name)) {
			ContactInfo contacts = null;
			if (contactOperator != null) {
				contacts = contactOperator.findByNumber(this.phoneNumber);
			} else {
				SessionLogger.log("MessageSession", "IContactOperate");
			}
			if (contacts != null) {
				this.contactName = contacts.getDisplayName();
				photoId = String.valueOf(contacts.getPhotoId());
				contactId = String.valueOf(contacts.getId());
			}
		} else {
			contactName = name;
		}
		baseOutMode.data = this.buildNumberConfirm(null);
		System.out.print("sendMsgWithNumber : ");
		deliver(baseOutMode.toString(), domain4, sessionId);
	}

	/**
	 * Like sendMsgWithNumber but also stores the content, and it always looks the number up;
	 * contactId is not refreshed here.
	 */
	private void sendMsgWithNumberAndContent(SmsMode smsMode) {
		BaseOutMode baseOutMode = new BaseOutMode();
		baseOutMode.domain = "SESSION_SHOW";
		baseOutMode.originType = domain4;
		baseOutMode.originCode = sessionId;
		sessionState = "INPUT_FREETEXT_SMS";
		baseOutMode.type = sessionState;
		this.phoneNumber = smsMode.number;
		this.content = smsMode.content;
		ContactInfo contacts = null;
		if (contactOperator != null) {
			contacts = contactOperator.findByNumber(this.phoneNumber);
		} else {
			SessionLogger.log("MessageSession", "IContactOperate");
		}
		if (contacts != null) {
			contactName = contacts.getDisplayName();
			photoId = String.valueOf(contacts.getPhotoId());
		}
		baseOutMode.data = this.buildNumberConfirm(content);
		System.out.print("sendMsgWithNumberAndContent : ");
		deliver(baseOutMode.toString(), domain4, sessionId);
	}

	// 通过姓名进行查找，号码为空，内容为空
	private void sendMsgWithName(String name) {
		// More than one match leads to a contact list, exactly one match branches on its number
		// count (list, direct confirm, or not-found code 1), and no match leads to not-found code
		// 0 followed by finish. Only this path calls setService on entering a choice state.
		System.out.print("sendMsgWithName : ");
		BaseOutMode baseOutMode = new BaseOutMode();
		baseOutMode.domain = "SESSION_SHOW";
		baseOutMode.originType = domain4;
		baseOutMode.originCode = sessionId;
		if (contactOperator != null) {
			contacts = contactOperator.searchByName(name);
		} else {
			SessionLogger.log("MessageSession", "IContactOperate");
		}
		if (contacts != null) {
			if (contacts.size() > 1) {

				sessionState = "MUTIPLE_CONTACTS";
				setService(sessionState);
				baseOutMode.type = sessionState;
				baseOutMode.data = buildPersonList(contacts, null);
				deliver(baseOutMode.toString(), domain4, sessionId);
			} else if (contacts.size() == 1) {
				ContactInfo contactInfo = (ContactInfo) contacts.get(0);
				contactName = contactInfo.getDisplayName();
				photoId = String.valueOf(contactInfo.getPhotoId());
				phones = contactInfo.getPhones();
				contactId = String.valueOf(contactInfo.getId());
				if (phones != null) {
					if (phones.size() > 1) {
						sessionState = "MUTIPLE_NUMBERS";
						baseOutMode.type = sessionState;
						setService(sessionState);
						baseOutMode.data = buildNumberList(phones, contactName,
								photoId, null, contactId);
						deliver(baseOutMode.toString(), domain4, sessionId);
					} else if (phones.size() == 1) {
						sessionState = "INPUT_FREETEXT_SMS";
						baseOutMode.type = sessionState;
						phoneNumber = ((PhoneNumberInfo) phones.get(0))
								.getNumber();
						baseOutMode.data = this.buildNumberConfirm(null);
						deliver(baseOutMode.toString(), domain4, sessionId);
					} else if (phones.size() == 0) {

						// The contact exists but has no number, so code 1 names the requested name
						// in the not-found answer.
						sendTalkAnswer(baseOutMode, codeOne, name);
						finish();
					}
				}
			} else if (contacts.size() == 0) {

				sendTalkAnswer(baseOutMode, codeZero, name);
				finish();
			}
		} else if (contacts == null) {

			sendTalkAnswer(baseOutMode, codeZero, name);
			finish();
		}
	}

	/**
	 * Returns true after sending a not-found answer and finishing. Otherwise it returns false and
	 * sets content to one entry per match, each a name line followed by its number lines, with
	 * entries joined by ";"; for example A with 1 and 2 plus B with 3 gives name A, number 1,
	 * number 2; name B, number 3. It uses a local list, so the contacts field is untouched.
	 */
	private boolean fillContactsContent(String name) {
		ArrayList contacts = null;
		if (contactOperator != null) {
			contacts = contactOperator.searchByName(name);
		} else {
			SessionLogger.log("MessageSession", "IContactOperate");
		}
		// originCode is left unset here because sendTalkAnswer fills it in.
		BaseOutMode baseOutMode = new BaseOutMode();
		baseOutMode.domain = "SESSION_SHOW";
		baseOutMode.originType = domain4;
		if (contacts != null && contacts.size() >= 1) {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < contacts.size(); i++) {
				ArrayList phoneNumberInfos = ((ContactInfo) contacts.get(i))
						.getPhones();
				StringBuilder numberBuilder = new StringBuilder();
				for (int j = 0; j < phoneNumberInfos.size(); j++) {
					numberBuilder.append("号码:")
							.append(((PhoneNumberInfo) phoneNumberInfos.get(j))
									.getNumber());
					if (j != phoneNumberInfos.size() - 1) {
						numberBuilder.append("\n");
					}
				}
				builder.append("姓名:")
						.append(((ContactInfo) contacts.get(i)).getDisplayName())
						.append("\n").append(numberBuilder.toString());
				if (i != contacts.size() - 1) {
					builder.append(";");
				}
			}
			content = builder.toString();
			return false;
		} else {
			sendTalkAnswer(baseOutMode, codeZero, name);
			finish();
			return true;
		}
	}

	/**
	 * Mirrors sendMsgWithName but carries the content into the list and confirm data. It builds
	 * its not-found replies directly, does not call setService and does not refresh photoId; a
	 * contact whose phones are null gets not-found code 0.
	 */
	private void sendNameWithContent(SmsMode smsMode) {
		BaseOutMode baseOutMode = new BaseOutMode();
		baseOutMode.domain = "SESSION_SHOW";
		baseOutMode.originType = domain4;
		baseOutMode.originCode = sessionId;
		content = smsMode.content;
		if (contactOperator != null) {
			contacts = contactOperator.searchByName(smsMode.name);
		} else {
			SessionLogger.log("MessageSession", "IContactOperate");
		}
		if (contacts != null) {
			if (contacts.size() > 1) {
				sessionState = "MUTIPLE_CONTACTS";
				baseOutMode.type = sessionState;
				baseOutMode.data = this.buildPersonList(contacts, content);
				deliver(baseOutMode.toString(), domain4, sessionId);
			} else if (contacts.size() == 1) {
				contactName = ((ContactInfo) contacts.get(0)).getDisplayName();
				phones = ((ContactInfo) contacts.get(0)).getPhones();
				contactId = String.valueOf(((ContactInfo) contacts.get(0))
						.getId());
				if (phones != null) {
					if (phones.size() > 1) {
						sessionState = "MUTIPLE_NUMBERS";
						baseOutMode.type = sessionState;
						baseOutMode.data = buildNumberList(phones, contactName,
								photoId, content, contactId);
						deliver(baseOutMode.toString(), domain4, sessionId);
					} else if (phones.size() == 1) {
						sessionState = "INPUT_FREETEXT_SMS";
						baseOutMode.type = sessionState;
						phoneNumber = ((PhoneNumberInfo) phones.get(0))
								.getNumber();
						baseOutMode.data = this.buildNumberConfirm(content);
						deliver(baseOutMode.toString(), domain4, sessionId);
					} else if (phones.size() == 0) {
						baseOutMode.type = "TALK_SHOW";
						baseOutMode.data = buildNotFoundResult(codeOne,
								smsMode.name, null);
						deliver(baseOutMode.toString(), domain4, sessionId);
						finish();
					}
				} else {
					baseOutMode.type = "TALK_SHOW";
					baseOutMode.data = buildNotFoundResult(codeZero,
							smsMode.name, null);
					deliver(baseOutMode.toString(), domain4, sessionId);
					finish();
				}
			} else if (contacts.size() == 0) {
				baseOutMode.type = "TALK_SHOW";
				baseOutMode.data = buildNotFoundResult(codeZero,
						smsMode.name, null);
				deliver(baseOutMode.toString(), domain4, sessionId);
				finish();
			}
		} else {
			baseOutMode.type = "TALK_SHOW";
			baseOutMode.data = buildNotFoundResult(codeZero, smsMode.name,
					null);
			deliver(baseOutMode.toString(), domain4, sessionId);
			finish();
		}
	}

	// 无语义，直接进行输入
	private void promptForContact() {
		// Setting INPUT_CONTACT makes the next text input be read as a number or a name.
		BaseOutMode baseOutMode = new BaseOutMode();
		baseOutMode.domain = "SESSION_SHOW";
		baseOutMode.originType = domain4;
		baseOutMode.originCode = sessionId;
		sessionState = "INPUT_CONTACT";
		baseOutMode.type = sessionState;
		JSONObject data = new JSONObject();
		putString(data, "answer", SessionPreference.INPUT_CONTACT_ANSWER);
		baseOutMode.data = data;
		deliver(baseOutMode.toString(), domain4, sessionId);
	}

	// 处理多人姓名和多个号码的选择
	private void handleChoice(LocalRequest localMode) {
		// The index is 1-based: with three contacts, index 2 selects contacts.get(1). An index
		// above the list size re-prompts and leaves the state unchanged.
		if ("MUTIPLE_CONTACTS".equals(sessionState)) {
			BaseOutMode baseOutMode = new BaseOutMode();
			baseOutMode.domain = "SESSION_SHOW";
			baseOutMode.originType = domain4;
			baseOutMode.originCode = sessionId;
			int index = Integer.valueOf(localMode.getIndex());
			JSONObject data = null;
			if (index <= contacts.size()) {
				ContactInfo contactInfo = (ContactInfo) contacts.get(index - 1);
				contactName = contactInfo.getDisplayName();
				photoId = String.valueOf(contactInfo.getPhotoId());
				phones = contactInfo.getPhones();
				contactId = String.valueOf(contactInfo.getId());
				// The chosen contact then goes through the same number-count split as a single
				// search match.
				if (phones.size() > 1) {
					sessionState = "MUTIPLE_NUMBERS";
					baseOutMode.type = sessionState;
					data = buildNumberList(phones, contactName, photoId, null,
							contactId);
				} else if (phones.size() == 1) {
					sessionState = "INPUT_FREETEXT_SMS";
					baseOutMode.type = sessionState;
					phoneNumber = ((PhoneNumberInfo) phones.get(0)).getNumber();
					data = this.buildNumberConfirm(null);
				} else {
					baseOutMode.type = "TALK_SHOW";
					sendTalkAnswer(baseOutMode, codeOne, contactName);
					finish();
					return;
				}
			} else {
				baseOutMode.type = "TALK_SHOW";
				data = new JSONObject();
				putString(data, "answer", SessionPreference.CHOOSE_CONTACT_ANSWER);
			}
			baseOutMode.data = data;
			deliver(baseOutMode.toString(), domain4, sessionId);
		} else if ("MUTIPLE_NUMBERS".equals(sessionState)) {
			BaseOutMode baseOutMode = new BaseOutMode();
			baseOutMode.originType = domain4;
			baseOutMode.originCode = sessionId;
			baseOutMode.type = sessionState;
			JSONObject data = null;
			int index = Integer.valueOf(localMode.getIndex());
			// A valid index takes the number at index - 1 and moves straight to message entry.
			if (index <= phones.size()) {
				sessionState = "INPUT_FREETEXT_SMS";
				baseOutMode.type = sessionState;
				phoneNumber = ((PhoneNumberInfo) phones.get(index - 1))
						.getNumber();
				data = buildNumberConfirm(null);
			} else {
				baseOutMode.type = "TALK_SHOW";
				data = new JSONObject();
				putString(data, "answer", SessionPreference.CHOOSE_CONTACT_ANSWER);
			}
			baseOutMode.domain = "SESSION_SHOW";
			baseOutMode.data = data;
			deliver(baseOutMode.toString(), domain4, sessionId);
		} else if (sessionState != null
				&& "INPUT_FREETEXT_SMS".equals(sessionState)) {
			String input = localMode.getInput();
			if (input != null) {
				appendOutput(input);
			}
		}
	}

	/**
	 * 向短信内容附加信息
	 */
	private void appendOutput(String conetnt) {
		// The first piece is stored as is and later pieces are joined with a comma, so "hi" then
		// "there" gives "hi,there".
		if (this.content == null) {
			this.content = conetnt;
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append(this.content).append(",").append(conetnt);
			this.content = builder.toString();
		}
		System.out.println("Out put message: " + conetnt);
		this.showInputContent(conetnt);
	}

	// the argument is not used; the stored message content is shown
	private JSONObject buildNumberConfirm(String content) {
		// Reads only fields, so the recipient and content must already be set. The number
		// attribution is looked up from phoneNumber, and onOK and onCancel are stored as JSON text
		// strings, not nested objects.
		JSONObject payload = new JSONObject();
		putString(payload, "answer", SessionPreference.CONFIRM_ANSWER);
		String numberAttr = NumberAttribution
				.getVendorAndAttribution(phoneNumber);
		JSONObject data = new JSONObject();
		putString(data, "id", contactId);
		putString(data, "name", this.contactName);
		putString(data, "pic", photoId);
		putString(data, "content", this.content);
		putString(data, "number", this.phoneNumber);
		putString(data, "numberAttribution", numberAttr);
		putString(
				data,
				"onOK",
				"{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"ok\" ,\"message\":\"确定\"}");
		putString(
				data,
				"onCancel",
				"{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }");
		putObject(payload, "result", data);
		return payload;
	}

	/**
	 * buildPersonList:合成选人data.
	 */
	protected JSONObject buildPersonList(ArrayList result, String content) {
		// Each person gets its numbers joined by commas, for example "111,222", and an onSelected
		// string built from its 0-based position; the shared content and a cancel action sit next
		// to the list.
		JSONArray persons = new JSONArray();
		String name = null;
		String id = null;
		String pic = null;
		String number = null;
		ArrayList phoneNumberInfos;
		String answer;
		for (int i = 0; i < result.size(); i++) {
			name = ((ContactInfo) result.get(i)).getDisplayName();
			pic = String.valueOf(((ContactInfo) result.get(i)).getPhotoId());
			id = String.valueOf(((ContactInfo) result.get(i)).getId());
			phoneNumberInfos = ((ContactInfo) result.get(i)).getPhones();
			StringBuilder numberBuilder = new StringBuilder();
			for (int j = 0; j < phoneNumberInfos.size(); j++) {
				number = ((PhoneNumberInfo) phoneNumberInfos.get(j)).getNumber();
				numberBuilder.append(number);
				if ((j + 1) != phoneNumberInfos.size()) {
					numberBuilder.append(",");
				}
			}
			number = numberBuilder.toString();
			JSONObject newPerson = new JSONObject();
			putString(newPerson, "id", id);
			putString(newPerson, "name", name);
			putString(newPerson, "pic", pic);
			putString(newPerson, "number", number);
			putString(newPerson, "onSelected", SessionPreference.buildOnSelected(i));
			appendArrayItem(persons, newPerson);
		}
		answer = SessionPreference.CONTACT_LIST_ANSWER;
		JSONObject data = new JSONObject();
		putString(data, "answer", answer);
		JSONObject result1 = new JSONObject();
		putObject(result1, "person", persons);
		putString(result1, "content", content);
		putString(
				result1,
				"onCancel",
				"{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }");
		putObject(data, "result", result1);
		return data;
	}

	/**
	 * buildNumberList:合成选号码data.
	 */
	private JSONObject buildNumberList(ArrayList numbers, String name,
			String pic, String content, String contactId) {

		// Each number carries its attribution and an onSelected string built from its position,
		// and the answer text includes the name and the count of numbers.
		JSONArray numbersJson = new JSONArray();
		String number;
		for (int i = 0; i < numbers.size(); i++) {
			number = ((PhoneNumberInfo) numbers.get(i)).getNumber();
			JSONObject newNumber = new JSONObject();
			putString(newNumber, "number", number);
			putString(newNumber, "numberAttribution",
					NumberAttribution.getVendorAndAttribution(number));
			putString(newNumber, "onSelected", SessionPreference.buildOnSelected(i));
			appendArrayItem(numbersJson, newNumber);
		}
		String answer = "找到" + name + "的" + numbers.size() + "个号码，请选择发送短信的号码";
		JSONObject data = new JSONObject();
		putString(data, "answer", answer);
		JSONObject result = new JSONObject();
		putString(result, "id", contactId);
		putString(result, "name", name);
		putString(result, "pic", pic);
		putObject(result, "numbers", numbersJson);
		putString(result, "content", content);
		putString(
				result,
				"onCancel",
				"{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }");
		putObject(data, "result", result);
		return data;
	}

	/**
	 * Overwrites type, data and the origin fields but keeps the caller's domain, so callers set
	 * SESSION_SHOW first.
	 */
	private void sendTalkAnswer(BaseOutMode baseOutMode, int responseCode,
			String name) {
		baseOutMode.type = "TALK_SHOW";
		baseOutMode.data = buildNotFoundResult(responseCode, name, null);
		baseOutMode.originType = domain4;
		baseOutMode.originCode = sessionId;
		deliver(baseOutMode.toString(), domain4, sessionId);
	}

	// 多个姓名的选择
	private void promptContactChoice() {
		// Repeats the contact choice answer with type INPUT_MSG_CONTENT and no list data; the list
		// itself is not sent again.
		BaseOutMode baseOutMode = new BaseOutMode();
		baseOutMode.domain = "SESSION_SHOW";
		baseOutMode.type = "INPUT_MSG_CONTENT";
		baseOutMode.originType = domain4;
		baseOutMode.originCode = sessionId;
		JSONObject data = new JSONObject();
		String answer = SessionPreference.CONTACT_LIST_ANSWER;
		putString(data, "answer", answer);
		baseOutMode.data = data;
		deliver(baseOutMode.toString(), domain4, sessionId);
	}

	// 多个号码的选择
	private void promptNumberChoice() {
		// Same as promptContactChoice but with the number list answer.
		BaseOutMode baseOutMode = new BaseOutMode();
		baseOutMode.domain = "SESSION_SHOW";
		baseOutMode.type = "INPUT_MSG_CONTENT";
		baseOutMode.originType = domain4;
		baseOutMode.originCode = sessionId;
		JSONObject data = new JSONObject();
		String answer = SessionPreference.NUMBER_LIST_ANSWER;
		putString(data, "answer", answer);
		baseOutMode.data = data;
		deliver(baseOutMode.toString(), domain4, sessionId);
	}

	/**
	 * Sends only an answer; it does not read any stored message fields.
	 */
	private void sendSmsRead() {
		BaseOutMode baseOutMode = new BaseOutMode();
		baseOutMode.domain = "SESSION_END";
		baseOutMode.type = "SMS_READ";
		baseOutMode.originType = domain4;
		baseOutMode.originCode = sessionId;
		JSONObject data = new JSONObject();
		String answer = SessionPreference.SMS_READ_ANSWER;
		putString(data, "answer", answer);
		baseOutMode.data = data;
		deliver(baseOutMode.toString(), domain4, sessionId);
	}

	@Override
	public boolean accepts(Request request) {
		for (String domain : localDomains) {
			if (request.domain.equals(domain)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true for an empty string, and Character.isDigit also accepts non-ASCII Unicode
	 * digits.
	 */
	private boolean isDigits(String str) {
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String getDomain() {
		return domain4;
	}

	/**
	 * Without a searcher, every lookup is skipped and only logged.
	 */
	public void setContactOperator(ContactSearcher op) {
		contactOperator = op;
	}

	/**
	 * 当选择状态为发送联系人时，其他的语义输入将不予处理，直接返回播报说明
	 */
	private boolean shouldSkipInput(LocalRequest request) {
		boolean should = false;
		int code = request.getCode();
		if ("INPUT_FREETEXT_SMS".equals(sessionState)) {
			if (code != codeOne && code != codeZero) {
				should = true;
			} else if (code == codeZero) {
				return false;
			}
		}
		if ("MUTIPLE_NUMBERS".equals(sessionState)
				|| "MUTIPLE_CONTACTS".equals(sessionState)) {
			if (code == codeZero) {
				BaseOutMode baseOutMode = new BaseOutMode();
				baseOutMode.domain = "SESSION_END";
				baseOutMode.originCode = sessionId;
				baseOutMode.originType = domain4;
				if (request.getConfirm().equals("cancel")) {
					baseOutMode.type = "TALK_SHOW";
					JSONObject data = new JSONObject();
					putString(data, "answer", SessionPreference.CANCEL_ANSWER);
					baseOutMode.data = data;
					deliver(baseOutMode.toString(), domain4, sessionId);
					finish();
					sessionState = null;
					return false;
				}
			} else if (code != 2) {
				should = true;
			}
		}

		if ("INPUT_CONTACT".equals(sessionState)) {
			if (code != codeOne) {
				should = true;
			}
		}

		return should;
	}

	/**
	 * The origin type is the SMS domain literal, and every state other than MUTIPLE_CONTACTS gets
	 * the number choice answer.
	 */
	private BaseOutMode buildTalkShow() {
		BaseOutMode baseOutMode = new BaseOutMode();
		baseOutMode.domain = "SESSION_SHOW";
		baseOutMode.type = "TALK_SHOW";
		baseOutMode.originType = "cn.gardario.sms";
		baseOutMode.originCode = sessionId;
		JSONObject data = new JSONObject();
		String answer;
		if ("MUTIPLE_CONTACTS".equals(sessionState)) {
			answer = SessionPreference.CHOOSE_CONTACT_ANSWER;
		} else {
			answer = SessionPreference.CHOOSE_NUMBER_ANSWER;
		}
		putString(data, "answer", answer);
		baseOutMode.data = data;
		return baseOutMode;
	}

	/**
	 * operation is the name inserted into the message. Any code other than 0 or 1 yields an empty
	 * answer and a null key.
	 */
	private JSONObject buildNotFoundResult(int code, String operation,
			String content) {
		String answer = "";
		String key = null;
		switch (code) {
		case codeZero:
			answer = "没有找到联系人" + operation;
			key = SessionPreference.CONTACT_NOT_FOUND;
			break;
		case codeOne:
			answer = "没有找到联系人" + operation + "的号码";
			key = SessionPreference.NUMBER_NOT_FOUND;
			break;
		default:
			break;
		}
		JSONObject data = new JSONObject();
		putString(data, "answer", answer);
		putString(data, SessionPreference.NOT_FOUND_KEY, key);
		return data;
	}

	private void appendArrayItem(JSONArray array, Object item) {
		array.put(item);
	}

}
