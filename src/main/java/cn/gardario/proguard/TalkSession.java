/*
 * Answers chat, calculator, error and local-input modes with one SESSION_END reply whose type and
 * data depend on the kind number given to the constructor, not on the mode's domain. putMode
 * records the mode and fills the origin fields from it. The switch then picks the reply type,
 * answer text, tts, and an optional errorcode or code, after which the reply goes through
 * outputProtocol and the session is released. The kind must match the mode's concrete class: kinds
 * 0, 10, 13 and 14 cast to TalkRequest, 3 and 4 to LocalMode, 9 and 11 to CalculatorRequest, and
 * kind 1 to TalkRequest in its last branch.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SpeechPrefs;

import org.json.JSONObject;

public class TalkSession extends BaseSession {
    /**
     * canHandle matches on these domains only; the reply itself is chosen by the constructor's
     * kind, not by which of these domains the mode carries.
     */
    private static final String[] domains = {
            "DOMAIN_ERROR",
            "UNKNOWN",
            "cn.gardario.calculator",
            "cn.gardario.chat",
            "cn.gardario.calendar",
            "cn.gardario.error",
            "DOMAIN_LOCAL",
            "DOMAIN_HAND_INPUT_CONTENT",
            "DOMAIN_KEY",
            "DOMAIN_FULLVOICE" };

    /**
     * -1 matches no case, so the output then carries only domain, origin type and origin code.
     */
    private int mode = -1;

    /**
     * The kind is assigned only here, so one instance builds the same kind of reply for every mode
     * it is given.
     */
    public TalkSession(int mode) {
        super();
        this.mode = mode;
    }

    @Override
    public void putMode(Mode mode) {
        LogUtil.d("TalkSession", "putMode: mode " + mode);

        // sourceName and requestId come from the mode, and outputProtocol receives them even when
        // a case rewrites out.originType.
        sourceName = mode.domain;
        requestId = mode.code;

        storeMode(mode);
        BaseOutMode out = new BaseOutMode();
        out.domain = "SESSION_END";

        out.originType = mode.domain;
        out.originCode = mode.code;

        // the kind given at construction decides the reply
        switch (this.mode) {
            // Plain talk: the question is echoed, the answer is always the default talk text, and
            // tts is the request's own.
            case 0:
                TalkRequest talkRequest1 = (TalkRequest) mode;
                out.type = "TALK_SHOW";
                out.data = buildOutput(
                        talkRequest1.getQuestion(),
                        SpeechPrefs.defaultTalkText,
                        talkRequest1.getTts(),
                        null,
                        null);
                break;
            // Kinds 3 and 4 differ only in the answer text and in the code value, CANCEL_TYPE or
            // SEND_TYPE.
            case 3:
                LocalMode mode1 = (LocalMode) mode;
                out.type = "TALK_SHOW";
                out.data = buildOutput(
                        mode1.getInputText(),
                        SpeechPrefs.cancelText,
                        mode1.getTts(),
                        null,
                        "CANCEL_TYPE");
                break;
            case 4:
                LocalMode mode2 = (LocalMode) mode;
                out.type = "TALK_SHOW";
                out.data = buildOutput(
                        mode2.getInputText(),
                        SpeechPrefs.sendText,
                        mode2.getTts(),
                        null,
                        "SEND_TYPE");
                break;
            // Kinds 5, 6 and 7 read nothing from the mode, so they need no cast and work with any
            // Mode subclass.
            case 5:
                out.type = "TALK_SHOW";
                out.data = buildOutput(
                        null,
                        SpeechPrefs.cancelText,
                        null,
                        null,
                        "BACK_KEY");
                break;
            case 6:
                out.type = "TALK_SHOW";
                out.data = buildOutput(
                        null,
                        SpeechPrefs.handSendText,
                        null,
                        null,
                        "SEND_TYPE");
                break;
            case 7:
                out.type = "TALK_SHOW";
                out.data = buildOutput(
                        null,
                        SpeechPrefs.defaultTalkText,
                        null,
                        null,
                        null);
                break;
            // Only a null answer falls back to the default; an empty answer is sent as it is,
            // unlike the last branch of kind 1, which also replaces empty strings.
            case 10:
                TalkRequest talkRequest = (TalkRequest) mode;
                out.type = "TALK_SHOW";
                String textStr = talkRequest.getAnswer();
                if (textStr == null) {
                    textStr = SpeechPrefs.defaultTalkText;
                }
                out.data = buildOutput(
                        null,
                        textStr,
                        ((TalkRequest) mode).getTts(),
                        null,
                        null);
                break;
            case 14:
                // The reply type comes from the request's showType, so this is the only case whose
                // type is not a fixed string.
                TalkRequest fullVoiceDomain = (TalkRequest) mode;
                out.domain = "SESSION_END";
                out.type = fullVoiceDomain.showType;
                out.data = buildOutput(
                        null,
                        fullVoiceDomain.answerText,
                        fullVoiceDomain.getTts(),
                        null,
                        null);
                // service is overridden, so out.originType can differ from the sourceName passed to
                // outputProtocol.
                out.originType = "DOMAIN_FULLVOICE";
                break;
            // Kinds 11 and 9 build the same reply. Only kind 9 replaces originType with the
            // calculator domain; kind 11 keeps the mode's own domain.
            case 11:
            case 9:
                CalculatorRequest calRequest = (CalculatorRequest) mode;
                out.domain = "SESSION_END";
                out.type = "TALK_SHOW";
                out.data = buildOutput(
                        null,
                        calRequest.resultText,
                        calRequest.getTts(),
                        null,
                        null);
                if (this.mode == 9) {
                    out.originType = "cn.gardario.calculator";
                }
                break;
            case 13:
                // Error reply: errorcode carries mode.resultCode as text, so a resultCode of 7
                // gives "7".
                TalkRequest errRequest = (TalkRequest) mode;
                out.type = "ERROR_SHOW";
                out.originType = "cn.gardario.error";

                String answer = errRequest.getAnswer();
                if (answer == null) {
                    answer = SpeechPrefs.defaultErrorText;
                }
                out.data = buildOutput(
                        errRequest.getQuestion(),
                        answer,
                        errRequest.getTts(),
                        String.valueOf(mode.resultCode),
                        null);
                break;
            case 1:
                // Kind 1 checks the mode's string form for two fixed markers in order, and the
                // first match wins. Neither of those branches casts, so such modes need not be
                // TalkRequest.
                if (mode.toString().contains("-100002")) {
                    out.domain = "SESSION_END";
                    out.type = "TALK_SHOW";
                    out.originCode = requestId;
                    out.originType = "cn.gardario.error";

                    String errTip = "抱歉，网络不给力";
                    // buildCodeOutput uses its text argument only for logging, so errTip is not
                    // sent. answer and tts both get the net_bad_tts text, and code gets requestId.
                    out.data = buildCodeOutput(
                            errTip,
                            requestId,
                            SpeechPrefs.getString("net_bad_tts"));

                } else if (mode.toString().contains("-1010006")) {
                    // Same reply as above, but originType stays the mode's domain, and mode.text
                    // is again only logged.
                    out.domain = "SESSION_END";
                    out.type = "TALK_SHOW";
                    out.originCode = requestId;
                    String errText = mode.text;
                    out.data = buildCodeOutput(
                            errText,
                            requestId,
                            SpeechPrefs.getString("net_bad_tts"));
                } else {
                    // Anything else under kind 1 must be a TalkRequest, and a null or empty answer
                    // becomes the default error text.
                    TalkRequest errorRequest = (TalkRequest) mode;
                    out.type = "ERROR_SHOW";

                    out.originType = "DOMAIN_ERROR";
                    String answerStr = errorRequest.getAnswer();
                    if (answerStr == null || answerStr.equals(""))
                        answerStr = SpeechPrefs.defaultErrorText;
                    out.data = buildOutput(
                            errorRequest.getQuestion(),
                            answerStr,
                            errorRequest.getTts(),
                            String.valueOf(mode.resultCode),
                            null);

                }
                break;
            // Any kind not listed here behaves like -1.
            default:
                break;
        }

        // Every kind, including unmatched ones, sends a reply and releases the session.
        String text = out.toString();
        outputProtocol(text, sourceName, requestId);
        release();

    }

    /**
     * Fills answer, tts, errorcode and code from the arguments; callers pass null for the parts a
     * reply does not use.
     */
    private JSONObject buildOutput(String question, String text, String tts,
            String rc, String code) {
        LogUtil.d("TalkSession", "outputSession: question " + question
                + ", text " + text + ", tts " + tts + ", rc " + rc + ",code "
                + code);
        JSONObject result = new JSONObject();
        putStringIfPresent(result, "answer", text);
        putStringIfPresent(result, "tts", tts);
        putStringIfPresent(result, "errorcode", rc);
        putStringIfPresent(result, "code", code);
        return result;
    }

    private JSONObject buildCodeOutput(String text, String code, String tts) {
        LogUtil.d("TalkSession", "outputSession: text " + text + ", code "
                + code + ", tts " + tts);
        JSONObject result = new JSONObject();
        putStringIfPresent(result, "answer", tts);
        putStringIfPresent(result, "tts", tts);
        putStringIfPresent(result, "code", code);
        return result;
    }

    @Override
    public boolean canHandle(Mode mode) {
        // mode.domain is dereferenced here, so a mode with a null domain throws
        // NullPointerException rather than returning false.
        for (String myDomain : domains) {
            if (mode.domain.equals(myDomain)) {
                return true;
            }

        }
        return false;
    }

}
