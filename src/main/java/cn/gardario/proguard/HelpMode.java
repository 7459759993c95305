/*
 * Keeps general.text and returns it from getText in place of the protocol's own text field.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

/**
 * Help: the help text from general.
 */
public class HelpMode extends Mode {

    private String helpText;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        helpText = generalText();
    }

    @Override
    public String getText() {
        return helpText;
    }
}
