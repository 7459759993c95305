/*
 * Contact intent: name and number are read as strings through intentValue after the base parse.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

public class ContactMode extends Mode {

    public String name;
    public String number;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        name = intentValue("name");
        number = intentValue("number");
    }
}
