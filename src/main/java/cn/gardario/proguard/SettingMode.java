/*
 * Reads a setting command: six intent values, operator, operands, value, valueDelta, time and
 * timeDelta, each kept as a string as read, after base parsing.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

public class SettingMode extends Mode {

    public String operator;
    public String operands;
    public String value;
    public String valueDelta;
    public String time;
    public String timeDelta;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        operator = intentValue("operator");
        operands = intentValue("operands");
        value = intentValue("value");
        valueDelta = intentValue("valueDelta");
        time = intentValue("time");
        timeDelta = intentValue("timeDelta");
    }
}
