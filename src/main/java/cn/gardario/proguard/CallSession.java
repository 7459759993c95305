/*
 * Runs a voice-call dialog: it turns a spoken name or digits into a contact and a number, and it
 * emits SESSION_SHOW prompts and SESSION_END results through outputProtocol. State lives in fields
 * and carries across putMode calls. promptType records which answer is pending (INPUT_CONTACT,
 * MUTIPLE_CONTACTS, MUTIPLE_NUMBERS, CONFIRM_CALL), while contacts, phoneNumbers, contactName,
 * contactId, photoId and phoneNumber hold the current candidate. searchContacts and confirmCall
 * set up that state and send the first prompt. Later DOMAIN_LOCAL selects index into the stored
 * lists, and an ok or cancel confirm ends the session. The build* helpers only assemble JSON
 * payloads, and these embed DOMAIN_LOCAL callback strings that come back as those selects and
 * confirms.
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

public class CallSession extends BaseSession {
    private static final String LOG_TAG = "CallSession";
    /**
     * Candidates from the last name search after same-name entries are merged; a select of n picks
     * element n-1.
     */
    private ArrayList contacts;
    /**
     * Card template whose placeholders {0} to {3} take name, pic, number and answer, with fixed
     * onOK and onCancel callback strings.
     */
    public String cardTemplate = "{\"name\":\"{0}\" , \"pic\":\"{1}\" , \"number\":\"{2}\" , \"answer\":\"{3}\" , \"onOK\":\"{\\\"service\\\":\\\"DOMAIN_LOCAL\\\" , \\\"confirm\\\":\\\"ok\\\" ,\\\"message\\\":\\\"\u786e\u5b9a\\\"}\" ,\"onCancel\":\"{\\\"service\\\":\\\"DOMAIN_LOCAL\\\" , \\\"confirm\\\":\\\"cancel\\\" , \\\"message\\\":\\\"\u53d6\u6d88\\\" }\"}}";
    /**
     * String form of the chosen contact's id; set to null when a typed number matches no contact.
     */
    private String contactId;
    private ContactQuery contactOperate;
    /**
     * Name used in answers; it first holds the searched text, then the matched display name, and
     * is reset to "" for an unknown number.
     */
    private String contactName = "";
    private String photoId;
    /**
     * Number reported in the CALL_OK result; set by confirmCall or by a single-number or
     * chosen-number step.
     */
    private String phoneNumber = "";
    /**
     * Phones of the chosen contact; MUTIPLE_NUMBERS selects index into this list.
     */
    private ArrayList phoneNumbers;
    /**
     * Domains canHandle accepts; putMode has a dispatch branch for each of them.
     */
    private static final String[] LOCAL_DOMAINS = {"cn.gardario.call", "cn.gardario.contact", "DOMAIN_LOCAL", "UNKNOWN", "MAYBE_SEARCH"};

    /**
     * Gates the mode on the finished flag and canHandle, pins sourceName, then dispatches by
     * domain; the last two branches handle only key input.
     */
    @Override
    public void putMode(Mode mode) {
        LocalMode local_mode;
        BaseOutMode output;
        int action;
        String text;
        JSONObject data_json = null;
        super.putMode(mode);
        // While finished, a recognizer mode is dropped, any non-key foreign mode repeats the
        // pending list prompt, and a "back" key releases. Any other key falls through to the
        // dispatch below.
        if (this.finished) {
            if (!canHandle(mode)) {
                if ("DOMAIN_RECOGNIZER".equals(mode.domain)) {
                    return;
                }
                if (!"DOMAIN_KEY".equals(mode.domain)) {
                    outputProtocol(buildTalkResult().toString(), this.sourceName, this.requestId);
                    return;
                }
                ActionCommand action2 = (ActionCommand) mode;
                if ("back".equals(action2.getAction())) {
                    release();
                    return;
                }
            } else if (!"cn.gardario.call".equals(mode.domain) 
            		&& !"DOMAIN_LOCAL".equals(mode.domain)
                    && ("MUTIPLE_CONTACTS".equals(this.promptType) 
                    		|| "MUTIPLE_NUMBERS".equals(this.promptType))) {
                outputProtocol(buildTalkResult().toString(), this.sourceName, this.requestId);
                return;
            }
        } else if (!canHandle(mode) || this.sourceName.equals(mode.domain)) {
            processUnsupportInput();
            return;
        }
        // Every reply from here on carries the call domain as origin, whichever domain delivered
        // the mode.
        this.sourceName = "cn.gardario.call";
        if ("cn.gardario.call".equals(mode.domain)) {
            CallRequest callRequest = (CallRequest) mode;
            this.requestId = callRequest.requestId;
            // A number takes priority, so a request carrying both a number and a name goes to
            // number confirmation.
            if (callRequest.number != null && !callRequest.number.equals("")) {
                confirmCall(callRequest.number);
            } else if (callRequest.contactName != null && !callRequest.contactName.equals("")) {
                searchContacts(callRequest.contactName,callRequest.extra);
            } else if ((callRequest.number == null || callRequest.number.equals("")) && (callRequest.contactName == null || callRequest.contactName.equals(""))) {
                // Neither a number nor a name was given, so the user is asked for a contact and
                // INPUT_CONTACT becomes the pending answer.
                BaseOutMode outMode = new BaseOutMode();
                outMode.domain = "SESSION_SHOW";
                this.promptType = "INPUT_CONTACT";
                outMode.type = this.promptType;
                outMode.originType = this.sourceName;
                outMode.originCode = this.requestId;
                JSONObject data_json2 = new JSONObject();
                putStringIfPresent(data_json2, "answer", SpeechPrefs.inputContactAnswer);
                putStringIfPresent(data_json2, "tts", SpeechPrefs.getString("call_input_contact_tts"));
                outMode.data = data_json2;
                outputProtocol(outMode.toString(), this.sourceName, this.requestId);
            }
        } else if ("cn.gardario.contact".equals(mode.domain)) {
            // A contact-domain mode searches by name with an empty preference string.
            searchContacts(((ContactMode) mode).name, "");
        } else if ("DOMAIN_LOCAL".equals(mode.domain)) {
            local_mode = (LocalMode) mode;
            action = local_mode.getAction();
            
            // judgeCurrentType may answer the mode itself (a confirm during a list or input
            // prompt, or a non-text action during INPUT_CONTACT); then nothing more is done here.
            boolean filterResult2 = judgeCurrentType(local_mode);
            if (filterResult2) {
            	LogUtil.w(LOG_TAG, "judgeCurrentType: " + filterResult2 + ", return!");
                return;
            }

            // Action 0 is an ok or cancel confirm, 1 is free text, and 2 is a numbered select from
            // a list.
            switch (action) {
                case 0:
                	output = new BaseOutMode();
                    output.domain = "SESSION_END";
                    output.originCode = this.requestId;
                    output.originType = this.sourceName;
                    // "ok" reports the stored contact and number as CALL_OK and ends the session;
                    // "cancel" sends the cancel message and ends it.
                    if (local_mode.getConfirm().equals("ok")) {
                        output.type = "CALL_OK";
                        output.data = buildCallResult();
                        outputProtocol(output.toString(), this.sourceName, this.requestId);
                        release();
                    } else if (local_mode.getConfirm().equals("cancel")) {
                        output.type = "TALK_SHOW";
                        data_json = new JSONObject();
                        putStringIfPresent(data_json, "answer", SpeechPrefs.getString("cancel_operation_tts"));
                        putStringIfPresent(data_json, "tts", SpeechPrefs.getString("cancel_operation_tts"));
                        output.data = data_json;
                        outputProtocol(output.toString(), this.sourceName, this.requestId);
                        release();
                    } else {
                        // Any other confirm value resets the unsupported counter and repeats the
                        // list prompt, returning without release so the session stays open.
                        if ("MUTIPLE_CONTACTS".equals(this.promptType)) {
                        	talkUnsupportCount = SpeechPrefs.unsupportRetryCount;
                        	sendContactsPrompt();
                        } else if ("MUTIPLE_NUMBERS".equals(this.promptType)) {
                        	talkUnsupportCount = SpeechPrefs.unsupportRetryCount;
                        	sendNumbersPrompt();
                        } else {
                        	processUnsupportInput();
                        }
                        return;
                    }
                    break;

                case 1:
                    String text2 = local_mode.getFreeText();
                    // delChar cleans the text before the digit test. An all-digit result is dialed
                    // via confirmCall, and anything else is searched as a name.
                    text = DataTool.delChar(text2);
                    LogUtil.d(LOG_TAG, "getFreetext is" + text+ " "+text2);
                    if (isAllDigits(text)) {
                        confirmCall(text);
                    } else {
                        searchContacts(text,null);
                    }
                    break;
                case 2:
                	
                	LogUtil.e(LOG_TAG, "mCurrentType : "+ this.promptType);
                	
                    if ("MUTIPLE_CONTACTS".equals(this.promptType)) {
                        output = new BaseOutMode();
                        output.domain = "SESSION_SHOW";
                        output.originType = this.sourceName;
                        output.originCode = this.requestId;
                        // The select is 1-based; "2" picks contacts.get(1). A non-numeric select
                        // makes Integer.valueOf throw NumberFormatException.
                        int select = Integer.valueOf(local_mode.getSelect()).intValue();
                        LogUtil.d(LOG_TAG, "selected number is: " + select + "");

                        // Out-of-range values such as 0 or size+1 fall through to
                        // processUnsupportInput below.
                        if (select >= 1 && select <= this.contacts.size()) {
                        	// A valid choice restores the unsupported-input retry budget.
                        	talkUnsupportCount = SpeechPrefs.unsupportRetryCount;
                        	
                            ContactInfo contact_selected = (ContactInfo) this.contacts.get(select - 1);
                            this.contactName = contact_selected.getDisplayName();
                            this.photoId = String.valueOf(contact_selected.getPhotoId());
                            this.phoneNumbers = contact_selected.getPhones();
                            this.contactId = String.valueOf(contact_selected.getId());

                            // More than one phone asks which number to use, and exactly one goes
                            // straight to the call confirmation.
                            if (this.phoneNumbers != null) {
                                LogUtil.e(LOG_TAG, "--mNumberList.size--->" + this.phoneNumbers.size());
                                if (this.phoneNumbers.size() > 1) {
                                    this.promptType = "MUTIPLE_NUMBERS";
                                    output.type = this.promptType;
                                    data_json = buildNumberChoices(this.phoneNumbers, this.contactName, this.photoId, this.contactId);
                                } else if (this.phoneNumbers.size() == 1) {
                                    this.promptType = "CONFIRM_CALL";
                                    output.type = this.promptType;
                                    this.phoneNumber = ((PhoneNumberInfo) this.phoneNumbers.get(0)).getNumber();
                                    data_json = buildConfirmCall(this.contactId, this.contactName, this.photoId, this.phoneNumber);
                                } else {
                                    // With an empty phone list the no-number answer is sent by
                                    // the code after the if-chain.
                                    output.type = "TALK_SHOW";
                                    data_json = buildTalkShow();
                                }
                                output.data = data_json;
                                outputProtocol(output.toString(), this.sourceName, this.requestId);
                                break;
                            }
                            // A null phone list sends the no-number answer and ends the session.
                            output.type = "TALK_SHOW";
                            output.data = buildTalkShow();
                            outputProtocol(output.toString(), this.sourceName, this.requestId);
                            release();
                            break;
                        }
                        processUnsupportInput();
                        return;
                    }
                    if ("MUTIPLE_NUMBERS".equals(this.promptType)) {
                        output = new BaseOutMode();
                        output.type = this.promptType;
                        // Select n picks phoneNumbers.get(n-1); a valid pick moves the dialog to
                        // CONFIRM_CALL with that number.
                        int select = Integer.valueOf(local_mode.getSelect()).intValue();
                        if (select >= 1 && select <= this.phoneNumbers.size()) {
                    		talkUnsupportCount = SpeechPrefs.unsupportRetryCount;
                    		
                            this.promptType = "CONFIRM_CALL";
                            output.type = this.promptType;
                            this.phoneNumber = ((PhoneNumberInfo) this.phoneNumbers.get(select - 1)).getNumber();
                            data_json = buildConfirmCall(this.contactId, this.contactName, this.photoId, this.phoneNumber);
                            
                            output.domain = "SESSION_SHOW";
                            output.data = data_json;
                            output.originType = this.sourceName;
                            output.originCode = this.requestId;
                            outputProtocol(output.toString(), this.sourceName, this.requestId);
                            break;
                        }
                        processUnsupportInput();
                        return;
                    }
                    // A list select while only a call confirmation is pending is unsupported
                    // input.
                    if ("CONFIRM_CALL".equals(this.promptType)) {
                        processUnsupportInput();
                        return;
                    }
                    break;
                    
                default:
                    break;
            }
        } else if ("UNKNOWN".equals(mode.domain) || "MAYBE_SEARCH".equals(mode.domain)) {
            String str;
            if ("UNKNOWN".equals(mode.domain)) {
                str = ((TalkRequest) mode).getText();
            } else {
                str = ((SearchMode) mode).getText();
            }
            if ("INPUT_CONTACT".equals(this.promptType)) {
                str = DataTool.delChar(str);
                if (isAllDigits(str)) {
                    confirmCall(str);
                } else {
                    searchContacts(str,null);
                }
            } else {
                output = new BaseOutMode();
                output.domain = "SESSION_END";
                output.originType = this.sourceName;
                output.originCode = this.requestId;
                output.type = "TALK_SHOW";
                data_json = new JSONObject();
                putStringIfPresent(data_json, "answer", SpeechPrefs.unsupportedAnswer);
                output.data = data_json;
                outputProtocol(output.toString(), this.sourceName, this.requestId);
                release();
            }
        } else if (this.promptType.equals("INPUT_CONTACT")) {
        	talkUnsupportCount --;
        	
        	if (talkUnsupportCount == 2) {
                BaseOutMode outMode = new BaseOutMode();
                outMode.domain = "SESSION_SHOW";
                this.promptType = "INPUT_CONTACT";
                outMode.originCode = this.requestId;
                outMode.originType = this.sourceName;
                outMode.type = this.promptType;
                JSONObject data_json2 = new JSONObject();
                putStringIfPresent(data_json2, "answer", SpeechPrefs.inputContactAnswer);
                putStringIfPresent(data_json2, "tts", SpeechPrefs.getString("call_input_contact_tts"));
                outMode.data = data_json2;
                outputProtocol(outMode.toString(), this.sourceName, this.requestId);
			} else if (talkUnsupportCount == 1) {
                BaseOutMode outMode = new BaseOutMode();
                outMode.domain = "SESSION_SHOW";
                this.promptType = "INPUT_CONTACT";
                outMode.originCode = this.requestId;
                outMode.originType = this.sourceName;
                outMode.type = this.promptType;
                JSONObject data_json2 = new JSONObject();
                putStringIfPresent(data_json2, "answer", SpeechPrefs.inputContactAnswer);
                putStringIfPresent(data_json2, "tts", SpeechPrefs.getString("call_input_contact_name_tts"));
                outMode.data = data_json2;
                outputProtocol(outMode.toString(), this.sourceName, this.requestId);
			}else{
				processUnsupportInput();
			}
        	
        	
        }else if (this.promptType.equals("MUTIPLE_CONTACTS") 
        		|| this.promptType.equals("MUTIPLE_NUMBERS")) {
            processUnsupportInput();
        }
        
    }

    /**
     * Repeats the multi-contact answer as a TALK_SHOW inside SESSION_SHOW, so the session stays
     * open for another select.
     */
    private void sendContactsPrompt(){
    	
        BaseOutMode outMode = new BaseOutMode();
        outMode.domain = "SESSION_SHOW";
        outMode.type = "TALK_SHOW";
        outMode.originType = "cn.gardario.call";
        outMode.originCode = this.requestId;
        JSONObject data_json = new JSONObject();
        putStringIfPresent(data_json, "answer", SpeechPrefs.multiContactAnswer);
        outMode.data = data_json;
        outputProtocol(outMode.toString(), this.sourceName, this.requestId);
    	
    }
    
    /**
     * Same as sendContactsPrompt but with the multi-number answer.
     */
    private void sendNumbersPrompt(){
    	
        BaseOutMode outMode = new BaseOutMode();
        outMode.domain = "SESSION_SHOW";
        outMode.type = "TALK_SHOW";
        outMode.originType = "cn.gardario.call";
        outMode.originCode = this.requestId;
        JSONObject data_json = new JSONObject();
        putStringIfPresent(data_json, "answer", SpeechPrefs.multiNumberAnswer);
        outMode.data = data_json;
        outputProtocol(outMode.toString(), this.sourceName, this.requestId);
    	
    }
    

    /**
     * Looks up who owns the number. A match yields a confirm card with name, id and photo, and no
     * match yields a number-only card; both set CONFIRM_CALL so a later ok or cancel arrives as
     * action 0.
     */
    private void confirmCall(String number) {
        BaseOutMode outMode = new BaseOutMode();
        outMode.domain = "SESSION_SHOW";
        JSONObject data_json = null;
        this.phoneNumber = number;
        ContactInfo contact = null;
        if (this.contactOperate != null) {
            contact = this.contactOperate.findContactByNumber(this.phoneNumber);
        } else {
            TalkOutSession.logNullArgument(LOG_TAG, "IContactOperate");
        }
        if (contact != null) {
            this.contactId = String.valueOf(contact.getId());
            this.contactName = contact.getDisplayName();
            this.photoId = String.valueOf(contact.getPhotoId());
            this.promptType = "CONFIRM_CALL";
            outMode.type = this.promptType;
            LogUtil.d(LOG_TAG, this.contactName + " " + this.promptType + " " + this.phoneNumber);
            data_json = buildConfirmCall(this.contactId, this.contactName, this.photoId, this.phoneNumber);
        } else {
            // Clearing the contact fields keeps data from an earlier search out of the later
            // CALL_OK result.
            this.contactId = null;
            this.contactName = "";
            this.photoId = null;
            this.promptType = "CONFIRM_CALL";
            outMode.type = this.promptType;
            data_json = buildNumberConfirm(this.phoneNumber);
        }
        outMode.data = data_json;
        outMode.originType = this.sourceName;
        outputProtocol(outMode.toString(), this.sourceName, this.requestId);
    }

    /**
     * Finds contacts by name and branches on the merged count: several show a choice list, one is
     * handled like a selected contact, and zero or null gives the not-found answer and ends the
     * session.
     */
    private void searchContacts(String name, String namePreference) {
        // Set first so the not-found and no-number answers can name the searched text before a
        // match replaces it.
        this.contactName = name;
        if (this.contactOperate != null) {
            this.contacts = this.contactOperate.findContactsByName(name);
            // merge contacts sharing a display name into one entry
            for (int i = 0; i < this.contacts.size(); i++) {
                // j runs down from the end so removing element j does not shift indexes still to
                // visit; each later duplicate's phones are added to entry i. For example, [A, B,
                // A'] becomes [A with A' phones, B].
                for (int j = this.contacts.size() - 1; j > i; j--) {
                    if (((ContactInfo) this.contacts.get(i)).getDisplayName().equals(((ContactInfo) this.contacts.get(j)).getDisplayName())) {
                        ((ContactInfo) this.contacts.get(i)).addPhones(((ContactInfo) this.contacts.get(j)).getPhones());
                        this.contacts.remove(this.contacts.get(j));
                    }
                }
            }
        } else {
            TalkOutSession.logNullArgument(LOG_TAG, "IContactOperate");
        }
        // A null list counts as no match; without contactOperate the list keeps its earlier value.
        if (this.contacts != null) {
            if (this.contacts.size() > 1) {
                this.promptType = "MUTIPLE_CONTACTS";
                setPendingText(this.promptType);
                BaseOutMode outMode = new BaseOutMode();
                outMode.domain = "SESSION_SHOW";
                outMode.type = this.promptType;
                outMode.data = buildContactChoices(this.contacts);
                outMode.originType = this.sourceName;
                outMode.originCode = this.requestId;
                outputProtocol(outMode.toString(), this.sourceName, this.requestId);
            } else if (this.contacts.size() == 1) {
                BaseOutMode outMode = new BaseOutMode();
                outMode.domain = "SESSION_SHOW";
                JSONObject data_json = null;
                ContactInfo contact = (ContactInfo) this.contacts.get(0);
                this.contactName = contact.getDisplayName();
                this.contactId = String.valueOf(contact.getId());
                this.photoId = String.valueOf(contact.getPhotoId());
                this.phoneNumbers = contact.getPhones();
                // A null or empty phone list sends the no-number answer, and the session is
                // released below.
                if (this.phoneNumbers != null) {
                    if (this.phoneNumbers.size() > 1) {
                        this.promptType = "MUTIPLE_NUMBERS";
                        setPendingText(this.promptType);
                        outMode.type = this.promptType;
                        data_json = buildNumberChoices(this.phoneNumbers, this.contactName, this.photoId, this.contactId);
                    } else if (this.phoneNumbers.size() == 1) {
                        this.promptType = "CONFIRM_CALL";
                        outMode.type = this.promptType;
                        this.phoneNumber = ((PhoneNumberInfo) this.phoneNumbers.get(0)).getNumber();
                        data_json = buildConfirmCall(this.contactId, this.contactName, this.photoId, this.phoneNumber);
                    } else if (this.phoneNumbers.size() == 0) {
                        outMode.type = "TALK_SHOW";
                        data_json = buildTalkShow();
                    }
                } else {
                    outMode.type = "TALK_SHOW";
                    data_json = buildTalkShow();
                }
                outMode.originType = this.sourceName;
                outMode.originCode = this.requestId;
                outMode.data = data_json;
                outputProtocol(outMode.toString(), this.sourceName, this.requestId);
                // A no-number answer ends the session.
                if ("TALK_SHOW".equals(outMode.type)) {
                    release();
                }
            } else if (this.contacts.size() == 0) {
                BaseOutMode output = buildNotFound(name);
                outputProtocol(output.toString(), this.sourceName, this.requestId);
                release();
            }
        } else {
            BaseOutMode output = buildNotFound(name);
            outputProtocol(output.toString(), this.sourceName, this.requestId);
            release();
        }
    }

    /**
     * Returns false at the first non-digit character; null and "" contain none and return true.
     * Character.isDigit also accepts non-ASCII Unicode digits.
     */
    private boolean isAllDigits(String string) {
        int i = 0;
        while (string != null && i < string.length()) {
            if (!Character.isDigit(string.charAt(i))) {
                return false;
            }
            i++;
        }
        return true;
    }

    /**
     * Builds the CALL_OK payload from the stored fields: the answer is callConfirmAnswer formatted
     * with the name, and the result carries id, name, pic, number and its attribution.
     */
    private JSONObject buildCallResult() {
        String prompt = DataTool.formatString(SpeechPrefs.callConfirmAnswer, this.contactName);
        JSONObject data_json = new JSONObject();
        putStringIfPresent(data_json, "answer", prompt);
        String attribution = NumberAttribution.getAttributionAndVendor(this.phoneNumber);
        JSONObject result_json = new JSONObject();
        putStringIfPresent(result_json, "id", this.contactId);
        putStringIfPresent(result_json, "name", this.contactName);
        putStringIfPresent(result_json, "pic", this.photoId);
        putStringIfPresent(result_json, "number", this.phoneNumber);
        putStringIfPresent(result_json, "numberAttribution", attribution);
        putJson(data_json, "result", result_json);
        return data_json;
    }

    /**
     * One entry per number, each with a 1-based select callback; the third number sends select
     * "3", which the MUTIPLE_NUMBERS branch maps to index 2. The tts is formatted with the name
     * and the number count.
     */
    private JSONObject buildNumberChoices(ArrayList numbers, String contactName, String picUrl, String id) {
        JSONObject data_json = new JSONObject();
        JSONArray pkg = new JSONArray();
        for (int i = 0; i < numbers.size(); i++) {
        	String number = ((PhoneNumberInfo) numbers.get(i)).getNumber();
        	String onSelected = "{\"service\":\"DOMAIN_LOCAL\" , \"select\":\"" + (i + 1) + "\"}";
            String vendorAndAttribution = NumberAttribution.getVendorAndAttribution(number);
            JSONObject number_json = new JSONObject();
            putStringIfPresent(number_json, "number", number);
            putStringIfPresent(number_json , "numberAttribution", vendorAndAttribution);
            putStringIfPresent(number_json, "onSelected", onSelected);
            addToArray(pkg, number_json);
        }
        JSONObject result_json = new JSONObject();
        putJson(result_json, "numbers", pkg);
        putStringIfPresent(result_json, "name", contactName);
        putStringIfPresent(result_json, "id", id);
        putStringIfPresent(result_json, "pic", picUrl);
        putStringIfPresent(result_json, "onCancel", "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"\u53d6\u6d88\" }");
        putStringIfPresent(data_json, "answer", SpeechPrefs.multiNumberAnswer);
        putStringIfPresent(data_json, "tts", DataTool.formatString(SpeechPrefs.getString("contact_multi_number_tts"), contactName, numbers.size()));
        putJson(data_json, "result", result_json);
        return data_json;
    }

    /**
     * One entry per contact with its phones joined by commas, for example two phones give "a,b",
     * plus a 1-based select callback; the tts is formatted with the list size.
     */
    private JSONObject buildContactChoices(ArrayList contactList) {
        JSONArray pkg = new JSONArray();
        JSONObject data_json = new JSONObject();
        for (int i = 0; i < contactList.size(); i++) {
            ContactInfo contact = (ContactInfo) contactList.get(i);
            String name = contact.getDisplayName();
            String pic = String.valueOf(contact.getPhotoId());
            String id = String.valueOf(contact.getId());
            ArrayList phones = contact.getPhones();
            StringBuilder buffer = new StringBuilder("");
            // A contact with a null phone list gets an empty number string.
            for (int j = 0; phones != null && j < phones.size(); j++) {
                buffer.append(((PhoneNumberInfo) phones.get(j)).getNumber());
                // Adds a comma after every number except the last.
                if (j + 1 != phones.size()) {
                    buffer.append(",");
                }
            }
            String number = buffer.toString();
            String selectStr = "{\"service\":\"DOMAIN_LOCAL\" , \"select\":\"" + (i + 1) + "\"}";
            JSONObject result_json = new JSONObject();
            putStringIfPresent(result_json, "id", id);
            putStringIfPresent(result_json, "name", name);
            putStringIfPresent(result_json, "pic", pic);
            putStringIfPresent(result_json, "number", number);
            putStringIfPresent(result_json, "onSelected", selectStr);
            addToArray(pkg, result_json);
        }
        JSONObject ret_json = new JSONObject();
        putJson(ret_json, "person", pkg);
        putStringIfPresent(ret_json, "onCancel", "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"\u53d6\u6d88\" }");
        putStringIfPresent(data_json, "answer", SpeechPrefs.multiContactAnswer);
        putStringIfPresent(data_json, "tts", DataTool.formatString(SpeechPrefs.getString("contact_multi_contact_tts"), contactList.size()));
        putJson(data_json, "result", ret_json);
        return data_json;
    }

    /**
     * The answer is formatted with name and number and the tts with the name only. The onOK and
     * onCancel strings come back as DOMAIN_LOCAL confirms handled by action 0.
     */
    private JSONObject buildConfirmCall(String contactId, String contactName, String picUrl, String number) {
        String prompt = DataTool.formatString(SpeechPrefs.callConfirmAnswer, contactName, number);
        String atribute = NumberAttribution.getAttributionAndVendor(number);
        JSONObject data_json = new JSONObject();
        putStringIfPresent(data_json, "answer", prompt);
        putStringIfPresent(data_json, "tts", DataTool.formatString(SpeechPrefs.getString("call_confirm_prompt_tts"), contactName));
        JSONObject result_json = new JSONObject();
        putStringIfPresent(result_json, "id", contactId);
        putStringIfPresent(result_json, "name", contactName);
        putStringIfPresent(result_json, "pic", picUrl);
        putStringIfPresent(result_json, "number", number);
        putStringIfPresent(result_json, "numberAttribution", atribute);
        putStringIfPresent(result_json, "onOK", "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"ok\" ,\"message\":\"\u786e\u5b9a\"}");
        putStringIfPresent(result_json, "onCancel", "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"\u53d6\u6d88\" }");
        putJson(data_json, "result", result_json);
        return data_json;
    }

    /**
     * Card for a number with no matching contact: answer and tts both format
     * call_confirm_prompt_tts with the number, and the result has no id, name or pic.
     */
    private JSONObject buildNumberConfirm(String number) {
        JSONObject data_json = new JSONObject();
        putStringIfPresent(data_json, "answer", DataTool.formatString(SpeechPrefs.getString("call_confirm_prompt_tts"), number));
        putStringIfPresent(data_json, "tts", DataTool.formatString(SpeechPrefs.getString("call_confirm_prompt_tts"), number));
        String atribute = NumberAttribution.getVendorAndAttribution(number);
        JSONObject result_json = new JSONObject();
        putStringIfPresent(result_json, "number", number);
        putStringIfPresent(result_json, "numberAttribution", atribute);
        putStringIfPresent(result_json, "onOK", "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"ok\" ,\"message\":\"\u786e\u5b9a\"}");
        putStringIfPresent(result_json, "onCancel", "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"\u53d6\u6d88\" }");
        putJson(data_json, "result", result_json);
        return data_json;
    }

    @Override
    public boolean canHandle(Mode mode) {
        for (String equals : LOCAL_DOMAINS) {
            if (equals.equals(mode.domain)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getType() {
        return "cn.gardario.call";
    }

    /**
     * Without this, confirmCall can only offer the number-only card and searchContacts skips the
     * lookup.
     */
    public void setContactOperate(ContactQuery operate) {
        this.contactOperate = operate;
    }

    /**
     * No-number answer formatted with contactName, tagged with the no-number result type and sent
     * without a tts key.
     */
    private JSONObject buildTalkShow() {
        JSONObject data_json = new JSONObject();
        putStringIfPresent(data_json, "answer", DataTool.formatString(SpeechPrefs.noNumberAnswer, this.contactName));
        putStringIfPresent(data_json, SpeechPrefs.resultTypeKey, SpeechPrefs.noNumberType);
        return data_json;
    }

    /**
     * Builds a SESSION_END not-found reply naming the searched text; callers send it and then
     * release.
     */
    private BaseOutMode buildNotFound(String name) {
        BaseOutMode outMode = new BaseOutMode();
        outMode.domain = "SESSION_END";
        outMode.type = "TALK_SHOW";
        outMode.originType = "cn.gardario.call";
        outMode.originCode = this.requestId;
        JSONObject data_json = new JSONObject();
        putStringIfPresent(data_json, "answer", DataTool.formatString(SpeechPrefs.contactNotFoundAnswer, name));
        putStringIfPresent(data_json, "tts", DataTool.formatString(SpeechPrefs.getString("contact_not_found_tts"), name));
        putStringIfPresent(data_json, SpeechPrefs.resultTypeKey, SpeechPrefs.contactNotFoundType);
        putStringIfPresent(data_json, SpeechPrefs.resultNameKey, name);
        outMode.data = data_json;
        return outMode;
    }

    /**
     * Returns true after a cancel, which ends the session here. Every other
     * confirmation counts as unsupported input and returns true.
     */
    private boolean processConfirmMode(LocalMode mode) {
        LogUtil.d(LOG_TAG, "processConfirmLocalMode: mode " + mode);
        BaseOutMode outMode = new BaseOutMode();
        outMode.domain = "SESSION_END";
        outMode.originCode = this.requestId;
        outMode.originType = this.sourceName;
        // This cancel uses cancelAnswer, unlike the action-0 cancel in putMode, which uses
        // cancel_operation_tts.
        if (mode.getConfirm().equals("cancel")) {
            outMode.type = "TALK_SHOW";
            JSONObject data_json = new JSONObject();
            putStringIfPresent(data_json, "answer", SpeechPrefs.cancelAnswer);
            outMode.data = data_json;
            outputProtocol(outMode.toString(), this.sourceName, this.requestId);
            release();
            return true;
        }
        processUnsupportInput();
        return true;
    }

    // returns true when the local mode has already been handled here
    private boolean judgeCurrentType(LocalMode mode) {
        LogUtil.d(LOG_TAG, "judgeCurrentType: mode " + mode);
        LogUtil.d(LOG_TAG, "mCurrentType: " + this.promptType);
        int action = mode.getAction();
        // Every action 0 during a list or contact-input prompt returns true here, so putMode's own
        // action-0 case runs only in other states such as CONFIRM_CALL.
        if ("MUTIPLE_CONTACTS".equals(this.promptType) || "MUTIPLE_NUMBERS".equals(this.promptType)) {
            if (action == 0) {
                return processConfirmMode(mode);
            }
            // All other actions return false and reach putMode's switch, because the INPUT_CONTACT
            // check below cannot match in these states.
            if (action != 2 || action == -1) {
                return false;
            }
        }
        if ("INPUT_CONTACT".equals(this.promptType)) {
            if (action == 0) {
                return processConfirmMode(mode);
            }
            // INPUT_CONTACT accepts only free text (action 1); anything else, such as a select,
            // repeats the input answer and stops the dispatch.
            if (action != 1 || action == -1) {
                BaseOutMode outMode = new BaseOutMode();
                outMode.domain = "SESSION_SHOW";
                outMode.type = "TALK_SHOW";
                outMode.originType = "cn.gardario.call";
                outMode.originCode = this.requestId;
                JSONObject data_json = new JSONObject();
                putStringIfPresent(data_json, "answer", SpeechPrefs.inputContactAnswer);
                outMode.data = data_json;
                outputProtocol(outMode.toString(), this.sourceName, this.requestId);
                return true;
            }
        }
        return false;
    }

    /**
     * Reminder of the pending choice: the multi-contact answer while a contact is being picked,
     * otherwise the multi-number answer.
     */
    private BaseOutMode buildTalkResult() {
        BaseOutMode outMode = new BaseOutMode();
        outMode.domain = "SESSION_SHOW";
        outMode.type = "TALK_SHOW";
        outMode.originType = "cn.gardario.call";
        outMode.originCode = this.requestId;
        JSONObject data_json = new JSONObject();
        String answer;
        if ("MUTIPLE_CONTACTS".equals(this.promptType)) {
            answer = SpeechPrefs.multiContactAnswer;
        } else {
            answer = SpeechPrefs.multiNumberAnswer;
        }
        putStringIfPresent(data_json, "answer", answer);
        outMode.data = data_json;
        return outMode;
    }
}
