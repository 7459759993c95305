/*
 * Keeps the general.text answer of a calculator or calendar request, and getTts returns it
 * unchanged as the text to speak.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

/**
 * Calculator and calendar answers, carried in general.text.
 */
public class CalculatorRequest extends Mode {

    public String resultText;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        resultText = generalText();
    }

    public String getTts() {
        return resultText;
    }
}
