/*
 * Handles a reminder dialogue across several requests. A reminder-domain request stores time,
 * repeat and content in fields and shows a card whose OK and cancel callbacks route the user's
 * answer back as a DOMAIN_LOCAL request. That later local request, of type 0, sends a done or
 * cancel answer and ends the session; other local types show the same card again.
 * Recognizer-domain requests only echo the spoken question and leave the session open. The stored
 * fields are the state shared between these calls, so the reminder request must come first for the
 * card to carry real values.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SessionPreference;

import org.json.JSONObject;

public class ReminderSession2 extends BaseSession {
    private String sessionId;
    /**
     * time, content and repeat start as empty strings, so a card built before any reminder request
     * carries empty values.
     */
    private String time = "";
    private String content = "";
    private String repeat = "";
    private String sessionDomain = "";
    /**
     * Domains this session claims. handle has no branch for UNKNOWN, so such a request is accepted
     * but produces no output.
     */
    private static final String[] domains = new String[] {
        "cn.gardario.reminder", "DOMAIN_RECOGNIZER", "DOMAIN_LOCAL", "UNKNOWN"
    };

    @Override
    public void handle(Request request) {
        LogUtil.e("ReminderSession", "putMode----------");
        // Set on every call, before the domain check, so replies to local and recognizer requests
        // are tagged with the reminder domain even when they are the session's first request.
        sessionDomain = "cn.gardario.reminder";
        if ("cn.gardario.reminder".equals(request.domain)) {
            // Only the reminder-domain request is saved; follow-up local and recognizer requests
            // are not.
            saveRequest(request);
            ReminderRequest reminderRequest = (ReminderRequest) request;
            sessionId = reminderRequest.sessionId;
            repeat = reminderRequest.repeat;
            time = reminderRequest.time;
            content = reminderRequest.content;
            sendReminder(time, repeat, content);
        } else if ("DOMAIN_LOCAL".equals(request.domain)) {
            LocalRequest localRequest = (LocalRequest) request;
            BaseOutMode baseOutMode = new BaseOutMode();
            baseOutMode._act = "SESSION_END";
            baseOutMode.sid = sessionDomain;
            baseOutMode._sid = sessionId;
            // Type 0 is the manual confirmation from the card's buttons; any other type re-sends
            // the pending reminder card.
            switch (localRequest.getType()) {
                case 0:
                    // 手动CFM确定
                    if (localRequest.getConfirm().equals("ok")) {

                        baseOutMode._op = "REMINDER_OK";
                        // Passing false yields the done answer and leaves out the onOK/onCancel
                        // callbacks, because no further confirmation is expected.
                        baseOutMode.data = buildReminderPayload(time, repeat, content, false);

                        deliver(baseOutMode.toString(), sessionDomain, sessionId);
                    } else if (localRequest.getConfirm().equals("cancel")) {

                        baseOutMode._op = "REMINDER_CANCEL";
                        JSONObject json = new JSONObject(); 
                        putString(json,"answer",SessionPreference.CANCEL_ANSWER);
                        baseOutMode.data = json;

                        deliver(baseOutMode.toString(), sessionDomain, sessionId);
                    }
                    // Reached after ok, after cancel, and also when the confirm value is neither;
                    // in that last case the session ends with nothing delivered.
                    finish();
                    break;
                default:
                    sendReminder(time, repeat, content);
                    break;
            }
        } else if ("DOMAIN_RECOGNIZER".equals(request.domain)) {
            BaseOutMode baseOutMode = new BaseOutMode();
            baseOutMode._act = "SESSION_SHOW";
            baseOutMode._op = "TALK_SHOW";
            baseOutMode.sid = sessionDomain;
            baseOutMode._sid = sessionId;

            JSONObject json = new JSONObject();
            putString(json,"question", request.question);
            baseOutMode.data = json;

            LogUtil.e("ReminderSession", " ReminderSession :-----" + request.question);
            deliver(baseOutMode.toString(), sessionDomain, sessionId);
        }
    }

    private void sendReminder(String time, String repeat, String content) {
        BaseOutMode baseOutMode = new BaseOutMode();
        // SESSION_SHOW keeps the session open until the local confirmation arrives.
        baseOutMode._act = "SESSION_SHOW";
        baseOutMode._op = "REMINDER_SHOW";
        baseOutMode.sid = sessionDomain;
        baseOutMode._sid = sessionId;

        baseOutMode.data = buildReminderPayload(time, repeat, content, true);
        deliver(baseOutMode.toString(), sessionDomain, sessionId);
    }

    /**
     * Puts time, repeat and content in a nested result object. When includeCallbacks is true, onOK
     * and onCancel are stored as JSON text strings, not nested objects. Their confirm values, ok
     * and cancel, are the exact strings the local branch compares.
     */
    private JSONObject buildReminderPayload(String time, String repeat, String content,
            boolean includeCallbacks) {
        JSONObject dataJson = new JSONObject();
        JSONObject resultJson = new JSONObject();
        putString(resultJson,"time", time);
        putString(resultJson,"repeat", repeat);
        putString(resultJson,"content", content);
        if (includeCallbacks) {
            String onOK = "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"ok\" ,\"message\":\"确定\"}";
            String onCancel = "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }";
            putString(resultJson,"onOK", onOK);
            putString(resultJson,"onCancel", onCancel);
            putString(dataJson,"answer", SessionPreference.REMINDER_CONFIRM_ANSWER);
        } else {
            putString(dataJson,"answer", SessionPreference.REMINDER_DONE_ANSWER);
        }
        putObject(dataJson,"result", resultJson);
        return dataJson;
    }

    @Override
    public boolean accepts(Request request) {
        for (String domain : domains) {
            // Exact, case-sensitive match against the four domain names.
            if (request.domain.equals(domain)) {
                return true;
            }
        }
        return false;
    }

}
