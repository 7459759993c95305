/*
 * Answers help requests in one turn. A help-domain mode gets its own text, or a cleaned generic
 * prompt when the text is null or empty, as a SESSION_END HELP_SHOW reply, and the session is then
 * released.
 */
package cn.gardario.proguard;

import cn.gardario.preference.SpeechPrefs;

import org.json.JSONObject;

public class HelpHandler extends BaseSession {

    private static final String[] helpDomains = { "cn.gardario.help" };

    /**
     * Modes from other domains are ignored without any reply.
     */
    @Override
    public void putMode(Mode mode) {
        if ("cn.gardario.help".equals(mode.domain)) {

            storeMode(mode);
            sourceName = "cn.gardario.help";
            requestId = mode.code;
            HelpMode helpMode = (HelpMode) mode;
            BaseOutMode baseOutMode = new BaseOutMode();
            baseOutMode.domain = "SESSION_END";
            baseOutMode.type = "HELP_SHOW";
            baseOutMode.originType = "cn.gardario.help";
            baseOutMode.originCode = helpMode.code;

            String output = helpMode.getText();
            if (output == null || "".equals(output)) {
                output = SpeechPrefs.cleanText(SpeechPrefs.getPrompt("unknown_tts"));
            }
            JSONObject data = new JSONObject();
            putStringIfPresent(data, "answer", output);
            putStringIfPresent(data, "tts", output);
            baseOutMode.data = data;
            outputProtocol(baseOutMode.toString(), sourceName, requestId);
            release();
        }
    }

    /**
     * Accepts only the help domain, by exact match; mode.domain must be non-null.
     */
    @Override
    public boolean canHandle(Mode mode) {
        for (String tmp : helpDomains) {
            if (mode.domain.equals(tmp)) {
                return true;
            }
        }
        return false;
    }
}
