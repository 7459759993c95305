/*
 * Runs a two-step alarm-creation dialogue. An alarm-domain request is cast to AlarmMode. Its time,
 * repeat and label are cached with its session id, and a SESSION_SHOW message offering ok and
 * cancel is delivered. A later DOMAIN_LOCAL request reuses those cached fields. Confirmation type
 * 0 delivers a SESSION_END message for ok or cancel and then finishes the session, and any other
 * type shows the alarm again. accepts admits exactly the two domains in domains.
 */
package cn.gardario.proguard;

import cn.gardario.preference.AnswerPreference;

import org.json.JSONObject;

public class AlarmDomainHandler extends BaseSession {
    /**
     * Cached from the last alarm-domain request; it is still null if a DOMAIN_LOCAL request
     * arrives first.
     */
    private String time;
    private String repeat;
    private String label;
    private String sessionId;
    /**
     * Reset to the alarm domain on every handle call, so replies to DOMAIN_LOCAL requests are
     * still delivered under the alarm domain.
     */
    private String sessionDomain;
    private static final String[] domains = {
            "cn.gardario.alarm",
            "DOMAIN_LOCAL"
    };

    @Override
    public void handle(Request request) {
        sessionDomain = "cn.gardario.alarm";
        if ("cn.gardario.alarm".equals(request.domain)) {
            saveRequest(request);
            AlarmMode mode = (AlarmMode) request;
            sessionId = request.sessionId;
            time = mode.getTime();
            repeat = mode.getRepeatDate();
            label = mode.getLabel();
            showAlarm(time, repeat, label, true);
        } else if ("DOMAIN_LOCAL".equals(request.domain)) {
            LocalRequest mode = (LocalRequest) request;
            BaseOutMode out = new BaseOutMode();
            out.domain = "SESSION_END";
            out.originType = "cn.gardario.reminder";
            // This is the sessionId cached by the earlier alarm request, not one read from the
            // local request.
            out.originCode = sessionId;

            switch (mode.getType()) {
            case 0:
                if (mode.getConfirm().equals("ok")) {
                    out.type = "ALARM_OK";
                    out.data = buildAlarmJson(time, repeat, label, false);
                    deliver(out.toString(), sessionDomain, sessionId);
                } else if (mode.getConfirm().equals("cancel")) {
                    out.type = "REMINDER_CANCEL";
                    JSONObject json = new JSONObject();
                    putString(json, "answer", AnswerPreference.REMINDER_CANCEL_ANSWER);
                    out.data = json;
                    deliver(out.toString(), sessionDomain, sessionId);
                }
                // Runs for any confirm value, so a value other than ok or cancel ends the session
                // without delivering anything.
                finish();
                break;

            default:
                showAlarm(time, repeat, label, true);
                break;
            }
        }
    }

    private void showAlarm(String time, String repeat, String label, boolean isCreateAlarm) {
        BaseOutMode out = new BaseOutMode();
        out.domain = "SESSION_SHOW";
        out.type = "ALARM_SHOW";
        out.originType = "cn.gardario.alarm";
        out.originCode = sessionId;
        out.data = buildAlarmJson(time, repeat, label, isCreateAlarm);
        deliver(out.toString(), sessionDomain, sessionId);
    }

    private JSONObject buildAlarmJson(String time, String repeat, String label, boolean isCreateAlarm) {
        JSONObject json = new JSONObject();
        JSONObject result = new JSONObject();
        putString(result, "time", time);
        putString(result, "repeat", repeat);
        putString(result, "label", label);
        String answer;
        // The ok and cancel entries carry the confirm values that case 0 of handle compares
        // against. The false form, used after ok, leaves them out.
        if (isCreateAlarm) {
            putString(result, "onOK",
                    "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"ok\" ,\"message\":\"确定\"}");
            putString(result, "onCancel",
                    "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }");
            answer = "请选择创建提闹钟";
        } else {
            answer = "正在为您创建闹钟";
        }
        putString(json, "answer", answer);
        putObject(json, "result", result);
        return json;
    }

    @Override
    public boolean accepts(Request request) {
        for (String domain : domains) {
            if (request.domain.equals(domain)) {
                return true;
            }
        }
        return false;
    }
}
