/*
 * Runs a multi-turn voice dialog for picking a message recipient and composing a text message.
 * Each incoming Mode enters putMode. putMode first screens it using the finished flag, the retry
 * counter and the current promptType, then dispatches on its service. Recipients are resolved
 * through the ContactQuery given to setContactOperator: by number, by name (merging same-name
 * contacts) or by asking. Ambiguous results move promptType to MUTIPLE_CONTACTS or MUTIPLE_NUMBERS
 * until a 1-based selection arrives, and once a number is fixed promptType becomes
 * INPUT_FREETEXT_SMS while text is gathered into messageContent until a confirm key sends, cancels
 * or clears it. Recipient fields, contacts, phoneNumbers and messageContent are state shared
 * across turns, so each turn depends on what earlier turns left. Replies are BaseOutMode objects
 * with answer/tts text and a result JSON, passed to outputProtocol tagged with sourceName and
 * sessionId; ending paths also call release.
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
 * Reads and writes finished, promptType, sourceName, talkUnsupportCount and counter, which this
 * class does not declare and inherits from BaseSession.
 */
public class SmsSession extends BaseSession {
    private static final String TAG = "MessageSession";
    /**
     * Taken from the code of the latest SmsMode and stamped as originCode on the replies built
     * here; stays unset until an SmsMode has been handled.
     */
    private String sessionId;
    /**
     * Raw list of ContactInfo from the latest name lookup. handleSelection indexes into it, so it
     * must still be the list that was shown when the MUTIPLE_CONTACTS prompt went out.
     */
    private ArrayList contacts;
    /**
     * PhoneNumberInfo list of the chosen contact, kept so a later MUTIPLE_NUMBERS selection can be
     * resolved by index.
     */
    private ArrayList phoneNumbers;
    private String contactName;
    private String contactId;
    private String number;
    /**
     * Message body under construction; null means nothing entered yet, and appendContent treats
     * null and the empty string differently.
     */
    private String messageContent;
    private String photo;
    /**
     * When this is null, each lookup in this class is skipped after a log line through
     * TalkOutSession.logNullArgument, and the state fields keep their earlier values.
     */
    private ContactQuery contactOperator;
    private final int STATE_IDLE = 0;
    private final int STATE_ACTIVE = 1;
    /**
     * Services canHandle accepts by exact string match. MAYBE_SEARCH, DOMAIN_RECOGNIZER and
     * DOMAIN_KEY are absent, so they reach the dispatch in putMode only through its screening
     * branches.
     */
    private static final String[] SUPPORTED_DOMAINS = new String[] {
            "cn.gardario.sms", "DOMAIN_LOCAL",
            "DOMAIN_HAND_INPUT_CONTENT", "UNKNOWN",
            "cn.gardario.contact"
    };

    /**
     * Works in two stages. The screening block decides whether the mode is ignored, answered with
     * a canned reply, counted as an unsupported try, or passed on. Only modes that get past it
     * reach the dispatch on service, after sourceName is fixed to the SMS service.
     */
    @Override
    public void putMode(Mode inMode) {
        LogUtil.d(TAG, "putMode: mode " + inMode);
        // After finishing, SMS and DOMAIN_LOCAL modes go straight to dispatch. Other supported
        // services are answered with buildTalkShow only while a contact or number list is pending.
        // Unsupported services are dropped, turned into a back-key release, or answered with
        // buildTalkShow.
        if (finished) {
            if (canHandle(inMode)) {
                // Nothing happens here; these two services continue to the dispatch below.
                if ("cn.gardario.sms".equals(inMode.service) || "DOMAIN_LOCAL".equals(inMode.service)) {

                } else {
                    // Outside a pending list prompt, these supported services fall through to
                    // dispatch as well.
                    if ("MUTIPLE_CONTACTS".equals(promptType)
                            || "MUTIPLE_NUMBERS".equals(promptType)) {
                        outputProtocol(buildTalkShow().toString(), sourceName, sessionId);
                        return;
                    }
                }
            } else {
                // Recognizer events are ignored once finished is set.
                if ("DOMAIN_RECOGNIZER".equals(inMode.service)) {
                    return;
                } else if ("DOMAIN_KEY".equals(inMode.service)) {
                    // A DOMAIN_KEY mode must be an ActionCommand, or this cast throws
                    // ClassCastException. Keys other than back fall through to dispatch, where no
                    // branch matches DOMAIN_KEY, so only sourceName changes.
                    ActionCommand command = (ActionCommand) inMode;
                    if ("back".equals(command.getAction())) {
                        release();
                        return;
                    }
                } else {
                    // Any other unsupported service after finishing gets the canned talk-show
                    // reply and stops here.
                    outputProtocol(buildTalkShow().toString(), sourceName, sessionId);
                    return;
                }
            }
        } else {
            // While not finished, a supported mode passes only if its service differs from
            // sourceName. Because sourceName is set to the SMS service before dispatch, a later
            // SMS-service mode in the same session lands in the unsupported branch below.
            if (canHandle(inMode) && !sourceName.equals(inMode.service)) {

            } else {
                // talkUnsupportCount counts down. Reaching zero or below ends the session with
                // the final unsupported reply.
                talkUnsupportCount--;
                LogUtil.d(TAG, "talkUnsupportCount " + talkUnsupportCount);
                if (talkUnsupportCount <= 0) {
                    BaseOutMode protocol = buildUnsupportProtocol(SpeechPrefs.UNSUPPORT_END_TYPE, "抱歉，还是没听明白");
                    outputProtocol(protocol.toString(), sourceName, sessionId);
                    release();
                    return;
                } else {
                    // With retries left, every prompt except free text is asked again by passing
                    // the current promptType to buildUnsupportProtocol. In the free-text prompt,
                    // appendContent(null) leaves messageContent unchanged and sends a content
                    // request. The mode then still reaches dispatch, so a MAYBE_SEARCH keyword,
                    // for one, is appended after that.
                    if (promptType == null || !"INPUT_FREETEXT_SMS".equals(promptType)) {
                        BaseOutMode protocol = buildUnsupportProtocol(promptType, "可以再说一遍吗");
                        outputProtocol(protocol.toString(), sourceName, sessionId);
                        return;
                    } else {
                        appendContent(null);
                    }
                }
            }
        }
        // Set before dispatch so the replies built below, and getType, report the SMS service as
        // their origin.
        sourceName = "cn.gardario.sms";
        if ("cn.gardario.sms".equals(inMode.service)) {
            storeMode(inMode);
            SmsMode smsMode = (SmsMode) inMode;
            // The mode's code serves both as sessionId and as the command selector tested next.
            sessionId = smsMode.code;
            // Send requests pick a path by which fields are non-empty. A number wins over a name,
            // and content, when present, is carried into the first prompt; with neither number nor
            // name, the user is asked for a contact.
            if (SpeechPrefs.SMS_SEND_CODE.equals(inMode.code)) {
                if (smsMode.number != null && !smsMode.number.equals("")) {
                    if (smsMode.content != null && !smsMode.content.equals("")) {
                        sendMsgWithNumberAndContent(smsMode);
                    } else {
                        sendMsgWithNumber(smsMode.number, smsMode.name);
                    }
                } else if (smsMode.name != null && !smsMode.name.equals("")) {
                    if (smsMode.content != null && !smsMode.content.equals("")) {
                        handleMessageMode(smsMode);
                    } else {
                        sendMsgWithName(smsMode.name);
                    }
                } else {
                    askForContactName();
                }
            } else if (SpeechPrefs.SMS_READ_CODE.equals(inMode.code)) {
                // A read request gets one SESSION_END reply and the session is released at once.
                endSmsRead();
                release();
            }
        } else if ("DOMAIN_LOCAL".equals(inMode.service)) {
            LocalMode mode = (LocalMode) inMode;
            // judgeCurrentType returns true when it has already answered the key or when the key
            // type does not fit the current prompt; in both cases nothing more happens here.
            boolean flag = judgeCurrentType(mode);
            LogUtil.d(TAG, "currentType: " + promptType + ", flag " + flag);
            if (flag) {
                return;
            }
            // As the branches below read them, key type 0 carries a confirm word (ok, send, cancel
            // or clean), 1 carries recognized speech text, and 2 carries a list selection.
            switch (mode.getKeyType()) {
                case 0:
                    if ("INPUT_CONTACT".equals(promptType)) {
                        BaseOutMode outMode = new BaseOutMode();
                        outMode.domain = "SESSION_END";
                        outMode.originType = sourceName;
                        outMode.originCode = sessionId;
                        // In INPUT_CONTACT, ok or send without a recipient counts as unsupported
                        // input, cancel ends the session, and other confirm words leave the
                        // session as it is.
                        if (mode.getConfirm().equals("ok") || mode.getConfirm().equals("send")) {
                            processUnsupportInput();
                            return;
                        } else if (mode.getConfirm().equals("cancel")) {
                            // Cancel replies with cancel_operation_tts as both answer and tts
                            // under domain SESSION_END, then releases.
                            outMode.type = "TALK_SHOW";
                            JSONObject returnResult = new JSONObject();
                            putStringIfPresent(returnResult, "answer", SpeechPrefs.getText("cancel_operation_tts"));
                            putStringIfPresent(returnResult, "tts", SpeechPrefs.getText("cancel_operation_tts"));
                            outMode.data = returnResult;
                            outputProtocol(outMode.toString(), sourceName, sessionId);
                            release();
                            return;
                        }
                    } else if ("INPUT_FREETEXT_SMS".equals(promptType)) {
                        BaseOutMode outMode = new BaseOutMode();
                        outMode.domain = "SESSION_END";
                        outMode.originType = sourceName;
                        outMode.originCode = sessionId;
                        // Sending needs non-empty content. With content, the reply is SMS_OK
                        // carrying buildSendResult and the session is released. Without it,
                        // showFreeTextInput("") repeats the prompt using the empty-content text.
                        if (mode.getConfirm().equals("ok") || mode.getConfirm().equals("send")) {
                            if (messageContent != null && messageContent.length() > 0) {
                                outMode.type = "SMS_OK";
                                outMode.data = buildSendResult();
                                outputProtocol(outMode.toString(), sourceName, sessionId);
                                release();
                            } else {
                                showFreeTextInput("");
                            }
                            return;
                        } else if (mode.getConfirm().equals("cancel")) {
                            outMode.type = "TALK_SHOW";
                            JSONObject returnResult = new JSONObject();
                            putStringIfPresent(returnResult, "answer", SpeechPrefs.getText("cancel_operation_tts"));
                            putStringIfPresent(returnResult, "tts", SpeechPrefs.getText("cancel_operation_tts"));
                            outMode.data = returnResult;
                            outputProtocol(outMode.toString(), sourceName, sessionId);
                            release();
                        } else if (mode.getConfirm().equals("clean")) {
                            LogUtil.d(TAG, "clean content");
                            cleanContent();
                        }
                    } else if ("MUTIPLE_CONTACTS".equals(promptType)) {
                        talkUnsupportCount = SpeechPrefs.TALK_UNSUPPORT_RETRY_COUNT;
                        askMessageContentForContacts();
                    } else if ("MUTIPLE_NUMBERS".equals(promptType)) {
                        talkUnsupportCount = SpeechPrefs.TALK_UNSUPPORT_RETRY_COUNT;
                        askMessageContentForNumbers();
                    } else {
                        processUnsupportInput();
                        return;
                    }
                    break;
                case 1:
                    if ("INPUT_FREETEXT_SMS".equals(promptType)
                            || "INPUT_CONTACT".equals(promptType)) {
                        // Speech text passes through DataTool.delChar first. In INPUT_CONTACT,
                        // text made only of digits, e.g. "12345", is sent to sendMsgWithNumber and
                        // anything else to sendMsgWithName. An empty string counts as all digits.
                        String asrContent = mode.getAsrText();
                        asrContent = DataTool.delChar(asrContent);
                        if ("INPUT_CONTACT".equals(promptType)) {
                            if (isAllDigits(asrContent)) {
                                sendMsgWithNumber(asrContent, null);
                            } else {
                                sendMsgWithName(asrContent);
                            }
                        } else {
                            appendContent(asrContent);
                        }
                    }
                    break;
                case 2:
                    handleSelection(mode);
                    break;
                default:
                    break;
            }
        } else if ("MAYBE_SEARCH".equals(inMode.service)
                || "UNKNOWN".equals(inMode.service)) {
            // UNKNOWN modes are read as TalkRequest text and MAYBE_SEARCH modes as SearchMode
            // keywords. Unlike key type 1, delChar is applied only to contact input, so free-text
            // content is appended as received.
            String content = null;
            if ("UNKNOWN".equals(inMode.service)) {
                TalkRequest mode = (TalkRequest) inMode;
                content = mode.getText();
            } else {
                SearchMode mode = (SearchMode) inMode;
                content = mode.getKeyword();
            }
            if ("INPUT_FREETEXT_SMS".equals(promptType)
                    || "INPUT_CONTACT".equals(promptType)) {
                if ("INPUT_CONTACT".equals(promptType)) {
                    content = DataTool.delChar(content);
                    if (isAllDigits(content)) {
                        sendMsgWithNumber(content, null);
                    } else {
                        sendMsgWithName(content);
                    }
                } else {
                    appendContent(content);
                }
            }
        } else if ("DOMAIN_HAND_INPUT_CONTENT".equals(inMode.service)) {
            // Hand input replaces messageContent instead of appending and forces the free-text
            // prompt whatever was pending. showFreeTextInput then plays back the new content,
            // gives the empty-content prompt for "", or asks for content when the value is null.
            promptType = "INPUT_FREETEXT_SMS";
            HandInputMode mode = (HandInputMode) inMode;
            messageContent = mode.getContent();
            showFreeTextInput(mode.getContent());
        } else if ("cn.gardario.contact".equals(inMode.service)) {
            ContactSendMode contactsMode = ((ContactSendMode) inMode);
            // talkShow holds getName, name holds getDetail and num holds getReceiver; the names of
            // these locals do not match the getters.
            String talkShow = contactsMode.getName();
            String name = contactsMode.getDetail();
            String num = contactsMode.getReceiver();

            StringBuffer stringBuffer = new StringBuffer();
            // With a detail present, messageContent becomes "姓名:", the getName value, a newline,
            // then the detail; e.g. name X and detail Y give 姓名:X and Y on two lines.
            if (name != null) {
                stringBuffer
                        .append("姓名:")
                        .append(talkShow)
                        .append("\n")
                        .append(name);
                messageContent = stringBuffer.toString();
                LogUtil.d(TAG, " transfer data :" + messageContent);
            }

            // With a receiver, handleNameMatches searches the getName value. On no match it has
            // already ended and released the session, so putMode returns. On matches it overwrites
            // the messageContent set above with a listing of those contacts, and the receiver
            // string is then searched as a contact name by sendMsgWithName. Without a receiver,
            // the user is asked for a contact instead.
            if (num != null && !"".equals(num)) {
                boolean isContinue = handleNameMatches(talkShow);
                if (isContinue) {
                    return;
                }
            } else {
                askForContactName();
                return;
            }
            sendMsgWithName(num);
        }
    }

    /**
     * Payload of the SMS_OK reply: the send text as answer and tts, plus the recipient's name,
     * photo, number and content under result.
     */
    private JSONObject buildSendResult() {
        JSONObject result = new JSONObject();

        putStringIfPresent(result, "answer", SpeechPrefs.getText("sms_send_tts"));
        putStringIfPresent(result, "tts", SpeechPrefs.getText("sms_send_tts"));
        JSONObject person = new JSONObject();
        putStringIfPresent(person, "name", contactName);
        putStringIfPresent(person, "pic", photo);
        putStringIfPresent(person, "number", number);
        putStringIfPresent(person, "content", messageContent);
        putJson(result, "result", person);

        return result;
    }

    /**
     * content only selects which prompt text buildContentResult writes (null, empty or other); the
     * content field of the result is filled from messageContent on every call.
     */
    private void showFreeTextInput(String content) {
        BaseOutMode outMode = new BaseOutMode();
        outMode.originType = sourceName;
        outMode.originCode = sessionId;
        outMode.domain = "SESSION_SHOW";
        outMode.type = "INPUT_FREETEXT_SMS";

        JSONObject personResult = buildContentResult(content);

        outMode.data = personResult;

        outputProtocol(outMode.toString(), sourceName, sessionId);
    }

    /**
     * Uses the same result layout as buildContentResult, built after messageContent is set to
     * null, and leaves counter untouched. In the tts copy of sms_clean_content_tts, every "重" is
     * replaced with "从"; answer keeps the original text.
     */
    private void cleanContent() {
        messageContent = null;
        BaseOutMode outMode = new BaseOutMode();
        outMode.originCode = sessionId;
        outMode.originType = sourceName;
        outMode.domain = "SESSION_SHOW";
        outMode.type = "INPUT_FREETEXT_SMS";
        JSONObject data = new JSONObject();
        putStringIfPresent(data, "answer", SpeechPrefs.getText("sms_clean_content_tts"));
        putStringIfPresent(data, "tts", SpeechPrefs.getText("sms_clean_content_tts").replaceAll("重", "从"));
        String numberAttribution = NumberAttribution.getVendorAndAttribution(number);
        JSONObject person = new JSONObject();
        putStringIfPresent(person, "id", contactId);
        putStringIfPresent(person, "name", contactName);
        putStringIfPresent(person, "pic", photo);
        LogUtil.d(TAG, "MSG CONTENT" + messageContent);
        putStringAlways(person, "content", messageContent);
        putStringIfPresent(person, "number", number);
        putStringIfPresent(person, "numberAttribution", numberAttribution);
        putStringIfPresent(person, "onOK", "{\"service\":\"DOMAIN_LOCAL\" , "
                + "\"confirm\":\"ok\" ,\"message\":\"确定\"}");
        putStringIfPresent(person, "onCancel", "{\"service\":\"DOMAIN_LOCAL\" , "
                + "\"confirm\":\"cancel\" , \"message\":\"取消\" }");
        putJson(data, "result", person);
        outMode.data = data;
        LogUtil.d(TAG, outMode.data.toString());
        outputProtocol(outMode.toString(), sourceName, sessionId);
    }

    /**
     * Fixes the recipient by number and moves to the free-text prompt. A non-empty name is taken
     * as given, leaving photo and contactId from earlier turns. Otherwise, a contact found by
     * number supplies name, photo and id; if none is found, all three keep their previous values.
     * buildContentResult(null) raises counter, so repeated calls switch to the no-content prompt.
     */
    private void sendMsgWithNumber(String number, String name) {
        BaseOutMode outmode = new BaseOutMode();
        outmode.domain = "SESSION_SHOW";
        outmode.originType = sourceName;
        outmode.originCode = sessionId;
        promptType = "INPUT_FREETEXT_SMS";
        outmode.type = promptType;
        this.number = number;
        if (name != null && !"".equals(name)) {
            contactName = name;
        } else {
            ContactInfo contact = null;
            if (contactOperator != null) {
                contact = contactOperator.findContactByNumber(this.number);
            } else {
                TalkOutSession.logNullArgument(TAG, "IContactOperate");
            }
            if (contact != null) {
                contactName = contact.getDisplayName();
                photo = String.valueOf(contact.getPhotoId());
                contactId = String.valueOf(contact.getId());
            }
        }

        JSONObject personResult = buildContentResult(null);

        outmode.data = personResult;
        System.out.print("sendMsgWithNumber : ");
        outputProtocol(outmode.toString(), sourceName, sessionId);
    }

    /**
     * Like sendMsgWithNumber, but with the content known. messageContent is replaced, a number
     * lookup may set name and photo but not contactId, and the reply plays the content back
     * instead of asking for it.
     */
    private void sendMsgWithNumberAndContent(SmsMode mode) {
        BaseOutMode outmode = new BaseOutMode();
        outmode.domain = "SESSION_SHOW";
        outmode.originType = sourceName;
        outmode.originCode = sessionId;
        promptType = "INPUT_FREETEXT_SMS";
        outmode.type = promptType;
        this.number = mode.number;
        this.messageContent = mode.content;

        ContactInfo contact = null;
        if (contactOperator != null) {
            contact = contactOperator.findContactByNumber(this.number);
        } else {
            TalkOutSession.logNullArgument(TAG, "IContactOperate");
        }
        if (contact != null) {
            contactName = contact.getDisplayName();
            photo = String.valueOf(contact.getPhotoId());
        }

        outmode.data = buildContentResult(mode.content);

        System.out.print("sendMsgWithNumberAndContent : ");
        outputProtocol(outmode.toString(), sourceName, sessionId);
    }

    /**
     * Maps the number of matches to the next prompt. Several contacts give the MUTIPLE_CONTACTS
     * list, and one contact with several numbers gives the MUTIPLE_NUMBERS list. One contact with
     * one number goes to the free-text prompt, one with no numbers ends with number-not-found, and
     * no contacts ends with contact-not-found.
     */
    private void sendMsgWithName(String name) {
        System.out.print("sendMsgWithName : ");
        BaseOutMode outMode = new BaseOutMode();
        outMode.domain = "SESSION_SHOW";
        outMode.originType = sourceName;
        outMode.originCode = sessionId;

        if (contactOperator != null) {
            contacts = contactOperator.findContactsByName(name);
            // merge contacts sharing a display name into the first one
            for (int i = 0; i < contacts.size(); i++) {
                // j runs from the end down to i+1, so removing the matched entry does not shift
                // entries still to be compared. E.g. [A(111), B(222), A(333)] becomes [A(111,333),
                // B(222)] after i=0.
                for (int j = contacts.size() - 1; j > i; j--) {
                    if (((ContactInfo) contacts.get(i)).getDisplayName()
                            .equals(((ContactInfo) contacts.get(j)).getDisplayName())) {
                        ((ContactInfo) contacts.get(i)).addPhones(((ContactInfo) contacts.get(j)).getPhones());
                        contacts.remove(contacts.get(j));
                    }
                }
            }
        } else {
            TalkOutSession.logNullArgument(TAG, "IContactOperate");
        }
        // If contactOperator was null, contacts still holds whatever an earlier lookup left, and
        // that list decides the outcome here.
        if (contacts != null) {
            if (contacts.size() > 1) {
                promptType = "MUTIPLE_CONTACTS";
                setPendingText(promptType);
                outMode.type = promptType;

                // Content is passed as null, so no pending message text is carried into the list,
                // unlike in handleMessageMode.
                JSONObject multiplePerson = buildContactListResult(contacts, null);

                outMode.data = multiplePerson;
                outputProtocol(outMode.toString(), sourceName, sessionId);
            } else if (contacts.size() == 1) {
                ContactInfo contact = ((ContactInfo) contacts.get(0));
                contactName = contact.getDisplayName();
                contactId = String.valueOf(contact.getId());
                photo = String.valueOf(contact.getPhotoId());
                phoneNumbers = contact.getPhones();

                // When getPhones returns null, none of the branches below runs and no reply is
                // sent.
                if (phoneNumbers != null) {
                    if (phoneNumbers.size() > 1) {
                        promptType = "MUTIPLE_NUMBERS";
                        outMode.type = promptType;
                        setPendingText(promptType);

                        JSONObject multiple = buildNumberListResult(phoneNumbers, contactName, photo, null, contactId);
                        outMode.data = multiple;
                        outputProtocol(outMode.toString(), sourceName, sessionId);
                    } else if (phoneNumbers.size() == 1) {
                        promptType = "INPUT_FREETEXT_SMS";
                        outMode.type = promptType;
                        // The single number becomes the recipient; contactName, contactId and
                        // photo were set just above.
                        number = ((PhoneNumberInfo) phoneNumbers.get(0)).getNumber();

                        outMode.data = buildContentResult(null);
                        outputProtocol(outMode.toString(), sourceName, sessionId);
                    } else if (phoneNumbers.size() == 0) {
                        endWithTalkShow(outMode, 1, name);
                        release();
                    }
                }

            } else if (contacts.size() == 0) {
                endWithTalkShow(outMode, 0, name);
                release();
            }
        } else if (contacts == null) {
            endWithTalkShow(outMode, 0, name);
            release();
        }
    }

    /**
     * Returns true when the search for content found nothing. In that case it has already sent the
     * SESSION_END contact-not-found reply and released. Otherwise it returns false after replacing
     * messageContent with a listing of every match, leaving the other state fields untouched.
     */
    private boolean handleNameMatches(String content) {
        ArrayList matches = null;
        if (contactOperator != null) {
            matches = contactOperator.findContactsByName(content);
        } else {
            TalkOutSession.logNullArgument(TAG, "IContactOperate");
        }
        BaseOutMode outMode = new BaseOutMode();
        outMode.domain = "SESSION_SHOW";
        outMode.originType = sourceName;

        if (matches == null || matches.size() < 1) {
            outMode.domain = "SESSION_END";
            endWithTalkShow(outMode, 0, content);
            release();
            return true;
        } else {
            // Each entry is "姓名:" plus the display name, a newline, then one "号码:" plus number per
            // phone, with newlines between phones; entries are joined by ";". E.g. A with 111 and
            // 222, then B with 333, gives A's three lines, ";", then B's two lines.
            StringBuilder stringBuilder = new StringBuilder();

            for (int i = 0; i < matches.size(); i++) {
                ArrayList phones = ((ContactInfo) matches.get(i)).getPhones();

                StringBuilder stringBuilder2 = new StringBuilder();
                for (int j = 0; j < phones.size(); j++) {
                    stringBuilder2
                            .append("号码:")
                            .append(((PhoneNumberInfo) phones.get(j)).getNumber());
                    if (j != phones.size() - 1) {
                        stringBuilder2.append("\n");
                    }
                }

                stringBuilder.append("姓名:")
                        .append(((ContactInfo) matches.get(i)).getDisplayName())
                        .append("\n")
                        .append(stringBuilder2.toString());
                if (i != matches.size() - 1) {
                    stringBuilder.append(";");
                }
            }

            messageContent = stringBuilder.toString();
            return false;
        }
    }

    /**
     * Name-plus-content path that resolves contacts like sendMsgWithName, but without merging
     * same-name contacts or calling setPendingText, and with the content carried into the list and
     * free-text payloads. photo is not refreshed for a single contact, so the reply shows whatever
     * photo an earlier turn left.
     */
    private void handleMessageMode(SmsMode mode) {
        LogUtil.d(TAG, "message mode" + mode.toString());
        BaseOutMode outmode = new BaseOutMode();
        outmode.domain = "SESSION_SHOW";
        outmode.originType = sourceName;
        outmode.originCode = sessionId;
        messageContent = mode.content;

        if (contactOperator != null) {
            contacts = contactOperator.findContactsByName(mode.name);
        } else {
            TalkOutSession.logNullArgument(TAG, "IContactOperate");
        }
        // Not-found outcomes: a null contact list, no contacts, or a null phone list each end with
        // contact-not-found (type 0), and an empty phone list ends with number-not-found (type 1).
        // Only the no-contacts case also sets domain SESSION_END; the others keep SESSION_SHOW
        // while releasing.
        if (contacts != null) {
            if (contacts.size() > 1) {
                promptType = "MUTIPLE_CONTACTS";
                outmode.type = promptType;

                JSONObject multiplePerson = buildContactListResult(contacts, messageContent);

                outmode.data = multiplePerson;
                outputProtocol(outmode.toString(), sourceName, sessionId);
            } else if (contacts.size() == 1) {
                contactName = ((ContactInfo) contacts.get(0)).getDisplayName();
                phoneNumbers = ((ContactInfo) contacts.get(0)).getPhones();
                contactId = String.valueOf(((ContactInfo) contacts.get(0)).getId());
                if (phoneNumbers != null) {
                    if (phoneNumbers.size() > 1) {
                        promptType = "MUTIPLE_NUMBERS";
                        outmode.type = promptType;

                        JSONObject multiple = buildNumberListResult(phoneNumbers, contactName, photo, messageContent, contactId);
                        outmode.data = multiple;
                        outputProtocol(outmode.toString(), sourceName, sessionId);
                    } else if (phoneNumbers.size() == 1) {
                        promptType = "INPUT_FREETEXT_SMS";
                        outmode.type = promptType;
                        number = ((PhoneNumberInfo) phoneNumbers.get(0)).getNumber();
                        JSONObject outPut = buildContentResult(messageContent);
                        outmode.data = outPut;
                        outputProtocol(outmode.toString(), sourceName, sessionId);
                    } else if (phoneNumbers.size() == 0) {
                        outmode.type = "TALK_SHOW";
                        JSONObject result = buildNotFoundResult(1, mode.name, null);
                        outmode.data = result;
                        outputProtocol(outmode.toString(), sourceName, sessionId);
                        release();
                    }
                } else {
                    outmode.type = "TALK_SHOW";
                    JSONObject result = buildNotFoundResult(0, mode.name, null);
                    outmode.data = result;
                    outputProtocol(outmode.toString(), sourceName, sessionId);
                    release();
                }
            } else if (contacts.size() == 0) {
                outmode.domain = "SESSION_END";
                outmode.type = "TALK_SHOW";
                JSONObject result = buildNotFoundResult(0, mode.name, null);
                outmode.data = result;
                outputProtocol(outmode.toString(), sourceName, sessionId);
                release();
            }
        } else {
            outmode.type = "TALK_SHOW";
            JSONObject result = buildNotFoundResult(0, mode.name, null);
            outmode.data = result;
            outputProtocol(outmode.toString(), sourceName, sessionId);
            release();
        }
    }

    /**
     * Sets promptType to INPUT_CONTACT, so the next speech, search or unknown text is read as a
     * name or a number.
     */
    private void askForContactName() {
        BaseOutMode outMode = new BaseOutMode();
        outMode.domain = "SESSION_SHOW";
        outMode.originType = sourceName;
        outMode.originCode = sessionId;
        promptType = "INPUT_CONTACT";
        outMode.type = promptType;
        JSONObject outPut = new JSONObject();
        putStringIfPresent(outPut, "answer", SpeechPrefs.SMS_ASK_CONTACT_ANSWER);
        putStringIfPresent(outPut, "tts", SpeechPrefs.getText("sms_send_without_name_number_tts"));
        outMode.data = outPut;
        outputProtocol(outMode.toString(), sourceName, sessionId);
    }

    /**
     * Applies a key-type-2 selection to the pending list. Selections are 1-based: in
     * MUTIPLE_CONTACTS, 2 picks contacts.get(1). A value below 1 or above the list size goes to
     * processUnsupportInput, and a valid pick resets talkUnsupportCount.
     */
    private void handleSelection(LocalMode mode) {
        if ("MUTIPLE_CONTACTS".equals(promptType)) {
            BaseOutMode outMode = new BaseOutMode();
            outMode.domain = "SESSION_SHOW";
            outMode.originType = sourceName;
            outMode.originCode = sessionId;

            // Integer.valueOf throws NumberFormatException when getSelection is not a decimal
            // integer string.
            int selection = Integer.valueOf(mode.getSelection());
            if (selection < 1 || selection > contacts.size()) {
                processUnsupportInput();
                return;
            } else {
                talkUnsupportCount = SpeechPrefs.TALK_UNSUPPORT_RETRY_COUNT;
                ContactInfo contact = ((ContactInfo) contacts.get(selection - 1));
                contactName = contact.getDisplayName();
                photo = String.valueOf(contact.getPhotoId());
                phoneNumbers = contact.getPhones();
                contactId = String.valueOf(contact.getId());

                // The chosen contact's phone count decides the next step as in sendMsgWithName,
                // except that zero phones end with number-not-found for contactName.
                if (phoneNumbers.size() > 1) {
                    promptType = "MUTIPLE_NUMBERS";
                    outMode.type = promptType;

                    JSONObject multiple = buildNumberListResult(phoneNumbers, contactName, photo, null, contactId);
                    outMode.data = multiple;
                    outputProtocol(outMode.toString(), sourceName, sessionId);
                } else if (phoneNumbers.size() == 1) {
                    promptType = "INPUT_FREETEXT_SMS";
                    outMode.type = promptType;
                    number = ((PhoneNumberInfo) phoneNumbers.get(0)).getNumber();

                    JSONObject outPut = buildContentResult(null);
                    outMode.data = outPut;
                    outputProtocol(outMode.toString(), sourceName, sessionId);
                } else {
                    outMode.type = "TALK_SHOW";
                    endWithTalkShow(outMode, 1, contactName);
                    release();
                }
            }
        } else if ("MUTIPLE_NUMBERS".equals(promptType)) {
            // Picking a number fixes number and moves to the free-text prompt; contactName, photo
            // and contactId stay as set when the contact was chosen.
            BaseOutMode mOutMode = new BaseOutMode();
            mOutMode.originType = sourceName;
            mOutMode.originCode = sessionId;
            mOutMode.type = promptType;
            int selection = Integer.valueOf(mode.getSelection());
            if (selection < 1 || selection > phoneNumbers.size()) {
                processUnsupportInput();
                return;
            } else {
                talkUnsupportCount = SpeechPrefs.TALK_UNSUPPORT_RETRY_COUNT;
                promptType = "INPUT_FREETEXT_SMS";
                mOutMode.type = promptType;
                number = ((PhoneNumberInfo) phoneNumbers.get(selection - 1)).getNumber();
                JSONObject outPut = buildContentResult(null);
                mOutMode.domain = "SESSION_SHOW";
                mOutMode.data = outPut;
                outputProtocol(mOutMode.toString(), sourceName, sessionId);
            }

        } else if (promptType != null && "INPUT_FREETEXT_SMS".equals(promptType)) {
            String inputContent = mode.getInputContent();
            if (inputContent != null) {
                appendContent(inputContent);
            }
        }
    }

    /**
     * Joins new text onto messageContent with a comma. A null messageContent is replaced by the
     * input, even a null input. A non-empty messageContent with null input stays as it is, and
     * "hi" plus "there" gives "hi,there". When messageContent is the empty string, the input is
     * dropped.
     */
    private void appendContent(String inputContent) {
        if (messageContent == null) {
            messageContent = inputContent;
        } else {
            StringBuilder builder = new StringBuilder();
            if (messageContent != null && !messageContent.equals("")) {
                if (inputContent == null) {
                    builder.append(messageContent);
                } else {
                    builder.append(messageContent).append(",").append(inputContent);
                }
                messageContent = builder.toString();
            }
        }
        System.out.println("Out put message: " + inputContent);
        // The prompt is chosen from inputContent, not from the joined text. Null asks for content
        // through the counter path, "" gives the empty-content prompt, and anything else plays
        // back the full messageContent.
        showFreeTextInput(inputContent);
    }

    /**
     * Builds the data for a free-text prompt; content only selects the answer and tts. Null raises
     * counter and asks for content addressed to contactName, or to number when there is no name.
     * Once counter exceeds 1, it uses sms_not_content_tts instead; with neither name nor number at
     * that point, no answer or tts is set. "" gives the empty-content prompt, and any other value
     * plays back messageContent rather than the argument.
     */
    private JSONObject buildContentResult(String content) {
        JSONObject data = new JSONObject();
        if (content == null) {
            // Within this class, counter is reset to 0 only in judgeCurrentType, on a confirm key
            // while a list is pending.
            counter++;
            if (counter > 1) {
                putStringIfPresent(data, "answer", SpeechPrefs.getText("sms_not_content_tts"));
                putStringIfPresent(data, "tts", SpeechPrefs.getText("sms_not_content_tts"));
            } else if (contactName != null && contactName.length() > 0) {
                String text = DataTool.formatString(SpeechPrefs.getText("sms_input_content_tts"), contactName);
                putStringIfPresent(data, "answer", text);
                putStringIfPresent(data, "tts", text);
            } else if (number != null && number.length() > 0) {
                String text = DataTool.formatString(SpeechPrefs.getText("sms_input_content_tts"), number);
                putStringIfPresent(data, "answer", text);
                putStringIfPresent(data, "tts", text);
            }
        } else if (content.equals("")) {
            putStringIfPresent(data, "answer", SpeechPrefs.getText("sms_send_content_empty_tts"));
            putStringIfPresent(data, "tts", SpeechPrefs.getText("sms_send_content_empty_tts"));
        } else {
            putStringIfPresent(data, "answer", SpeechPrefs.SMS_PLAY_CONTENT_ANSWER);
            String newAnswer = DataTool.formatString(SpeechPrefs.getText("sms_play_content_tts"),
                    messageContent);
            putStringIfPresent(data, "tts", newAnswer);
        }

        String numberAttribution = NumberAttribution.getVendorAndAttribution(number);

        // The result object is built from session state on every call. onOK and onCancel are JSON
        // strings describing a DOMAIN_LOCAL mode with confirm ok or cancel, the words that key
        // type 0 handles in putMode.
        JSONObject person = new JSONObject();
        putStringIfPresent(person, "id", contactId);
        putStringIfPresent(person, "name", contactName);
        putStringIfPresent(person, "pic", photo);
        LogUtil.d(TAG, "MSG CONTENT" + messageContent);
        // content goes through putStringAlways, unlike the other person fields, which use
        // putStringIfPresent.
        putStringAlways(person, "content", messageContent);
        putStringIfPresent(person, "number", number);
        putStringIfPresent(person, "numberAttribution", numberAttribution);
        putStringIfPresent(person, "onOK", "{\"service\":\"DOMAIN_LOCAL\" , "
                + "\"confirm\":\"ok\" ,\"message\":\"确定\"}");
        putStringIfPresent(person, "onCancel", "{\"service\":\"DOMAIN_LOCAL\" , "
                + "\"confirm\":\"cancel\" , \"message\":\"取消\" }");
        putJson(data, "result", person);

        return data;
    }

    /**
     * Creates one JSON entry per contact with id, name, photo, its numbers joined by commas (111
     * and 222 give "111,222"), and an onSelected string from SpeechPrefs.getOnSelected for its
     * 0-based index. tts is contact_multi_contact_tts formatted with the list size, and content is
     * included under result next to the person array.
     */
    protected JSONObject buildContactListResult(ArrayList personInfos, String content) {
        JSONArray mPersonList = new JSONArray();

        for (int i = 0; i < personInfos.size(); i++) {
            ContactInfo info = (ContactInfo) personInfos.get(i);
            String name = info.getDisplayName();
            String pic = String.valueOf(info.getPhotoId());
            String id = String.valueOf(info.getId());
            ArrayList numbers = info.getPhones();
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < numbers.size(); j++) {
                sb.append(((PhoneNumberInfo) numbers.get(j)).getNumber());
                if (j + 1 != numbers.size()) {
                    sb.append(",");
                }
            }
            String number = sb.toString();

            JSONObject person = new JSONObject();
            putStringIfPresent(person, "id", id);
            putStringIfPresent(person, "name", name);
            putStringIfPresent(person, "pic", pic);
            putStringIfPresent(person, "number", number);
            putStringIfPresent(person, "onSelected", SpeechPrefs.getOnSelected(i));
            addToArray(mPersonList, person);
        }

        JSONObject data = new JSONObject();

        putStringIfPresent(data, "answer", SpeechPrefs.MULTI_CONTACT_ANSWER);
        String newAnswer = DataTool.formatString(SpeechPrefs.getText("contact_multi_contact_tts"),
                personInfos.size());
        putStringIfPresent(data, "tts", newAnswer);

        JSONObject result = new JSONObject();
        putJson(result, "person", mPersonList);
        putStringIfPresent(result, "content", content);
        putStringIfPresent(result, "onCancel",
                "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }");
        putJson(data, "result", result);

        return data;
    }

    /**
     * Same shape for one contact's numbers: each entry holds a number, its attribution and
     * onSelected for its 0-based index. tts is contact_multi_number_tts formatted with the name
     * and the number count.
     */
    private JSONObject buildNumberListResult(ArrayList numbers, String name, String pic,
            String content, String id) {
        JSONArray numberArray = new JSONArray();

        for (int i = 0; i < numbers.size(); i++) {
            String num = ((PhoneNumberInfo) numbers.get(i)).getNumber();

            JSONObject number = new JSONObject();
            putStringIfPresent(number, "number", num);
            String numberAttribution = NumberAttribution.getVendorAndAttribution(num);
            putStringIfPresent(number, "numberAttribution", numberAttribution);
            putStringIfPresent(number, "onSelected", SpeechPrefs.getOnSelected(i));
            addToArray(numberArray, number);
        }

        JSONObject multiplePhones = new JSONObject();
        putStringIfPresent(multiplePhones, "answer", SpeechPrefs.MULTI_NUMBER_ANSWER);
        String newAnswer = DataTool.formatString(SpeechPrefs.getText("contact_multi_number_tts"),
                name, numbers.size());
        putStringIfPresent(multiplePhones, "tts", newAnswer);
        JSONObject result = new JSONObject();
        putStringIfPresent(result, "id", id);
        putStringIfPresent(result, "name", name);
        putStringIfPresent(result, "pic", pic);
        putJson(result, "numbers", numberArray);
        putStringIfPresent(result, "content", content);
        putStringIfPresent(result, "onCancel",
                "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }");
        putJson(multiplePhones, "result", result);
        return multiplePhones;
    }

    /**
     * Turns outMode into a SESSION_END TALK_SHOW carrying buildNotFoundResult(type, content) and
     * sends it. It does not release; its callers in this class call release right after. Type 0
     * means contact not found and type 1 number not found.
     */
    private void endWithTalkShow(BaseOutMode outMode, int type, String content) {
        outMode.type = "TALK_SHOW";
        outMode.data = buildNotFoundResult(type, content, null);
        outMode.domain = "SESSION_END";
        outMode.originType = sourceName;
        outMode.originCode = sessionId;
        outputProtocol(outMode.toString(), sourceName, sessionId);
    }

    /**
     * Asks for message content while a contact list is pending, using
     * CONTACTS_INPUT_CONTENT_ANSWER, and leaves promptType unchanged.
     */
    private void askMessageContentForContacts() {
        BaseOutMode outMode = new BaseOutMode();
        outMode.domain = "SESSION_SHOW";
        outMode.type = "INPUT_MSG_CONTENT";
        outMode.originType = sourceName;
        outMode.originCode = sessionId;
        JSONObject data = new JSONObject();
        putStringIfPresent(data, "answer", SpeechPrefs.CONTACTS_INPUT_CONTENT_ANSWER);
        outMode.data = data;
        outputProtocol(outMode.toString(), sourceName, sessionId);
    }

    /**
     * Number-list counterpart of askMessageContentForContacts, using NUMBERS_INPUT_CONTENT_ANSWER;
     * promptType is also left unchanged.
     */
    private void askMessageContentForNumbers() {
        BaseOutMode outMode = new BaseOutMode();
        outMode.domain = "SESSION_SHOW";
        outMode.type = "INPUT_MSG_CONTENT";
        outMode.originType = sourceName;
        outMode.originCode = sessionId;
        JSONObject data = new JSONObject();
        putStringIfPresent(data, "answer", SpeechPrefs.NUMBERS_INPUT_CONTENT_ANSWER);
        outMode.data = data;
        outputProtocol(outMode.toString(), sourceName, sessionId);
    }

    /**
     * Closing reply for a read request; putMode releases the session right after it.
     */
    private void endSmsRead() {
        BaseOutMode outMode = new BaseOutMode();
        outMode.domain = "SESSION_END";
        outMode.type = "SMS_READ";
        outMode.originType = sourceName;
        outMode.originCode = sessionId;
        JSONObject data = new JSONObject();
        putStringIfPresent(data, "answer", SpeechPrefs.SMS_READ_ANSWER);
        outMode.data = data;
        outputProtocol(outMode.toString(), sourceName, sessionId);
    }

    /**
     * Exact, case-sensitive match of inMode.service against SUPPORTED_DOMAINS.
     */
    @Override
    public boolean canHandle(Mode inMode) {
        LogUtil.d(TAG, "isSupported: inMode " + inMode);
        for (String domain : SUPPORTED_DOMAINS) {
            if (inMode.service.equals(domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for an empty string. Character.isDigit also accepts non-ASCII Unicode digits,
     * such as full-width ones.
     */
    private boolean isAllDigits(String target) {
        for (int i = 0; i < target.length(); i++) {
            if (!Character.isDigit(target.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports sourceName, which putMode sets to the SMS service before each dispatch.
     */
    @Override
    public String getType() {
        return sourceName;
    }

    /**
     * Needed before any contact lookup; without it, each lookup is skipped after a log line.
     */
    public void setContactOperator(ContactQuery operator) {
        this.contactOperator = operator;
    }

    /**
     * Screens DOMAIN_LOCAL keys, where true means stop. In INPUT_FREETEXT_SMS, only key types 0
     * and 1 pass. In MUTIPLE_NUMBERS or MUTIPLE_CONTACTS, key type 0 is handled here in full and
     * always stops, while other key types pass. In INPUT_CONTACT, only 0 and 1 pass; any other
     * promptType lets every key through.
     */
    private boolean judgeCurrentType(LocalMode mode) {
        int selection = mode.getKeyType();
        if ("INPUT_FREETEXT_SMS".equals(promptType)) {
            if (selection != 1 && selection != 0) {
                return true;
            } else if (selection == 0) {
                return false;
            }
        }

        if ("MUTIPLE_NUMBERS".equals(promptType)
                || "MUTIPLE_CONTACTS".equals(promptType)) {
            // A confirm key while a list is pending resets counter. cancel ends the session with
            // CANCEL_ANSWER, and any other word uses up one try. E.g. with talkUnsupportCount at
            // 3, it drops to 2 and the list prompt is repeated; reaching 0 sends the final
            // unsupported reply and releases.
            if (selection == 0) {
                counter = 0;
                BaseOutMode outMode = new BaseOutMode();
                outMode.domain = "SESSION_END";
                outMode.originCode = sessionId;
                outMode.originType = sourceName;
                if (mode.getConfirm().equals("cancel")) {
                    outMode.type = "TALK_SHOW";
                    JSONObject returnResult = new JSONObject();
                    putStringIfPresent(returnResult, "answer", SpeechPrefs.CANCEL_ANSWER);
                    outMode.data = returnResult;
                    outputProtocol(outMode.toString(), sourceName, sessionId);
                    release();
                    // After release the true result stops putMode from handling the key any
                    // further.
                    return true;
                } else {
                    LogUtil.d(TAG, "judgeCurrentType SHOW_TYPE_SOME_NUMBERS or SHOW_TYPE_SOME_PERSON talkUnsupportCount: " + talkUnsupportCount);
                    --talkUnsupportCount;
                    if (talkUnsupportCount > 0) {
                        BaseOutMode tunsdateProtocol = buildUnsupportProtocol(promptType, "可以再说一遍吗");
                        outputProtocol(tunsdateProtocol.toString(), sourceName, sessionId);
                        return true;
                    } else {
                        BaseOutMode protocol = buildUnsupportProtocol(SpeechPrefs.UNSUPPORT_END_TYPE, "抱歉，还是没听明白");
                        outputProtocol(protocol.toString(), sourceName, sessionId);
                        release();
                        return true;
                    }
                }
            } else if (selection != 2 || selection == -1) {
                return false;
            }
        }

        if ("INPUT_CONTACT".equals(promptType)) {
            if (selection == 1
                    || selection == 0) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Canned SESSION_SHOW TALK_SHOW reply used by putMode once finished is set. originType is
     * fixed to the SMS service instead of read from sourceName, and MUTIPLE_CONTACTS gets its own
     * answer text.
     */
    private BaseOutMode buildTalkShow() {
        BaseOutMode outMode = new BaseOutMode();
        outMode.domain = "SESSION_SHOW";
        outMode.type = "TALK_SHOW";
        outMode.originType = "cn.gardario.sms";
        outMode.originCode = sessionId;
        JSONObject outPut = new JSONObject();
        String answer = SpeechPrefs.DEFAULT_TALK_ANSWER;
        if ("MUTIPLE_CONTACTS".equals(promptType)) {
            answer = SpeechPrefs.MULTI_CONTACT_TALK_ANSWER;
        }
        putStringIfPresent(outPut, "answer", answer);
        outMode.data = outPut;
        return outMode;
    }

    /**
     * Type 0 formats contact_not_found_tts with the name and records both CONTACT_NOT_FOUND_CODE
     * and the name. Type 1 formats contact_not_found_name_tts and records only
     * NUMBER_NOT_FOUND_CODE. Any other type leaves answer and tts as empty strings and errorKey
     * null.
     */
    private JSONObject buildNotFoundResult(int type, String name, String callAttr) {
        String newAnswer = "";
        String newTts = "";
        String errorKey = null;
        String errorValue = null;
        switch (type) {
            case 0:
                newAnswer = DataTool.formatString(SpeechPrefs.getText("contact_not_found_tts"), name);
                newTts = newAnswer;
                errorKey = SpeechPrefs.CONTACT_NOT_FOUND_CODE;
                errorValue = name;
                break;
            case 1:
                newAnswer = DataTool.formatString(SpeechPrefs.getText("contact_not_found_name_tts"), name);
                newTts = newAnswer;
                errorKey = SpeechPrefs.NUMBER_NOT_FOUND_CODE;
                break;
            default:
                break;
        }

        JSONObject result = new JSONObject();
        putStringIfPresent(result, "answer", newAnswer);
        putStringIfPresent(result, "tts", newTts);
        putStringIfPresent(result, SpeechPrefs.ERROR_CODE_KEY, errorKey);
        // errorValue is set only in the contact-not-found case, so only that reply carries the
        // name under ERROR_NAME_KEY.
        if (errorValue != null) {
            putStringIfPresent(result, SpeechPrefs.ERROR_NAME_KEY, errorValue);
        }
        return result;
    }


}
