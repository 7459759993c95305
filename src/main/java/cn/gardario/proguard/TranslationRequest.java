/*
 * Copies two parts of a parsed reply into public fields once Mode has parsed the whole object.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

/**
 * Translation: the translated text from general, the result from data.result.
 */
public class TranslationRequest extends Mode {

    public String translatedText;
    public Object result;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        // Runs before the two helpers below, the same order every request subclass here uses.
        super.parseIntent(jsonObject);
        translatedText = generalText();
        result = resultValue();
    }
}
