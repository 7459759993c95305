/*
 * Runs a voice session that looks up phone contacts by name or number and replies with JSON result
 * protocols. putMode is the entry point. It first filters each incoming Mode, then routes
 * contact-domain requests to a number lookup, a name lookup, an add, or a prompt for the name.
 * Local-domain follow-ups (choosing among several matches, picking one number, cancelling) are
 * routed by the sessionState left by the previous step. Lookup results are carried between calls
 * in contactList, phoneList, displayName, photoId and contactId. Each step replies through
 * outputProtocol: terminal steps mark the reply SESSION_END and call release, steps awaiting more
 * input send SESSION_SHOW, and name misses fall back to launching an app or opening a web address
 * for a fixed set of site names.
 */
package cn.gardario.proguard;

import cn.gardario.common.DataTool;
import cn.gardario.common.NumberAttribution;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SpeechPrefs;
import cn.gardario.vui.interfaces.ContactQuery;
import cn.gardario.vui.interfaces.ItemQuery;
import cn.gardario.vui.modes.AppInfo;
import cn.gardario.vui.modes.ContactInfo;
import cn.gardario.vui.modes.PhoneNumberInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * setContactProvider must be called before any contact search reaches putMode. setAppSearcher must
 * be called before a name search that finds no contact can match a site name, since both
 * collaborators are used without null checks.
 */
public class ContactHandler extends BaseSession {
    /**
     * Result of the latest name lookup; selectContact indexes it 1-based while sessionState is
     * MUTIPLE_CONTACTS.
     */
    private ArrayList contactList;
    /**
     * Phones of the contact being shown; a type-2 local input in CONTACT_SHOW picks one of them by
     * 1-based index.
     */
    private ArrayList phoneList;
    /**
     * Apps returned by appSearcher for a site name in handleWebSearch.
     */
    private ArrayList appList;
    /**
     * displayName, photoId and contactId describe the current contact and are kept across calls,
     * so a later step that picks one number can rebuild the result; photoId and contactId are
     * stored as strings via String.valueOf.
     */
    private String displayName;
    private String photoId;
    private String contactId;
    /**
     * Dialog step: INPUT_CONTACT after asking for a name, MUTIPLE_CONTACTS while several matches
     * await a choice, CONTACT_SHOW once a contact is shown; putMode, selectContact,
     * handleChoiceInput and buildTalkShow branch on it.
     */
    private String sessionState;
    /**
     * Set by showContact to the number it queries.
     */
    private String lookupName;
    private ContactQuery contactProvider;
    private ItemQuery appSearcher;
    /**
     * Names that handleWebSearch matches exactly when a name search finds no contact; each has its
     * own web address there.
     */
    private final String[] searchSites = { "百度", "搜狐", "新浪", "淘宝", "阿里巴巴", "中国移动", "中国联通" };
    /**
     * Domains canHandle accepts; UNKNOWN lets a stray input reach the re-prompt branch of putMode
     * while a choice is pending.
     */
    private static final String[] handledDomains = { "cn.gardario.contact", "DOMAIN_LOCAL", "UNKNOWN" };

    /**
     * The filter depends on the finished flag. While it is set, a recognizer mode is dropped, any
     * other non-key mode gets the choice prompt again, and a back key ends the session. While it
     * is clear, an unhandled domain, or a mode whose domain equals the current sourceName, goes to
     * processUnsupportInput.
     */
    @Override
    public void putMode(Mode mode) {
        LogUtil.d("ContactSession", "putMode:mode " + mode);
        if (finished) {
            if (!canHandle(mode)) {
                // recognizer的Mode不做处理
                if ("DOMAIN_RECOGNIZER".equals(mode.domain)) {
                    return;
                } else if (!"DOMAIN_KEY".equals(mode.domain)) {
                    // 非按键的Mode，重新提示选择
                    BaseOutMode baseOutMode = buildTalkShow();
                    outputProtocol(baseOutMode.toString(), sourceName, requestId);
                    return;
                } else {
                    // A DOMAIN_KEY mode is assumed to be an ActionCommand; keys other than back
                    // fall through to the dispatch below, where no branch matches their domain, so
                    // nothing is sent.
                    if ("back".equals(((ActionCommand) mode).getCommand())) {
                        release();
                        return;
                    }
                }
            } else {
                // Among handled domains only UNKNOWN reaches this test, so an unrecognized input
                // during a pending choice repeats the prompt instead of being dispatched.
                if (!("cn.gardario.contact".equals(mode.domain) || "DOMAIN_LOCAL".equals(mode.domain))) {
                    if ("MUTIPLE_CONTACTS".equals(sessionState)) {
                        BaseOutMode baseOutMode = buildTalkShow();
                        outputProtocol(baseOutMode.toString(), sourceName, requestId);
                        return;
                    }
                }
            }
        } else if (!canHandle(mode) || sourceName.equals(mode.domain)) {
            // 当出现意外输入时，当前session释放，发出会话结束的命令，由SessionManager判此次用户输入是否可以处理
            processUnsupportInput();
            return;
        }
        // From here on replies are tagged with the contact domain, whichever handled domain the
        // mode came from.
        sourceName = "cn.gardario.contact";

        if ("cn.gardario.contact".equals(mode.domain)) {
            storeMode(mode);
            ContactMode contactMode = (ContactMode) mode;
            // The request code becomes requestId and is echoed as originCode in every reply of
            // this session.
            requestId = contactMode.code;
            LogUtil.i("ContactSession", "code:" + mode.code);
            // A number wins over a name. With both present, the number is shown under the given
            // name without any lookup; a name alone triggers a name search; with neither, the user
            // is asked for a name.
            if ("CONTACT_SEARCH".equals(mode.code)) {
                if (contactMode.name != null && !contactMode.name.equals("")) {
                    if (contactMode.number != null && !contactMode.number.equals("")) {
                        showContact(contactMode.number, contactMode.name);
                    } else {
                        handleLookup(contactMode.name);
                    }
                } else {
                    if (contactMode.number != null && !contactMode.number.equals("")) {
                        showContact(contactMode.number, null);
                    } else {
                        askContactName();
                    }
                }
            } else {
                // Any contact code other than CONTACT_SEARCH is treated as an add request, and the
                // session ends right after the reply.
                addContact(contactMode);
                release();
            }
        } else if ("DOMAIN_LOCAL".equals(mode.domain)) {
            LocalMode localMode = (LocalMode) mode;
            // Cancel and off-topic inputs during a pending choice are consumed there before the
            // type switch.
            if (handleChoiceInput(localMode)) {
                return;
            }
            // Type 1 carries a spoken name, type 2 a chosen index; other types fall through with
            // no reply.
            switch (localMode.getType()) {
                case 1:
                    // A name spoken while a choice is pending is not matched against the list. The
                    // counter is reset and the user is asked to choose, which also moves
                    // sessionState to INPUT_CONTACT.
                    if ("MUTIPLE_CONTACTS".equals(sessionState)) {
                        talkUnsupportCount = SpeechPrefs.TALK_UNSUPPORT_COUNT;
                        askChooseItem();
                    } else if ("INPUT_CONTACT".equals(sessionState)) {
                        handleInputName(localMode.getName());
                    }
                    break;
                case 2:
                    setInputText(localMode.getInputText());
                    LogUtil.i("ContactSession", "contact .." + sessionState);
                    // In CONTACT_SHOW the index picks one number of the shown contact. For
                    // example, index 2 with three phones shows phoneList.get(1) alone and ends the
                    // session; an out-of-range index sends nothing and leaves the session open.
                    if (sessionState.equals("CONTACT_SHOW")) {
                        LogUtil.i("ContactSession", "---contact_show select----");
                        int index = Integer.valueOf(localMode.getIndex());
                        if (phoneList != null && index >= 1 && index <= phoneList.size()) {
                            talkUnsupportCount = SpeechPrefs.TALK_UNSUPPORT_COUNT;
                            PhoneNumberInfo phoneNumberInfo = (PhoneNumberInfo) phoneList.get(index - 1);
                            ArrayList listTmp = new ArrayList();
                            listTmp.add(phoneNumberInfo);
                            BaseOutMode baseOutMode = new BaseOutMode();
                            baseOutMode.domain = "SESSION_END";
                            sessionState = "CONTACT_SHOW";
                            baseOutMode.type = sessionState;
                            baseOutMode.originType = sourceName;
                            baseOutMode.originCode = requestId;
                            // Reuses the contact id, name and photo id stored when the contact was
                            // first shown.
                            baseOutMode.data = buildContactResult(contactId, listTmp, displayName, photoId);
                            outputProtocol(baseOutMode.toString(), sourceName, requestId);
                            release();
                        }
                    }
                    else {
                        selectContact(localMode);
                    }
                    break;
            }
        } else if ("cn.gardario.error".equals(mode.domain)) {
            // An error mode ends the session with its own text, or with the generic unknown-error
            // prompt when the text is null or empty, and passes on its result code and mode code.
            BaseOutMode baseOutMode = new BaseOutMode();
            baseOutMode.domain = "SESSION_END";
            baseOutMode.type = "ERROR_SHOW";
            baseOutMode.originType = sourceName;
            baseOutMode.originCode = requestId;
            JSONObject resultData = new JSONObject();
            if (mode.getText() != null && !mode.getText().equals("")) {
                putStringIfPresent(resultData, "answer", mode.getText());
                putStringIfPresent(resultData, "tts", mode.getText());
            } else {
                putStringIfPresent(resultData, "answer", SpeechPrefs.getPrompt("unkoow_error_tts"));
                putStringIfPresent(resultData, "tts", SpeechPrefs.getPrompt("unkoow_error_tts"));
            }
            putJson(resultData, "rc", mode.resultCode);
            putStringIfPresent(resultData, "code", mode.code);
            baseOutMode.data = resultData;
            outputProtocol(baseOutMode.toString(), sourceName, requestId);
            release();
        }
    }

    /**
     * Handles a type-2 index outside CONTACT_SHOW. In MUTIPLE_CONTACTS a 1-based index within
     * contactList selects that contact, stores its details and ends the session with its numbers,
     * or with a not-found prompt when it has no phones; an out-of-range index goes to
     * processUnsupportInput. Example: with two matches, index 1 picks contactList.get(0) and index
     * 3 is unsupported.
     */
    private void selectContact(LocalMode localMode) {

        BaseOutMode baseOutMode = new BaseOutMode();
        JSONObject resultData = null;
        baseOutMode.domain = "SESSION_SHOW";
        baseOutMode.originType = sourceName;
        baseOutMode.originCode = requestId;
        if ("MUTIPLE_CONTACTS".equals(sessionState)) {
            int index = Integer.valueOf(localMode.getIndex());
            if (index >= 1 && index <= contactList.size()) {
                talkUnsupportCount = SpeechPrefs.TALK_UNSUPPORT_COUNT;
                ContactInfo contactInfo = (ContactInfo) contactList.get(index - 1);
                displayName = contactInfo.getDisplayName();
                photoId = String.valueOf(contactInfo.getPhotoId());
                phoneList = contactInfo.getPhones();
                contactId = String.valueOf(contactInfo.getId());
                baseOutMode.domain = "SESSION_END";
                if (phoneList != null && phoneList.size() > 0) {
                    sessionState = "CONTACT_SHOW";
                    baseOutMode.type = "CONTACT_SHOW";

                    resultData = buildContactResult(contactId, phoneList, displayName, photoId);
                } else {
                    resultData = new JSONObject();
                    baseOutMode.type = "TALK_SHOW";
                    putStringIfPresent(resultData, "answer", DataTool.formatString(
                            SpeechPrefs.getPrompt("contact_not_found_name_tts"), displayName));
                    putStringIfPresent(resultData, "tts", DataTool.formatString(
                            SpeechPrefs.getPrompt("contact_not_found_name_tts"), displayName));
                }
                baseOutMode.data = resultData;
                outputProtocol(baseOutMode.toString(), sourceName, requestId);
                release();
                return;
            } else {
                processUnsupportInput();
                return;
            }
        } else if ("INPUT_CONTACT".equals(sessionState)) {
            // While awaiting a name, an index is answered by repeating the name prompt, and the
            // session stays open.
            resultData = new JSONObject();
            putStringIfPresent(resultData, "answer", SpeechPrefs.getPrompt("contact_input_tts"));
            putStringIfPresent(resultData, "tts", SpeechPrefs.getPrompt("contact_input_tts"));
        }
        // In any other state resultData is still null here, so the TALK_SHOW reply carries no
        // data.
        baseOutMode.type = "TALK_SHOW";
        baseOutMode.originType = sourceName;
        baseOutMode.originCode = requestId;
        baseOutMode.data = resultData;
        outputProtocol(baseOutMode.toString(), sourceName, requestId);
    }

    /**
     * Cleans the spoken text with DataTool.delChar, then treats an all-digit result as a phone
     * number and anything else as a name. An empty result also passes isDigits and goes to
     * showContact.
     */
    private void handleInputName(String name) {

        System.out.print("sendMsgWithName : ");
        String tmpStr = DataTool.delChar(name);
        if (isDigits(tmpStr)) {
            showContact(tmpStr, null);
        } else {
            handleLookup(tmpStr);
        }
    }

    /**
     * Asks for a name and keeps the session open. Setting INPUT_CONTACT routes the next type-1
     * local input to handleInputName.
     */
    private void askContactName() {
        BaseOutMode baseOutMode = new BaseOutMode();
        JSONObject resultData = null;
        baseOutMode.domain = "SESSION_SHOW";
        baseOutMode.originCode = requestId;
        baseOutMode.originType = sourceName;
        sessionState = "INPUT_CONTACT";
        baseOutMode.type = sessionState;
        resultData = new JSONObject();
        putStringIfPresent(resultData, "answer", SpeechPrefs.getPrompt("contact_input_tts"));
        putStringIfPresent(resultData, "tts", SpeechPrefs.getPrompt("contact_input_tts"));
        baseOutMode.data = resultData;
        outputProtocol(baseOutMode.toString(), sourceName, requestId);
    }

    /**
     * Shows a single number and ends the session. Without a given name, the number is looked up
     * for name, photo and id; if no contact matches, those fields keep whatever values earlier
     * steps left.
     */
    private void showContact(String number, String contactName) {
        BaseOutMode baseOutMode = new BaseOutMode();
        baseOutMode.domain = "SESSION_END";
        sessionState = "CONTACT_SHOW";
        baseOutMode.type = sessionState;
        baseOutMode.originType = sourceName;
        baseOutMode.originCode = requestId;
        lookupName = number;
        if (contactName == null) {
            ContactInfo contactInfo;
            contactInfo = contactProvider.findContactByNumber(lookupName);
            if (contactInfo != null) {
                displayName = contactInfo.getDisplayName();
                photoId = String.valueOf(contactInfo.getPhotoId());
                contactId = String.valueOf(contactInfo.getId());
            }
        } else {
            displayName = contactName;
        }
        // The result lists only the number asked for, not the contact's other phones.
        ArrayList listTmp = new ArrayList();
        PhoneNumberInfo phoneNumberInfo = new PhoneNumberInfo();
        phoneNumberInfo.setNumber(number);
        listTmp.add(phoneNumberInfo);
        baseOutMode.data = buildContactResult(contactId, listTmp, displayName, photoId);
        outputProtocol(baseOutMode.toString(), sourceName, requestId);
        release();
    }

    /**
     * Searches contacts by name and branches on the count. More than one leaves the session open
     * in MUTIPLE_CONTACTS with a choice list. Exactly one ends it with that contact's numbers, or
     * with a not-found prompt if it has none. Zero or a null result tries handleWebSearch and, if
     * the key is no listed site, ends with a not-found prompt naming the key.
     */
    private void handleLookup(String lookupKey) {
        BaseOutMode baseOutMode = new BaseOutMode();
        JSONObject resultData = null;
        baseOutMode.originType = sourceName;
        baseOutMode.originCode = requestId;
        contactList = contactProvider.findContactsByName(lookupKey);
        // 获取查询到的联系人信息
        if (contactList != null) {
            if (contactList.size() > 1) {
                baseOutMode.domain = "SESSION_SHOW";
                sessionState = "MUTIPLE_CONTACTS";
                setPendingText(sessionState);
                baseOutMode.type = sessionState;
                resultData = buildContactChoices(contactList);
                baseOutMode.data = resultData;
                outputProtocol(baseOutMode.toString(), sourceName, requestId);
            } else if (contactList.size() == 1) {
                ContactInfo contactInfo = (ContactInfo) contactList.get(0);
                displayName = contactInfo.getDisplayName();
                photoId = String.valueOf(contactInfo.getPhotoId());
                phoneList = contactInfo.getPhones();
                contactId = String.valueOf(contactInfo.getId());
                baseOutMode.domain = "SESSION_END";
                if (phoneList != null && phoneList.size() > 0) {
                    sessionState = "CONTACT_SHOW";
                    baseOutMode.type = sessionState;
                    resultData = buildContactResult(contactId, phoneList, displayName, photoId);
                } else {
                    baseOutMode.type = "TALK_SHOW";
                    resultData = buildNotFound(displayName);
                }
                baseOutMode.data = resultData;
                outputProtocol(baseOutMode.toString(), sourceName, requestId);
                release();
            } else {
                // handleWebSearch sends its own reply when it returns true, so the not-found reply
                // is sent only when it returns false.
                if(!handleWebSearch(lookupKey)){
                    baseOutMode.domain = "SESSION_END";
                    baseOutMode.type = "TALK_SHOW";
                    resultData = buildNotFoundAlt(lookupKey);
                    baseOutMode.data = resultData;
                    outputProtocol(baseOutMode.toString(), sourceName, requestId);
                }
                
                // Released whether a site reply or a not-found reply was sent.
                release();
            }
        } else {
            if(!handleWebSearch(lookupKey)){
                baseOutMode.domain = "SESSION_END";
                baseOutMode.type = "TALK_SHOW";
                resultData = buildNotFoundAlt(lookupKey);
                baseOutMode.data = resultData;
                outputProtocol(baseOutMode.toString(), sourceName, requestId);
            }
            
            release();
        }
    }

    /**
     * Repeats the choose-item prompt with the session open. Because it sets INPUT_CONTACT, the
     * next spoken name is searched afresh instead of being matched against the earlier list.
     */
    private void askChooseItem() {
        BaseOutMode baseOutMode = new BaseOutMode();
        baseOutMode.originCode = requestId;
        baseOutMode.originType = sourceName;
        baseOutMode.domain = "SESSION_SHOW";
        sessionState = "INPUT_CONTACT";
        baseOutMode.type = sessionState;
        JSONObject resultData = new JSONObject();
        putStringIfPresent(resultData, "answer", SpeechPrefs.getPrompt("contact_choose_item_tts"));
        putStringIfPresent(resultData, "tts", SpeechPrefs.getPrompt("contact_choose_item_tts"));
        baseOutMode.data = resultData;
        outputProtocol(baseOutMode.toString(), sourceName, requestId);
    }

    /**
     * Builds the choice list for several matches: one entry per contact with id, name, photo id,
     * its numbers joined by commas, and the select text for its 0-based position, wrapped under
     * result.person with an onCancel entry. Every contact's phone list must be non-null, since it
     * is iterated without a check. Example: numbers 111 and 222 give "111,222"; a contact with no
     * phones gives "".
     */
    protected JSONObject buildContactChoices(ArrayList contactList2) {
        ArrayList contactList = contactList2;
        JSONArray resultData = new JSONArray();
        for (int i = 0; i < contactList.size(); i++) {
            ContactInfo contactInfo = (ContactInfo) contactList.get(i);
            String displayName = contactInfo.getDisplayName();
            String photoId = String.valueOf(contactInfo.getPhotoId());
            String contactId = String.valueOf(contactInfo.getId());
            ArrayList<PhoneNumberInfo> phoneNumberInfoList = contactInfo.getPhones();
            StringBuilder sbNumberBuilder = new StringBuilder();
            for (int j = 0; j < phoneNumberInfoList.size(); j++) {
                PhoneNumberInfo phoneNumberInfo = phoneNumberInfoList.get(j);
                sbNumberBuilder.append(phoneNumberInfo.getNumber());
                // The comma is skipped after the last number so the joined list has no trailing
                // separator.
                if ((j + 1) != phoneNumberInfoList.size()) {
                    sbNumberBuilder.append(",");
                }
            }
            String number = sbNumberBuilder.toString();
            String select = SpeechPrefs.getSelectText(i);
            JSONObject jsonObj = new JSONObject();
            putStringIfPresent(jsonObj, "id", contactId);
            putStringIfPresent(jsonObj, "name", displayName);
            putStringIfPresent(jsonObj, "pic", photoId);
            putStringIfPresent(jsonObj, "number", number);
            putStringIfPresent(jsonObj, "onSelected", select);
            resultData.put(jsonObj);
        }
        JSONObject person = new JSONObject();
        putJson(person, "person", resultData);
        // onCancel is stored as JSON text inside a string, not as a nested object; it describes a
        // local-domain cancel confirmation.
        String cancel = "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }";
        putStringIfPresent(person, "onCancel", cancel);
        JSONObject obj = new JSONObject();
        putStringIfPresent(obj, "answer", SpeechPrefs.getPrompt("contact_choose_item_tts"));
        putStringIfPresent(obj, "tts", SpeechPrefs.getPrompt("contact_choose_item_tts"));
        putJson(obj, "result", person);
        return obj;
    }

    /**
     * Builds the payload for showing one contact. Each number gets a select text by its position,
     * an attribution when the number is non-empty, and SMS and call semantics addressed to it. All
     * numbers are also gathered into one send-contact semantic on the contact object.
     * phoneNumberList must hold PhoneNumberInfo items.
     */
    private JSONObject buildContactResult(String contactId, ArrayList phoneNumberList, String displayName,
            String photoId) {
        JSONArray jsonArray = new JSONArray();
        ArrayList<String> numbers = new ArrayList<String>();
        for (int i = 0; i < phoneNumberList.size(); i++) {
            PhoneNumberInfo phoneInfo = (PhoneNumberInfo) phoneNumberList.get(i);
            String number = phoneInfo.getNumber();
            numbers.add(number);
            String onSelectedCommand = SpeechPrefs.getSelectText(i);
            JSONObject jsonObj = new JSONObject();
            putStringIfPresent(jsonObj, "number", number);
            if(number != null && !"".equals(number)){
                // Attribution is looked up only for a non-null, non-empty number, so entries
                // without one carry no numberAttribution key.
                String attribution = NumberAttribution.getAttributionAndVendor(number);
                putStringIfPresent(jsonObj, "numberAttribution", attribution);
            }
            putStringIfPresent(jsonObj, "onSelected", onSelectedCommand);
            putJson(jsonObj, "onSMS", buildSmsSemantic(displayName, number, null));
            putJson(jsonObj, "onCall", buildCallSemantic(displayName, number));
            jsonArray.put(jsonObj);
        }
        JSONObject resultObj = new JSONObject();
        putStringIfPresent(resultObj, "answer", SpeechPrefs.getPrompt("contact_choose_item_tts"));
        putStringIfPresent(resultObj, "tts", SpeechPrefs.getPrompt("contact_choose_item_tts"));

        JSONObject obj = new JSONObject();
        putStringIfPresent(obj, "id", contactId);
        putStringIfPresent(obj, "name", displayName);
        putStringIfPresent(obj, "pic", photoId);
        putJson(obj, "numbers", jsonArray);
        putJson(obj, "onSendContact", buildSendContactSemantic(displayName, numbers, null));
        putJson(resultObj, "result", obj);
        return resultObj;
    }

    /**
     * Wraps one SMS_SEND request for the SMS domain in a one-element array, carrying the name,
     * number, optional content and the text to use when sending is unsupported; buildContactResult
     * passes null content.
     */
    private JSONArray buildSmsSemantic(String name, String number,
            String content) {
        JSONArray bodyArray = new JSONArray();
        JSONObject jsontmp = new JSONObject();
        putStringIfPresent(jsontmp, "rc", "0");
        putStringIfPresent(jsontmp, "id", "test_id");
        putStringIfPresent(jsontmp, "service", "cn.gardario.sms");
        putStringIfPresent(jsontmp, "code", "SMS_SEND");
        putJson(jsontmp, "hasAnswer", false);
        JSONObject semObj = new JSONObject();
        JSONObject intentObj = new JSONObject();
        putStringIfPresent(intentObj, "name", name);
        putStringIfPresent(intentObj, "number", number);
        putStringIfPresent(intentObj, "content", content);
        putStringIfPresent(intentObj, "codeUnsupportedText", "暂不支持发送短信操作");
        putJson(semObj, "intent", intentObj);
        putJson(jsontmp, "semantic", semObj);
        putStringIfPresent(jsontmp, "history", "cn.gardario.sms");
        bodyArray.put(jsontmp);
        return bodyArray;
    }

    /**
     * intentObj carries the name and number and is attached to jsontmp as its semantic, alongside
     * rc, service and history.
     */
    private JSONArray buildCallSemantic(String name, String number) {
        // Like buildSmsSemantic, returns a one-element array, but without code, id or hasAnswer
        // fields.
        JSONArray bodyArray = new JSONArray();
        JSONObject jsontmp = new JSONObject();
        putStringIfPresent(jsontmp, "rc", "0");
        putStringIfPresent(jsontmp, "service", "cn.gardario.call");
        JSONObject semObj = new JSONObject();
        JSONObject intentObj = new JSONObject();
        putStringIfPresent(intentObj, "name", name);
        putStringIfPresent(intentObj, "number", number);
        putJson(semObj, "intent", intentObj);
        putJson(jsontmp, "semantic", semObj);
        putStringIfPresent(jsontmp, "history", "cn.gardario.call");
        bodyArray.put(jsontmp);
        return bodyArray;
    }

    /**
     * Describes sending this contact's numbers to a receiver: a CONTACT_SEND request whose intent
     * holds the name, all numbers as a JSON array and the receiver name, plus a fallback text for
     * when the feature is unsupported.
     */
    private JSONArray buildSendContactSemantic(String name,
            ArrayList<String> numberList, String receiverName) {
        JSONArray bodyArray = new JSONArray();
        JSONObject jsontmp = new JSONObject();
        putStringIfPresent(jsontmp, "rc", "0");
        putStringIfPresent(jsontmp, "code", "CONTACT_SEND");
        putStringIfPresent(jsontmp, "service", "cn.gardario.contact");
        putStringIfPresent(jsontmp, "text", "把" + name + "的号码发给" + receiverName);
        JSONObject semObj = new JSONObject();
        JSONObject intentObj = new JSONObject();
        putStringIfPresent(intentObj, "name", name);
        JSONArray numberArray = new JSONArray();
        for (int i = 0; i < numberList.size(); i++) {
            numberArray.put(numberList.get(i));
        }
        putJson(intentObj, "contactNumber", numberArray);
        putStringIfPresent(intentObj, "receiverName", receiverName);
        putJson(semObj, "intent", intentObj);
        putJson(jsontmp, "semantic", semObj);
        putStringIfPresent(jsontmp, "codeUnsupportedText", "很抱歉，暂不支持联系人发送功能，请参考帮助尝试其他指令");
        putStringIfPresent(jsontmp, "history", "cn.gardario.contact");
        bodyArray.put(jsontmp);
        return bodyArray;
    }

    /**
     * Not-found reply for a contact that exists but has no phones, formatted with its display name
     * and tagged VALUE_CONTACT_NOT_FOUND.
     */
    private JSONObject buildNotFound(String displayName) {
        JSONObject json = new JSONObject();
        putStringIfPresent(json, "answer", DataTool.formatString(
                SpeechPrefs.getPrompt("contact_not_found_name_tts"), displayName));
        putStringIfPresent(json, "tts", DataTool.formatString(
                SpeechPrefs.getPrompt("contact_not_found_name_tts"), displayName));
        putStringIfPresent(json, SpeechPrefs.KEY_CONTACT_STATUS, SpeechPrefs.VALUE_CONTACT_NOT_FOUND);
        return json;
    }
    
    /**
     * Same prompt as buildNotFound, used when a name search returns no contact, with the search
     * key in place of a name. It differs only in the status value, VALUE_CONTACT_FOUND.
     */
    private JSONObject buildNotFoundAlt(String displayName) {
        JSONObject json = new JSONObject();
        putStringIfPresent(json, "answer", DataTool.formatString(
                SpeechPrefs.getPrompt("contact_not_found_name_tts"), displayName));
        putStringIfPresent(json, "tts", DataTool.formatString(
                SpeechPrefs.getPrompt("contact_not_found_name_tts"), displayName));
        putStringIfPresent(json, SpeechPrefs.KEY_CONTACT_STATUS, SpeechPrefs.VALUE_CONTACT_FOUND);
        return json;
    }

    /**
     * Replies to an add request with a prompt naming the contact, plus the name and number to add.
     * It does not release the session, so putMode calls release after it.
     */
    private void addContact(ContactMode contactMode) {
        BaseOutMode baseOutMode = new BaseOutMode();
        JSONObject resultData = null;
        baseOutMode.domain = "SESSION_END";
        baseOutMode.type = "CONTACT_ADD";
        baseOutMode.originType = sourceName;
        baseOutMode.originCode = requestId;
        resultData = new JSONObject();
        putStringIfPresent(resultData, "answer", DataTool.formatString(
                SpeechPrefs.getPrompt("contact_add_tts"), contactMode.name));
        putStringIfPresent(resultData, "tts", DataTool.formatString(
                SpeechPrefs.getPrompt("contact_add_tts"), contactMode.name));
        JSONObject result = new JSONObject();
        putStringIfPresent(result, "number", contactMode.number);
        putStringIfPresent(result, "name", contactMode.name);
        putJson(resultData, "result", result);
        baseOutMode.data = resultData;
        outputProtocol(baseOutMode.toString(), sourceName, requestId);
    }

    /**
     * Builds, without sending, a choose-item prompt that keeps the session open; both branches
     * pick the same prompt key, and callers send the result through outputProtocol.
     */
    private BaseOutMode buildTalkShow() {

        BaseOutMode baseOutMode = new BaseOutMode();
        String talkString;
        baseOutMode.domain = "SESSION_SHOW";
        baseOutMode.type = "TALK_SHOW";
        baseOutMode.originType = "cn.gardario.sms";
        baseOutMode.originCode = requestId;

        JSONObject resultData = new JSONObject();
        if ("MUTIPLE_CONTACTS".equals(sessionState)) {
            talkString = SpeechPrefs.getPrompt("contact_choose_item_tts");
        } else {
            talkString = SpeechPrefs.getPrompt("contact_choose_item_tts");
        }
        putStringIfPresent(resultData, "answer", talkString);
        putStringIfPresent(resultData, "tts", talkString);
        baseOutMode.data = resultData;

        return baseOutMode;
    }

    // 多个联系人待选时：类型0处理取消，除类型2以外的输入重新提示选择
    private boolean handleChoiceInput(LocalMode localMode) {
        int type = localMode.getType();
        LogUtil.i("ContactSession", "type--------: " + type + "  " + sessionState);
        if ("MUTIPLE_CONTACTS".equals(sessionState)) {
            // Type 0 ends the session only when the choice is cancel. Any other type-0 choice
            // returns false and reaches the switch in putMode, which has no case for it. getChoice
            // must be non-null for type 0.
            if (type == 0) {
                BaseOutMode baseOutMode = new BaseOutMode();
                baseOutMode.domain = "SESSION_END";
                baseOutMode.originCode = requestId;
                baseOutMode.originType = sourceName;
                if (localMode.getChoice().equals("cancel")) {
                    baseOutMode.type = "TALK_SHOW";
                    JSONObject resultData = new JSONObject();
                    putStringIfPresent(resultData, "answer",
                            SpeechPrefs.getPrompt("cancel_operation_tts"));
                    putStringIfPresent(resultData, "tts",
                            SpeechPrefs.getPrompt("cancel_operation_tts"));
                    baseOutMode.data = resultData;
                    outputProtocol(baseOutMode.toString(), sourceName, requestId);
                    release();
                    return true;
                }
            } else if (type != 2 || type == -1) {
                BaseOutMode baseOutMode = new BaseOutMode();
                baseOutMode.domain = "SESSION_SHOW";
                baseOutMode.type = "TALK_SHOW";
                baseOutMode.originType = "cn.gardario.call";
                baseOutMode.originCode = requestId;

                String talkString;
                JSONObject resultData = new JSONObject();
                if ("MUTIPLE_CONTACTS".equals(sessionState)) {
                    talkString = SpeechPrefs.getPrompt("contact_choose_item_tts");
                } else {
                    talkString = SpeechPrefs.getPrompt("contact_choose_item_tts");
                }
                putStringIfPresent(resultData, "answer", talkString);
                putStringIfPresent(resultData, "tts", talkString);
                baseOutMode.data = resultData;
                outputProtocol(baseOutMode.toString(), sourceName, requestId);
                return true;
            }
        }

        // Outside MUTIPLE_CONTACTS no input is consumed here.
        return false;
    }

    /**
     * Exact match of mode.domain against handledDomains; mode.domain must be non-null.
     */
    @Override
    public boolean canHandle(Mode mode) {
        for (String tmp : handledDomains) {
            if (mode.domain.equals(tmp)) {
                return true;
            }
        }
        return false;
    }

    public void setContactProvider(ContactQuery contactProvider) {
        this.contactProvider = contactProvider;
    }

    /**
     * Returns true when every character passes Character.isDigit, which also accepts non-ASCII
     * digits; an empty string has nothing to reject and returns true.
     */
    private boolean isDigits(String string) {
        char[] da = string.toCharArray();
        for (int i = 0; i < string.length(); i++) {
            if (!Character.isDigit(da[i]))

                return false;
        }
        return true;
    }
    
    public void setAppSearcher(ItemQuery appSearcher) {
        this.appSearcher = appSearcher;
    }

    /**
     * Launches the first app found and ends the session; with a null or empty list nothing is sent
     * and the session is not released.
     */
    private void launchFirstApp(ArrayList searchList) {
        BaseOutMode baseOutMode = new BaseOutMode();
        AppInfo appInfo;
        baseOutMode.originType = "cn.gardario.appmgr";
        baseOutMode.originCode = "APP_LAUNCH";
        baseOutMode.type = "APP_LAUNCH";
        String operType = "打开";
        if (searchList != null && searchList.size() > 0) {
            appInfo = (AppInfo) searchList.get(0);
            baseOutMode.domain = "SESSION_END";
            baseOutMode.data = buildAppLaunch(appInfo, operType);
            outputProtocol(baseOutMode.toString(), "cn.gardario.appmgr", "APP_LAUNCH");
            release();
        }

    }

    /**
     * Builds the spoken confirmation from operType and the app label, plus the app name, package
     * and class the launcher needs.
     */
    private JSONObject buildAppLaunch(AppInfo appInfo, String operType) {
        JSONObject appResult = new JSONObject();
        putStringIfPresent(appResult, "answer", "正在为您" + operType + "应用"
                + appInfo.mAppLabel);
        putStringIfPresent(appResult, "tts", "正在为您" + operType + "应用"
                + appInfo.mAppLabel);
        putJson(appResult, "result", buildAppInfo(appInfo.mAppLabel, appInfo.mPackageName,
                appInfo.mClassName));
        return appResult;
    }

    private JSONObject buildAppInfo(String appname, String packagename, String classname) {
        JSONObject appInfoResult = new JSONObject();
        putStringIfPresent(appInfoResult, "app_name", appname);
        putStringIfPresent(appInfoResult, "package_name", packagename);
        putStringIfPresent(appInfoResult, "class_name", classname);
        return appInfoResult;
    }

    // 未找到联系人时，若名称是已知网站则启动对应应用或打开其网址
    private boolean handleWebSearch(String app_name) {

        // Only an exact match against searchSites counts; the web address is then chosen by the
        // chain below.
        for (int j = 0; j < searchSites.length; j++) {

            String url = null;
            if (app_name.equals(searchSites[j])) {
                if (app_name.equals("百度")) {
                    url = "http://m.baidu.com";
                } else if (app_name.equals("搜狐")) {
                    url = "http://m.sohu.com/";
                } else if (app_name.equals("新浪")) {
                    url = "http://3g.sina.com.cn";
                } else if (app_name.equals("淘宝")) {
                    url = "http://m.taobao.com";
                } else if (app_name.equals("阿里巴巴")) {
                    url = "http://china.alibaba.com";
                } else if (app_name.equals("中国移动")) {
                    url = "http://m.baidu.com/s?word=%E4%B8%AD%E5%9B%BD%E7%A7%BB%E5%8A%A8";
                } else if (app_name.equals("中国联通")) {
                    url = "http://mob.10010.com";
                }
                // An installed app matching the name is preferred. Otherwise the reply is built as
                // a raw JSON object with session type, code, service and intent keys, and it opens
                // the web address with the name as keyword.
                appList = appSearcher.queryByKeyword(app_name);
                if (appList != null && appList.size() > 0) {
                    LogUtil.d("ContactSession", "search App app size :" + appList.size());
                    launchFirstApp(appList);
                } else {    
                    JSONObject baseLaunchObj = new JSONObject();
                    putStringIfPresent(baseLaunchObj, SpeechPrefs.KEY_SESSION_TYPE,
                            "SESSION_END");
                    putStringIfPresent(baseLaunchObj, SpeechPrefs.KEY_CODE, "APP_LAUNCH");
                    putStringIfPresent(baseLaunchObj, SpeechPrefs.KEY_SERVICE, "cn.gardario.appmgr");

                    putStringIfPresent(baseLaunchObj, SpeechPrefs.KEY_INTENT,
                            "APP_LAUNCH");
                    JSONObject launchData = new JSONObject();
                    JSONObject urlObj = new JSONObject();
                    putStringIfPresent(urlObj, "url", url);
                    putStringIfPresent(urlObj, "keyword", app_name);
                    String appName = app_name;
                    String operType = "打开";
                    putStringIfPresent(launchData, "answer", "为您" + operType + appName);
                    putStringIfPresent(launchData, "tts", "为您" + operType + appName);
                    putJson(launchData, "result", urlObj);
                    putJson(baseLaunchObj, "data", launchData);
                    outputProtocol(baseLaunchObj.toString(), "cn.gardario.appmgr", "APP_LAUNCH");    
                }
                // Returns true after any match, whether an app was launched or a web address sent,
                // so handleLookup skips its not-found reply.
                return true;
            }
        }     
        return false; 
    }
}
