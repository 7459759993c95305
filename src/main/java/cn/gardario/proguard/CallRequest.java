/*
 * A phone call intent: after the base parse, the name, number and extra values are read from the
 * intent through intentValue.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

public class CallRequest extends Mode {

    public String contactName;
    public String number;
    public String extra;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        contactName = intentValue("name");
        number = intentValue("number");
        extra = intentValue("extra");
    }
}
