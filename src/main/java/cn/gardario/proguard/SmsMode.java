/*
 * Reads an SMS command: the recipient's name and number and the message content, each taken from
 * the intent after base parsing.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

public class SmsMode extends Mode {

    public String name;
    public String number;
    public String content;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        name = intentValue("name");
        number = intentValue("number");
        content = intentValue("content");
    }
}
