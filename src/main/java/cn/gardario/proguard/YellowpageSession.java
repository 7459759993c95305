/*
 * Runs a spoken calling dialogue over phone-book results and keeps its progress in fields between
 * putMode calls. For a hotline result, each returned name is looked up in the local address book
 * through ContactQuery. A local match starts a local flow tracked by multiState; otherwise a
 * hotline flow tracked by state handles the turn. Each turn fills a BaseOutMode with domain, type
 * and a JSON payload of answer, tts and result, then sends it with outputProtocol. Later
 * DOMAIN_LOCAL modes carry the 1-based picks and ok or cancel confirmations embedded by the
 * builders, and unrecognised turns use up talkUnsupportCount.
 */
package cn.gardario.proguard;

import cn.gardario.common.DataTool;
import cn.gardario.common.NumberAttribution;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SpeechPrefs;
import cn.gardario.vui.interfaces.ContactQuery;
import cn.gardario.vui.modes.ContactInfo;
import cn.gardario.vui.modes.PhoneNumberInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Session handler that answers hotline results and the follow-up picks and confirmations for them.
 */
public class YellowpageSession extends BaseSession {

	private static final String TAG = "YellowpageSession";

	/**
	 * Service names accepted by canHandle; they are compared with equals, so matching is exact and
	 * case-sensitive.
	 */
	private static final String[] canHandleServices = { "cn.gardario.hotline", "UNKNOWN",
		"DOMAIN_LOCAL" };

	/**
	 * Dialogue steps held in state or multiState and sent as out.type; MUTIPLE_CONTACTS means a
	 * person list was shown and the next pick indexes into it.
	 */
	private static final String MUTIPLE_CONTACTS = "MUTIPLE_CONTACTS";
	private static final String MUTIPLE_NUMBERS = "MUTIPLE_NUMBERS";
	private static final String CONFIRM_CALL = "CONFIRM_CALL";
	private static final String INPUT_CONTACT = "INPUT_CONTACT";
	private static final String CONTACT_SHOW = "CONTACT_SHOW";
	/**
	 * Public domain and type labels put on outgoing BaseOutMode objects; every TALK_SHOW payload
	 * in this class carries only answer and tts text.
	 */
	public static final String SESSION_SHOW = "SESSION_SHOW";
	public static final String SESSION_END = "SESSION_END";
	public static final String TALK_SHOW = "TALK_SHOW";

	/**
	 * Step of the hotline flow (MUTIPLE_CONTACTS, MUTIPLE_NUMBERS or CONFIRM_CALL); it is also the
	 * retry type passed to buildUnsupportProtocol, and it is the only step judgeCurrentType reads.
	 */
	private String state;
	/**
	 * Together with numbers and number, this describes the hotline person currently offered;
	 * buildCallResult, buildMultiNumber and the pick handlers write them, and buildConfirmPrompt
	 * reads them when the call is confirmed.
	 */
	private String contactName;
	private ArrayList numbers;
	private String number;
	/**
	 * Person list last shown by buildPersonList; hotline pick n reads entry n-1.
	 */
	private ArrayList hotlineContacts;
	/**
	 * Becomes true when a hotline name has local matches; later DOMAIN_LOCAL picks and
	 * confirmations then use the local-contact fields instead of the hotline ones.
	 */
	private boolean localContactFound;
	/**
	 * Local flow data: localContacts is the last lookup result, and the fields below describe the
	 * chosen ContactInfo for buildContactConfirm and buildLocalConfirm.
	 */
	ArrayList localContacts;
	String contactId;
	String displayName;
	String photoId;
	ArrayList phones;
	String selectedNumber;
	/**
	 * Address-book lookup called by putMode for every hotline contact name, with no null check, so
	 * it has to be supplied before such a result arrives.
	 */
	private ContactQuery contactService;
	/**
	 * Step of the local flow, kept apart from state; judgeCurrentType does not consult it.
	 */
	String multiState;

	@Override
	public boolean canHandle(Mode mode) {
		// Returns true on the first exact match with any listed service; an unlisted service gives
		// false.
		for (String m : canHandleServices) {
			if (mode.service.equals(m)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void putMode(Mode mode) {
		LogUtil.i(TAG, ".putMode." + TAG + "." + mode.service);

		// Every reply from every branch is labelled with the hotline source, whatever service the
		// incoming mode names.
		sourceName = "cn.gardario.hotline";

		if ("cn.gardario.hotline".equals(mode.service)) {
			LogUtil.d(TAG, "--if_1--");
			storeMode(mode);
			// The code of a fresh hotline result becomes the requestId echoed in this and all
			// later replies of the dialogue.
			requestId = mode.code;
			YellowPageMode yellow = (YellowPageMode) mode;
			ArrayList contacts = yellow.getContacts();
			LogUtil.d(TAG, "--yellowInfo-->" + contacts);
			if (contacts != null) {
				// Stops at the first name with at least one local match. For names A, B, C where
				// only B matches, A's lookup is overwritten by B's list and C is never queried.
				for (int i = 0; i < contacts.size(); i++) {
					YellowPageMode.Contact c = (YellowPageMode.Contact) contacts.get(i);
					LogUtil.d(TAG, "--y" + i + "-->" + c);
					String name = c.name;
					localContacts = contactService.findContactsByName(name);
					if (localContacts != null) {
						if (localContacts.size() > 0) {
							LogUtil.d(TAG, "--localContactList.get(i)-->" + localContacts.get(0));
							localContactFound = true;
							break;
						}
					}
				}
			}
			// Local matches take over the turn. Otherwise YP_CALL starts the call dialogue,
			// YP_SEARCH answers once and releases, and any other code sends nothing.
			if (localContactFound && localContacts != null) {
				handleContactInfos(localContacts);
			} else {
				if ("YP_CALL".equals(mode.code)) {
					BaseOutMode callOut = buildCallResult(mode);
					outputProtocol(callOut.toString(), sourceName, requestId);
				} else if ("YP_SEARCH".equals(mode.code)) {
					BaseOutMode searchOut = buildSearchResult(mode);
					outputProtocol(searchOut.toString(), sourceName, requestId);
					release();
				}
			}
		} else if ("DOMAIN_LOCAL".equals(mode.service)) {
			BaseOutMode out = new BaseOutMode();
			LocalMode localmode = (LocalMode) mode;
			int type = localmode.getType();

			/*判断当前类型，进行相应的处理*/
			if (judgeCurrentType(localmode)) {
				return;
			}

			JSONObject object = null;
			switch (type) {
			case 0:
				out.domain = SESSION_END;
				out.originType = sourceName;
				// getConfirm is dereferenced, so a type 0 mode must carry a confirm value. On ok,
				// the reply is built from the local fields when a local match was used, otherwise
				// from the hotline contactName and number.
				if (localmode.getConfirm().equals("ok")) {
					out.type = "CALL_OK";
					if (localContactFound) {
						object = buildLocalConfirm();
					} else {
						object = buildConfirmPrompt();
					}
					out.data = object;
					outputProtocol(out.toString(), sourceName, requestId);
				} else if (localmode.getConfirm().equals("cancel")) {
					out.type = TALK_SHOW;
					object = new JSONObject();
					putStringIfPresent(object, "answer",
							SpeechPrefs.getString("cancel_operation_tts"));
					putStringIfPresent(object, "tts",
							SpeechPrefs.getString("cancel_operation_tts"));
					out.data = object;
					outputProtocol(out.toString(), sourceName, requestId);
				}
				// Release follows every type 0 turn that reaches here, including a confirm value
				// that is neither ok nor cancel, which sends no reply.
				release();
				break;
			case 2:
				out.domain = SESSION_SHOW;
				out.originType = sourceName;
				out.originCode = requestId;
				String select = localmode.getSelect();
				// Picks are 1-based, matching the select value i + 1 that the list builders put in
				// each onSelected payload; a non-numeric value makes Integer.valueOf throw
				// NumberFormatException.
				int selectWhich = Integer.valueOf(select);
				/*选择联系人重新发送对应的SHOW, */
				if (localContactFound) {
					/* 本地联系人 */
					LogUtil.i(TAG, "Use.local.contact");
					if (MUTIPLE_CONTACTS.equals(multiState)) {
						// The retry budget is refilled before the range check, so an out-of-range
						// pick counts down from the maximum: with a maximum of 3 it drops to 2 and
						// re-prompts.
						talkUnsupportCount = SpeechPrefs.maxTalkUnsupportCount;
						// With three contacts listed, pick 2 reads index 1, and pick 4 goes to the
						// retry branch.
						if (selectWhich <= localContacts.size()) {
							ContactInfo info = (ContactInfo) localContacts.get(selectWhich - 1);
							displayName = info.getDisplayName();
							photoId = String.valueOf(info.getPhotoId());
							phones = info.getPhones();
							contactId = String.valueOf(info.getId());
							// The picked contact continues as handleContactInfos treats a single
							// match: several phones give a number list, one non-empty phone gives
							// a confirmation, and no phones end the dialogue with a not-found
							// message.
							if (phones != null && phones.size() > 0) {
								if (phones.size() > 1) {
									multiState = MUTIPLE_NUMBERS;
									out.type = multiState;
									object = buildNumberList(phones, displayName, photoId, contactId);
								} else if (phones.size() == 1) {
									multiState = CONFIRM_CALL;
									out.type = multiState;
									selectedNumber = ((PhoneNumberInfo) phones.get(0)).getNumber();
									if (selectedNumber == null || "".equals(selectedNumber)) {
										out.type = TALK_SHOW;
										out.data = buildNameNotFound();
										outputProtocol(out.toString(), sourceName, requestId);
										release();
										return;
									} else {
										object = buildContactConfirm(contactId, displayName, photoId, selectedNumber);
									}
								}
							} else {
								out.type = TALK_SHOW;
								out.data = buildNameNotFound();
								outputProtocol(out.toString(), sourceName, requestId);
								release();
								return;
							}
							// Shared send for the number-list and confirmation cases; the ending
							// cases have already returned above.
							out.data = object;
							outputProtocol(out.toString(), sourceName, requestId);
						} else {
							// Unrecognised pick: while retries remain, the current state is
							// re-sent as the retry type; when the count reaches zero, the end type
							// is sent and the session is released.
							talkUnsupportCount--;
							if (talkUnsupportCount > 0) {
								String str = buildUnsupportProtocol(state, "可以再说一遍吗").toString();
								outputProtocol(str, sourceName, requestId);
							} else {
								String str = buildUnsupportProtocol(SpeechPrefs.unsupportEndType,
										"抱歉，还是没听明白").toString();
								outputProtocol(str, sourceName, requestId);
								release();
							}
							return;
						}
						return;
					} else if (MUTIPLE_NUMBERS.equals(multiState)) {
						talkUnsupportCount = SpeechPrefs.maxTalkUnsupportCount;
						if (selectWhich <= phones.size()) {
							multiState = CONFIRM_CALL;
							out.type = multiState;
							selectedNumber = ((PhoneNumberInfo) phones.get(selectWhich - 1)).getNumber();
							object = buildContactConfirm(contactId, displayName, photoId, selectedNumber);
							out.data = object;
							outputProtocol(out.toString(), sourceName, requestId);
						} else {
							talkUnsupportCount--;
							if (talkUnsupportCount > 0) {
								String str = buildUnsupportProtocol(state, "可以再说一遍吗").toString();
								outputProtocol(str, sourceName, requestId);
							} else {
								String str = buildUnsupportProtocol(SpeechPrefs.unsupportEndType,
										"抱歉，还是没听明白").toString();
								outputProtocol(str, sourceName, requestId);
								release();
							}
							return;
						}
					}
				} else {
					/* hotline的数据 */
					LogUtil.i(TAG, "Use.hotline..");
					// In the hotline branch, a selection counts while a person or number list is
					// shown. With one number, state has already become CONFIRM_CALL, and further
					// selections are treated as unrecognised input.
					if (MUTIPLE_CONTACTS.equals(state) && selectWhich <= hotlineContacts.size()) {
						// A picked person goes on as a single match does: to its number list, or
						// to the call confirmation of its one number.
						YellowPageMode.Contact picked = (YellowPageMode.Contact) hotlineContacts.get(selectWhich - 1);
						BaseOutMode personOut = new BaseOutMode();
						if (picked.numbers.size() > 1) {
							personOut.data = buildMultiNumber(picked.numbers, picked.name);
						} else {
							state = CONFIRM_CALL;
							contactName = picked.name;
							number = (String) picked.numbers.get(0);
							personOut.data = buildConfirmCall(contactName, number);
						}
						// The type is read from state only after the branch above, so it carries
						// either the MUTIPLE_NUMBERS set inside buildMultiNumber or the
						// CONFIRM_CALL set here.
						personOut.domain = SESSION_SHOW;
						personOut.type = state;
						personOut.originCode = requestId;
						personOut.originType = sourceName;
						outputProtocol(personOut.toString(), sourceName, requestId);
					} else if (MUTIPLE_NUMBERS.equals(state)) {
						// In the number list, an out-of-range pick does not use up a retry: it
						// re-sends a choose-item prompt and state stays MUTIPLE_NUMBERS.
						talkUnsupportCount = SpeechPrefs.maxTalkUnsupportCount;
						JSONObject showOutJSON = null;
						BaseOutMode numberOut = new BaseOutMode();
						if (selectWhich <= numbers.size()) {
							state = CONFIRM_CALL;
							numberOut.type = state;
							number = (String) numbers.get(selectWhich - 1);
							showOutJSON = buildConfirmCall(contactName, number);
						} else {
							showOutJSON = new JSONObject();
							putStringIfPresent(showOutJSON, "answer",
									SpeechPrefs.getString("contact_choose_item_tts"));
							putStringIfPresent(showOutJSON, "tts",
									SpeechPrefs.getString("contact_choose_item_tts"));
						}

						numberOut.domain = SESSION_SHOW;
						// This second assignment is the one sent, because the pick may have moved
						// state to CONFIRM_CALL.
						numberOut.type = state;
						numberOut.data = showOutJSON;
						numberOut.originCode = requestId;
						numberOut.originType = sourceName;
						outputProtocol(numberOut.toString(), sourceName, requestId);
					} else if (CONFIRM_CALL.equals(state)) {
						LogUtil.d(TAG, "SELECT SHOW_TYPE_SOME_PERSON talkUnsupportCount: "
								+ talkUnsupportCount);

						talkUnsupportCount--;

						if (talkUnsupportCount > 0) {
							String str = buildUnsupportProtocol(state, "可以再说一遍吗").toString();
							outputProtocol(str, sourceName, requestId);
						} else {
							String str = buildUnsupportProtocol(SpeechPrefs.unsupportEndType,
									"抱歉，还是没听明白").toString();
							outputProtocol(str, sourceName, requestId);
							release();
						}
						return;
					}
				}
				break;
			default:
				break;
			}
		}
		else if ("UNKNOWN".equals(mode.service) || "MAYBE_SEARCH".equals(mode.service)) {
			// Unrecognised requests end the session with a fixed spoken answer; the retry budget
			// is refilled to the maximum before the reply.
			talkUnsupportCount = SpeechPrefs.maxTalkUnsupportCount;
			BaseOutMode out = new BaseOutMode();
			out.domain = SESSION_END;
			out.originType = sourceName;
			out.originCode = requestId;

			out.type = TALK_SHOW;
			JSONObject object = new JSONObject();
			putStringIfPresent(object, "answer", SpeechPrefs.formatText(SpeechPrefs.getString("unknown_tts")));
			putStringIfPresent(object, "tts", SpeechPrefs.formatText(SpeechPrefs.getString("unknown_tts")));
			out.data = object;
			outputProtocol(out.toString(), sourceName, requestId);
			release();
		} else {
			// Any other service counts as an unrecognised turn. With two retries left, the first
			// such turn re-prompts with the count at 1, and the second sends unsupportEndType and
			// releases.
			talkUnsupportCount--;

			if (talkUnsupportCount > 0) {
				String str = buildUnsupportProtocol(state, "可以再说一遍吗").toString();
				outputProtocol(str, sourceName, requestId);
			} else {
				String str = buildUnsupportProtocol(SpeechPrefs.unsupportEndType, "抱歉，还是没听明白").toString();
				outputProtocol(str, sourceName, requestId);
				release();
			}
			return;
		}
	}

	/**
	 * Builds the first reply of the hotline call dialogue and sets state, contactName, numbers and
	 * number for the turns that follow.
	 */
	private BaseOutMode buildCallResult(Mode mode) {
		ArrayList contacts = ((YellowPageMode) mode).getContacts();
		BaseOutMode out = new BaseOutMode();
		out.originType = sourceName;
		/*******为空时*******/
		if (contacts == null || contacts.size() == 0) {
			out.type = TALK_SHOW;
			out.data = buildNotFound((String) null);
			return out;
		}

		/*******多个匹配的联系人*******/
		if (contacts != null) {
			// Several people: a person list whose later picks index into hotlineContacts, which
			// buildPersonList stores.
			if (contacts.size() > 1) {
				state = MUTIPLE_CONTACTS;
				out.domain = SESSION_SHOW;
				out.type = state;
				out.data = buildPersonList(contacts);
				out.originType = sourceName;
				/*******一个匹配的联系人*******/
			} else if (contacts.size() == 1) {
				out.domain = SESSION_END;
				YellowPageMode.Contact c = (YellowPageMode.Contact) contacts.get(0);
				contactName = c.name;
				numbers = c.numbers;
				if (numbers != null) {
					/*多个电话号码*/
					if (numbers.size() > 1) {
						out.domain = SESSION_SHOW;
						state = MUTIPLE_NUMBERS;
						out.type = state;
						out.data = buildMultiNumber(numbers, contactName);
						/*单个电话号码*/
					} else if (numbers.size() == 1) {
						number = (String) numbers.get(0);
						if (number == null || "".equals(number)) {
							out.domain = SESSION_END;
							out.type = TALK_SHOW;
							out.data = buildNotFound((String) null);
						} else {
							out.domain = SESSION_END;
							state = CONFIRM_CALL;
							out.type = state;
							out.data = buildConfirmCall(contactName, number);
						}
						/*大小为0时*/
					} else if (numbers.size() == 0) {
						out.domain = SESSION_END;
						out.type = TALK_SHOW;
						out.data = buildNotFound(contactName);
					}
					/*为空时*/
				} else {
					out.domain = SESSION_END;
					out.type = TALK_SHOW;
					out.data = buildNotFound(contactName);
				}
			} else {
				out.domain = SESSION_END;
				out.type = TALK_SHOW;
				out.data = buildNotFound((String) null);
			}
		}
		return out;
	}

	/**
	 * Answers a search in one reply. Only the first contact is shown, as a number list with its
	 * name, or as a not-found message when it has no numbers; buildMultiNumber still records the
	 * numbers, the name and, for two or more numbers, state.
	 */
	private BaseOutMode buildSearchResult(Mode mode) {
		BaseOutMode out = new BaseOutMode();
		out.domain = SESSION_END;
		out.type = CONTACT_SHOW;
		out.originType = "cn.gardario.hotline";
		ArrayList contacts = ((YellowPageMode) mode).getContacts();
		if (contacts == null || contacts.size() == 0) {
			out.type = TALK_SHOW;
			out.data = buildNotFound((String) null);
		} else {
			out.type = CONTACT_SHOW;
			YellowPageMode.Contact c = (YellowPageMode.Contact) contacts.get(0);
			if (c != null) {
				if (c.numbers != null && c.numbers.size() > 0) {
					out.data = buildMultiNumber(c.numbers, c.name);
				} else {
					out.type = TALK_SHOW;
					out.data = buildNotFound(c.name);
				}
			} else {
				out.type = TALK_SHOW;
				out.data = buildNotFound((String) null);
			}
		}
		return out;
	}

	/**
	 * The prompt is call_confirm_prompt_tts formatted with the name; onOK and onCancel carry
	 * DOMAIN_LOCAL payloads whose ok and cancel values the type 0 case compares.
	 */
	private JSONObject buildConfirmCall(String name, String num) {
		JSONObject packet = new JSONObject();
		putStringIfPresent(
				packet,
				"answer",
				DataTool.formatString(SpeechPrefs.getString("call_confirm_prompt_tts"),
						new Object[] { name }));
		putStringIfPresent(packet, "tts", DataTool.formatString(
				SpeechPrefs.getString("call_confirm_prompt_tts"), new Object[] { name }));

		JSONObject content = new JSONObject();
		putStringIfPresent(content, "name", name);
		putStringIfPresent(content, "number", num);
		putStringIfPresent(content, "onOK",
				"{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"ok\" ,\"message\":\"确定\"}");
		putStringIfPresent(content, "onCancel",
				"{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }");
		putJson(packet, "result", content);
		return packet;
	}

	/**
	 * Besides building the payload, this stores numbers and contactName and sets state to
	 * MUTIPLE_NUMBERS when there are two or more numbers, so the next pick reads these fields.
	 */
	private JSONObject buildMultiNumber(ArrayList numbers, String contactName) {
		JSONObject out = new JSONObject();
		JSONArray numberArray = new JSONArray();
		this.numbers = numbers;
		this.contactName = contactName;
		if (numbers.size() > 1) {
			state = MUTIPLE_NUMBERS;
		}
		for (int i = 0; i < numbers.size(); i++) {
			String num = (String) numbers.get(i);
			// For numbers [x, y, z], the entries get select 1, 2 and 3, which the type 2 case
			// turns back into indexes 0, 1 and 2.
			String select = "{\"service\":\"DOMAIN_LOCAL\" , \"select\":\"" + (i + 1) + "\"}";
			JSONObject json = new JSONObject();
			putStringIfPresent(json, "number", num);
			putStringIfPresent(json, "onSelected", select);
			numberArray.put(json);
		}
		JSONObject content = new JSONObject();
		putJson(content, "numbers", numberArray);
		putStringIfPresent(content, "name", contactName);
		putStringIfPresent(content, "onCancel",
				"{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }");

		// The template receives the name and the count; a contact with 3 numbers gives the
		// arguments name and 3.
		putStringIfPresent(
				out,
				"answer",
				DataTool.formatString(SpeechPrefs.getString("contact_multi_number_tts"),
						new Object[] { contactName, Integer.valueOf(numbers.size()) }));
		putStringIfPresent(
				out,
				"tts",
				DataTool.formatString(SpeechPrefs.getString("contact_multi_number_tts"),
						new Object[] { contactName, Integer.valueOf(numbers.size()) }));
		putJson(out, "result", content);
		return out;
	}

	private JSONObject buildPersonList(ArrayList contacts) {
		// The list is kept, so a later selection picks from it.
		this.hotlineContacts = contacts;
		JSONArray items = new JSONArray();
		JSONObject out = new JSONObject();
		for (int i = 0; i < contacts.size(); i++) {
			String name = ((YellowPageMode.Contact) contacts.get(i)).name;
			ArrayList numbers = ((YellowPageMode.Contact) contacts.get(i)).numbers;
			// Joins a person's numbers with commas and no trailing comma, so [111, 222] gives
			// 111,222.
			StringBuilder numbersBuilder = new StringBuilder();
			for (int j = 0; j < numbers.size(); j++) {
				String string = (String) numbers.get(j);
				numbersBuilder.append(string);
				if (j + 1 != numbers.size()) {// 当前遍历
											// 不是最后一个时
					numbersBuilder.append(",");
				}
			}
			JSONObject itemJson = new JSONObject();
			putStringIfPresent(itemJson, "name", name);
			String numberTopass = numbersBuilder.toString();
			String select = "{\"service\":\"DOMAIN_LOCAL\" , \"select\":\"" + (i + 1) + "\"}";
			putStringIfPresent(itemJson, "number", numberTopass);
			putStringIfPresent(itemJson, "onSelected", select);
			items.put(itemJson);
		}
		JSONObject result = new JSONObject();
		putJson(result, "person", items);
		putStringIfPresent(out, "answer", SpeechPrefs.getString("contact_searche_item_tts"));
		putStringIfPresent(out, "tts", SpeechPrefs.getString("contact_searche_item_tts"));
		putJson(out, "result", result);
		return out;
	}

	/**
	 * Returns only answer and tts, with no result object.
	 */
	private JSONObject buildNotFound(String name) {
		JSONObject object = new JSONObject();
		if (name == null) {
			putStringIfPresent(object, "answer", SpeechPrefs.getString("contact_number_not_found_tts"));
			putStringIfPresent(object, "tts", SpeechPrefs.getString("contact_number_not_found_tts"));

		} else {
			putStringIfPresent(
					object, "answer", SpeechPrefs
							.getString("contact_number_not_found_tts"));
			putStringIfPresent(object, "tts", SpeechPrefs.getString("contact_number_not_found_tts"));
		}
		return object;
	}

	/**
	 * 判断当前的数据
	 * @param localmode
	 */
	private boolean judgeCurrentType(LocalMode localmode) {
		//判断当前是否在列表状态
		int type = localmode.getType();
		// Returns true when it has already replied and putMode must stop.
		LogUtil.i(TAG, "type--------: " + type + "  " + state);
		// While a hotline list is shown, a type 0 turn is taken here: cancel ends the session, and
		// any other confirmation, such as ok, counts as an unrecognised turn because nothing is
		// selected yet.
		if (MUTIPLE_CONTACTS.equals(state) ||MUTIPLE_NUMBERS.equals(state)) {
			if (type == 0) {
				BaseOutMode confirmOut = new BaseOutMode();
				confirmOut.domain = SESSION_END;
				confirmOut.originCode = requestId;
				confirmOut.originType = sourceName;

				if (localmode.getConfirm().equals("cancel")) {
					confirmOut.type = TALK_SHOW;
					JSONObject object = new JSONObject();
					putStringIfPresent(object, "answer", SpeechPrefs.getString("cancel_operation_tts"));
					putStringIfPresent(object, "tts", SpeechPrefs.getString("cancel_operation_tts"));
					confirmOut.data = object;
					outputProtocol(confirmOut.toString(), sourceName, requestId);
					release();
					return true;
				}else{
					LogUtil.d(TAG, "judgeCurrentType SHOW_TYPE_SOME_NUMBERS or SHOW_TYPE_SOME_PERSON talkUnsupportCount: "
							+ talkUnsupportCount);
					talkUnsupportCount--;
					if (talkUnsupportCount > 0) {
						String str = buildUnsupportProtocol(state, "可以再说一遍吗").toString();
						outputProtocol(str, sourceName, requestId);
					} else {
						String str = buildUnsupportProtocol(SpeechPrefs.unsupportEndType, "抱歉，还是没听明白").toString();
						outputProtocol(str, sourceName, requestId);
						release();
					}
					return true;
				}
			}
		}
		// In INPUT_CONTACT, every type except 1 re-sends the input prompt without using a retry or
		// releasing; type 1 returns false and is left to putMode.
		if (INPUT_CONTACT.equals(state)) {
			System.out.println("--INPUT_CONTACT--");
			if (type != 1) {
				BaseOutMode inputOut = new BaseOutMode();
				inputOut.domain = SESSION_SHOW;
				inputOut.type = TALK_SHOW;
				inputOut.originType = "cn.gardario.call";
				inputOut.originCode = requestId;
				JSONObject object = new JSONObject();
				putStringIfPresent(object, "answer", SpeechPrefs.getString("input_contact_call_tts"));
				putStringIfPresent(object, "tts", SpeechPrefs.getString("input_contact_call_tts"));
				inputOut.data = object;
				outputProtocol(inputOut.toString(), sourceName, requestId);
				return true;
			}else {
				return false;
			}
		}
		return false;
	}
	/**
	 * 处理本地的联系人匹配结果
	 * @param contacts
	 */
	private void handleContactInfos(ArrayList contacts) {
		// Starts the local flow from the address-book matches, setting multiState and the contact
		// fields that later picks and buildLocalConfirm use; an empty list sends nothing.
		BaseOutMode localOut = new BaseOutMode();
		localOut.domain = SESSION_SHOW;
		localOut.originType = sourceName;
		localOut.originCode = requestId;
		JSONObject object = null;
		if (contacts.size() > 1) {
			multiState = MUTIPLE_CONTACTS;
			localOut.type = multiState;
			object = buildContactList(contacts);
			localOut.data = object;  
			outputProtocol(localOut.toString(), sourceName, requestId);
		} else if (contacts.size() == 1) {
			ContactInfo info = (ContactInfo) contacts.get(0);
			displayName = info.getDisplayName();
			contactId = String.valueOf(info.getId());
			photoId = String.valueOf(info.getPhotoId());
			phones = info.getPhones();
			if (phones != null && phones.size() > 0) {
				if (phones.size() > 1) {
					multiState = MUTIPLE_NUMBERS;
					localOut.type = multiState;
					object = buildNumberList(phones, displayName, photoId, contactId);
					localOut.data = object;
					outputProtocol(localOut.toString(), sourceName, requestId);
				} else if (phones.size() == 1) {
					// Both number and selectedNumber receive the single phone number;
					// buildLocalConfirm reads number for the attribution and selectedNumber for
					// the number it shows.
					number = ((PhoneNumberInfo) phones.get(0)).getNumber();
					selectedNumber = number;
					if ( number == null ||"".equals(number)) {
						localOut.domain = SESSION_END;
						localOut.type = TALK_SHOW;
						localOut.data = buildNameNotFound();
						outputProtocol(localOut.toString(), sourceName, requestId);
						release();
						return;
					} else {
						multiState = CONFIRM_CALL;
						localOut.type = multiState;
						object = buildContactConfirm(contactId, displayName, photoId, number);
						localOut.data = object;
						outputProtocol(localOut.toString(), sourceName, requestId);
					}
				}
			} else {
				localOut.domain = SESSION_END;
				localOut.type = TALK_SHOW;
				localOut.data = buildNameNotFound();
				outputProtocol(localOut.toString(), sourceName, requestId);
				release();
				return;
			}
		}
	}

	/**
	 * Final reply for an ok in the hotline flow, built from contactName and number as the last
	 * turn left them; putMode releases the session right after sending it.
	 */
	private JSONObject buildConfirmPrompt() {
		JSONObject object = new JSONObject();
		putStringIfPresent(object, "answer", DataTool.formatString(SpeechPrefs.getString("call_confirm_prompt_tts"), contactName));
		putStringIfPresent(object, "tts", DataTool.formatString(SpeechPrefs.getString("call_confirm_prompt_tts"), contactName));
		JSONObject json = new JSONObject();
		putStringIfPresent(json, "name", contactName);
		putStringIfPresent(json, "number", number);
		putJson(object, "result", json);
		return object;
	}

	/**
	 * Each local contact becomes an entry with id, name, the photo id as pic, its numbers joined
	 * by commas and a 1-based select payload; the ids are turned into text with String.valueOf.
	 */
	private JSONObject buildContactList(ArrayList contacts) {
		JSONArray items = new JSONArray();
		JSONObject result = new JSONObject();
		for (int i = 0; i < contacts.size(); i++) {
			ContactInfo info = (ContactInfo) contacts.get(i);
			String name = info.getDisplayName();
			String pic = String.valueOf(info.getPhotoId());
			String contactId = String.valueOf(info.getId());
			ArrayList phones = info.getPhones();
			StringBuilder numbers = new StringBuilder();
			for (int j = 0; j < phones.size(); j++) {
				PhoneNumberInfo phoneInfo = (PhoneNumberInfo) phones.get(j);
				numbers.append(phoneInfo.getNumber());
				if (j + 1 != phones.size()) {
					numbers.append(",");
				}
			}

			String numberTopass = numbers.toString();
			String select = "{\"service\":\"DOMAIN_LOCAL\" , \"select\":\"" + (i + 1) + "\"}";

			JSONObject object = new JSONObject();
			putStringIfPresent(object, "id", contactId);
			putStringIfPresent(object, "name", name);
			putStringIfPresent(object, "pic", pic);
			putStringIfPresent(object, "number", numberTopass);
			putStringIfPresent(object, "onSelected", select);
			addToArray(items, object);
		}
		putJson(result, "person", items);
		putStringIfPresent(result, "onCancel",
				"{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }");
		JSONObject out = new JSONObject();
		putStringIfPresent(out, "answer", SpeechPrefs.getString("choose_number_item_tts"));
		putStringIfPresent(out, "tts", SpeechPrefs.getString("choose_number_item_tts"));
		putJson(out, "result", result);
		return out;
	}

	/**
	 * Number list for one local contact. Each entry carries the number's attribution from
	 * NumberAttribution.getVendorAndAttribution, and select values are 1-based as in
	 * buildMultiNumber.
	 */
	private JSONObject buildNumberList(ArrayList numbers, String name, String pic,
			String contactId) {
		JSONObject out = new JSONObject();
		JSONArray numberArray = new JSONArray();
		for (int i = 0; i < numbers.size(); i++) {
			PhoneNumberInfo info = (PhoneNumberInfo) numbers.get(i);
			String num = info.getNumber();
			String select = "{\"service\":\"DOMAIN_LOCAL\" , \"select\":\"" + (i + 1) + "\"}";
			String numberAttribution = NumberAttribution.getVendorAndAttribution(num);
			JSONObject json = new JSONObject();
			putStringIfPresent(json, "number", num);
			putStringIfPresent(json, "numberAttribution", numberAttribution);
			putStringIfPresent(json, "onSelected", select);
			addToArray(numberArray, json);
		}
		JSONObject content = new JSONObject();
		putJson(content, "numbers", numberArray);
		putStringIfPresent(content, "name", name);
		putStringIfPresent(content, "id", contactId);
		putStringIfPresent(content, "pic", pic);
		putStringIfPresent(content, "onCancel",
				"{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }");
		putStringIfPresent(
				out,
				"answer",
				DataTool.formatString(SpeechPrefs.getString("contact_multi_number_tts"),
						new Object[] { name, Integer.valueOf(numbers.size()) }));
		putStringIfPresent(
				out,
				"tts",
				DataTool.formatString(SpeechPrefs.getString("contact_multi_number_tts"),
						new Object[] { name, Integer.valueOf(numbers.size()) }));
		putJson(out, "result", content);
		return out;
	}

	/**
	 * Local confirmation step: the fixed call_confirm_tts prompt plus the contact's id, name, pic,
	 * number and its attribution from getAttributionAndVendor, with the ok and cancel payloads for
	 * the type 0 case.
	 */
	private JSONObject buildContactConfirm(String id, String name, String pic, String number) {
		JSONObject object = new JSONObject();
		String numberAttribution = NumberAttribution.getAttributionAndVendor(number);
		putStringIfPresent(object, "answer", SpeechPrefs.getString("call_confirm_tts"));
		putStringIfPresent(object, "tts", SpeechPrefs.getString("call_confirm_tts"));

		JSONObject json = new JSONObject();
		putStringIfPresent(json, "id", id);
		putStringIfPresent(json, "name", name);
		putStringIfPresent(json, "pic", pic);
		putStringIfPresent(json, "number", number);
		putStringIfPresent(json, "numberAttribution", numberAttribution);
		putStringIfPresent(json,
				"onOK",
				"{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"ok\" ,\"message\":\"确定\"}");
		putStringIfPresent(json, "onCancel",
				"{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }");
		putJson(object, "result", json);
		return object;
	}

	/**
	 * Final reply for an ok in the local flow, filled from the fields set by handleContactInfos or
	 * by the local pick handlers.
	 */
	private JSONObject buildLocalConfirm() {
		JSONObject object = new JSONObject();
		putStringIfPresent(object, "answer", DataTool.formatString(SpeechPrefs.getString("call_confirm_prompt_tts"), displayName));
		putStringIfPresent(object, "tts", DataTool.formatString(SpeechPrefs.getString("call_confirm_prompt_tts"), displayName));
		String numberAttribution = NumberAttribution.getAttributionAndVendor(number);
		JSONObject json = new JSONObject();
		putStringIfPresent(json, "id", contactId);
		putStringIfPresent(json, "name", displayName);
		putStringIfPresent(json, "pic", photoId);
		putStringIfPresent(json, "number", selectedNumber);
		putStringIfPresent(json, "numberAttribution", numberAttribution);
		putJson(object, "result", json);
		return object;
	}

	/**
	 * Spoken-only reply used when a local contact has no usable number.
	 */
	private JSONObject buildNameNotFound() {
		JSONObject object = new JSONObject();
		putStringIfPresent(object, "answer", SpeechPrefs.getString("contact_not_found_name_tts"));
		putStringIfPresent(object, "tts", SpeechPrefs.getString("contact_not_found_name_tts"));
		return object;
	}

	/**
	 * Needs to run before the first hotline result with contacts reaches putMode.
	 */
	public void setContactService(ContactQuery contactService) {
		this.contactService = contactService;
	}
}
