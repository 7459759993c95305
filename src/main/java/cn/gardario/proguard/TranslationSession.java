/*
 * Replies to translation modes with the translated text and the request's result object. Every
 * other domain except DOMAIN_RECOGNIZER gets a fixed unknown-request message. Each reply goes
 * through outputProtocol and then release, while a DOMAIN_RECOGNIZER mode produces nothing and is
 * not released.
 */
package cn.gardario.proguard;

import cn.gardario.preference.SpeechPrefs;

import org.json.JSONObject;

public class TranslationSession extends BaseSession {
    private static final String[] domains = {
            "cn.gardario.translation",
            "DOMAIN_RECOGNIZER",
            "DOMAIN_LOCAL",
            "UNKNOWN"
    };

    @Override
    public void putMode(Mode mode) {
        sourceName = "cn.gardario.translation";

        // Only this branch stores the mode and takes requestId from it.
        if ("cn.gardario.translation".equals(mode.domain)) {
            storeMode(mode);
            TranslationRequest request = (TranslationRequest) mode;
            requestId = request.code;

            BaseOutMode out = new BaseOutMode();
            out.domain = "SESSION_END";
            out.type = "TRANSLATION_SHOW";
            out.originType = sourceName;
            out.originCode = requestId;

            JSONObject result = new JSONObject();
            // answer and tts both carry the translated text, and the request's result object goes
            // under result.
            putStringIfPresent(result, "answer", request.translatedText);
            putStringIfPresent(result, "tts", request.translatedText);
            putJson(result, "result", request.result);
            out.data = result;

            String text = out.toString();
            outputProtocol(text, sourceName, requestId);

            release();
        } else if (!"DOMAIN_RECOGNIZER".equals(mode.domain)) {
            BaseOutMode out = new BaseOutMode();
            out.domain = "SESSION_END";
            out.type = "Translate";
            out.originType = sourceName;
            out.originCode = requestId;

            JSONObject result = new JSONObject();

            // The unknown text is read from preferences and passed through formatText before it is
            // used as both answer and tts.
            String formatStr = SpeechPrefs.getString("unknown_tts");
            formatStr = SpeechPrefs.formatText(formatStr);
            putStringIfPresent(result, "answer", formatStr);
            putStringIfPresent(result, "tts", formatStr);
            out.data = result;

            String text = out.toString();
            outputProtocol(text, sourceName, requestId);

            release();
        }

    }

    @Override
    public boolean canHandle(Mode mode) {
        for (String myDomain : domains) {
            // Comparing from the constant side makes a null domain return false instead of
            // throwing.
            if (myDomain.equals(mode.domain)) {
                return true;
            }
        }
        return false;
    }

}
