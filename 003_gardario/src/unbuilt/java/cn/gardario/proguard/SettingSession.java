/*
 * Handles device-setting commands. Restart, and shutdown of the device, are first shown as a
 * confirmation card with OK and cancel callbacks, and the action name and answer text are kept in
 * fields. A later DOMAIN_LOCAL request of type 0 uses those fields to send the confirmed
 * operation, or a cancel answer, and ends the session. Every other setting action is shown once
 * and ended at once. Requests of other domains, except recognizer requests, get an unsupported
 * answer and end the session.
 */
package cn.gardario.proguard;

import cn.gardario.preference.SessionPreference;

import org.json.JSONObject;

public class SettingSession extends BaseSession {

    private String sessionId;
    private String action;
    private String objectType;
    private String time;
    private String timeDelta;
    private String value;
    private String valueDelta;
    private String sessionDomain;

    // 为确定待执行的操作
    private String settingOperation;
    // 用于生成返回结果提示
    private String answerText;

    private static final String[] domains = new String[] { "cn.gardario.setting", "DOMAIN_LOCAL", "UNKNOWN" };

    public SettingSession() {
    }

    @Override
    public void handle(Request request) {
        sessionDomain = "cn.gardario.setting";

        if ("cn.gardario.setting".equals(request.domain)) {
            saveRequest(request);

            SettingRequest settingRequest = (SettingRequest) request;
            sessionId = settingRequest.sessionId;
            action = settingRequest.action;
            objectType = settingRequest.objectType;
            time = settingRequest.time;
            timeDelta = settingRequest.timeDelta;
            value = settingRequest.value;
            valueDelta = settingRequest.valueDelta;

            BaseOutMode baseOutMode = new BaseOutMode();

            // Restart needs confirmation whatever the objectType; close needs it only when the
            // object is the device.
            if ("ACT_RESTART".equals(action)) {
                settingOperation = "ACT_RESTART";
                baseOutMode = buildConfirmCard(SessionPreference.RESTART_CONFIRM_ANSWER);
                answerText = "重新启动";
                deliver(baseOutMode.toString(), sessionDomain, sessionId);
            } else if ("ACT_CLOSE".equals(action)) {
                if ("OBJ_DEVICE".equals(objectType)) {
                    settingOperation = "ACT_CLOSE";
                    baseOutMode = buildConfirmCard(SessionPreference.SHUTDOWN_CONFIRM_ANSWER);
                    answerText = "关机";
                    deliver(baseOutMode.toString(), sessionDomain, sessionId);
                } else {
                    // Any other close target is shown and ended without confirmation.
                    deliver(buildShowCard().toString(), sessionDomain, sessionId);
                    finish();
                }
            } else {
                deliver(buildShowCard().toString(), sessionDomain, sessionId);
                finish();
            }
        } else {
            if ("DOMAIN_LOCAL".equals(request.domain)) {
                LocalRequest localRequest = (LocalRequest) request;
                BaseOutMode baseOutMode = new BaseOutMode();
                baseOutMode._act = "SESSION_END";
                baseOutMode.sid = sessionDomain;
                baseOutMode._sid = sessionId;
                // Type 0 returns after finish. Other types break out and reach the
                // unsupported-answer block below, because their domain is not the recognizer's.
                switch (localRequest.getType()) {
                    case 0:
                        if (localRequest.getConfirm().equals("ok")) {
                            // 手动CFM确定
                            baseOutMode._op = "SETTING_CONFIRM";

                            JSONObject json = new JSONObject();
                            putString(json,"answer", "正在为您" + answerText);
                            putString(json,"setting_operation", settingOperation);

                            baseOutMode.data = json;

                            deliver(baseOutMode.toString(), sessionDomain, sessionId);
                        } else if (localRequest.getConfirm().equals("cancel")) {
                            baseOutMode._op = "REMINDER_CANCEL";

                            JSONObject json = new JSONObject();
                            putString(json,"answer", SessionPreference.CANCEL_ANSWER);

                            baseOutMode.data = json;

                            deliver(baseOutMode.toString(), sessionDomain, sessionId);
                        }
                        // Runs even when confirm is neither ok nor cancel, ending the session
                        // without output.
                        finish();
                        return;
                    default:
                        break;
                }
            }

            // Catches UNKNOWN requests and non-zero local types. Recognizer requests skip it and
            // leave the session open.
            if (!"DOMAIN_RECOGNIZER".equals(request.domain)) {
                BaseOutMode baseOutMode = new BaseOutMode();
                baseOutMode._act = "SESSION_END";
                baseOutMode._sid = sessionId;
                baseOutMode.sid = sessionDomain;
                baseOutMode._op = "cn.gardario.setting";

                JSONObject json = new JSONObject();
                putString(json,"answer", SessionPreference.UNSUPPORTED_ANSWER);

                baseOutMode.data = json;

                deliver(baseOutMode.toString(), sessionDomain, sessionId);
                finish();
            }
        }
    }

    /**
     * The parameter is the spoken confirmation text. The callbacks are added after data is
     * assigned and still appear in the output, because data holds the same JSONObject reference.
     */
    private BaseOutMode buildConfirmCard(String answerText) {
        BaseOutMode baseOutMode = new BaseOutMode();
        baseOutMode._act = "SESSION_SHOW";
        baseOutMode._op = "SETTING_CONFIRM";
        baseOutMode._sid = sessionId;
        baseOutMode.sid = sessionDomain;

        JSONObject dataJson = new JSONObject();
        putString(dataJson,"answer", answerText);
        putString(dataJson,"operator", action);
        putString(dataJson,"operands", objectType);
        putString(dataJson,"time", time);
        putString(dataJson,"timeDelta", timeDelta);
        putString(dataJson,"value", value);
        putString(dataJson,"valueDelta", valueDelta);

        baseOutMode.data = dataJson;

        // Stored as JSON text strings whose confirm values match the strings the local branch
        // compares.
        String answerJson = "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"ok\" ,\"message\":\"确定\"}";
        putString(dataJson,"onOK", answerJson);
        answerJson = "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }";
        putString(dataJson,"onCancel", answerJson);
        return baseOutMode;
    }

    /**
     * No answer key and SESSION_END: the action's parameters are shown without a prompt.
     */
    private BaseOutMode buildShowCard() {
        BaseOutMode baseOutMode = new BaseOutMode();
        baseOutMode._act = "SESSION_END";
        baseOutMode._op = "SETTING_SHOW";
        baseOutMode._sid = sessionId;
        baseOutMode.sid = sessionDomain;

        JSONObject dataJson = new JSONObject();
        putString(dataJson,"operator", action);
        putString(dataJson,"operands", objectType);
        putString(dataJson,"time", time);
        putString(dataJson,"timeDelta", timeDelta);
        putString(dataJson,"value", value);
        putString(dataJson,"valueDelta", valueDelta);

        baseOutMode.data = dataJson;

        return baseOutMode;
    }

    @Override
    public boolean accepts(Request request) {
        for (String domain : domains) {
            // Calling equals on the constant means a null request domain returns false.
            if (domain.equals(request.domain)) {
                return true;
            }
        }
        return false;
    }

}
