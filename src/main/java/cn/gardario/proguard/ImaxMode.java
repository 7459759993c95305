/*
 * Keeps general.text as the answer and the raw data.result as a string.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

/**
 * IMAX: the answer from general, data.result as text.
 */
public class ImaxMode extends Mode {

    public String answer;
    public String result;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        answer = generalText();
        Object value = resultValue();
        // An object or array becomes its JSON text; a missing result stays null.
        result = value == null ? null : value.toString();
    }
}
