/*
 * Answers any request with one SESSION_BEGIN waiting message that echoes the request text as the
 * question next to the recognizer answer, then finishes at once. accepts always returns false, and
 * the last handled request stays available through getCurrentMode.
 */
package cn.gardario.proguard;

import cn.gardario.preference.SessionPreference;

public class RecognizerSession extends BaseSession {
    private Request currentMode = null;

    @Override
    public boolean accepts(Request request) {
        return false;
    }

    @Override
    public void handle(Request request) {
        currentMode = request;
        WaitingMode waitingMode = new WaitingMode();
        waitingMode.domain = "SESSION_BEGIN";
        waitingMode.answer = SessionPreference.RECOGNIZER_ANSWER;
        waitingMode.question = request.text;
        waitingMode.originCode = "";
        deliver(waitingMode.toString(), null, null);
        finish();
    }

    @Override
    public String getDomain() {
        return "DOMAIN_RECOGNIZER";
    }

    public Request getCurrentMode() {
        return currentMode;
    }
}
