/*
 * Channel control intent: operator, operands, value and time are read as strings through
 * intentValue.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

public class ChannelMessage extends Mode {

    public String operator;
    public String operands;
    public String value;
    public String time;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        operator = intentValue("operator");
        operands = intentValue("operands");
        value = intentValue("value");
        time = intentValue("time");
    }
}
