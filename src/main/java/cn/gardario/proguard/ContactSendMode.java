/*
 * Parses a request to send a contact card: the contact name, the receiver name, and the contact's
 * numbers joined into one string.
 */
package cn.gardario.proguard;

import cn.gardario.common.JsonTool;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Send a contact card: the contact's name and numbers, and the receiver.
 */
public class ContactSendMode extends Mode {

    private String name;
    private String detail;
    private String receiver;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        name = intentValue("name");
        receiver = intentValue("receiverName");
        // detail stays null when the intent has no "contactNumber" array. Otherwise the entries
        // are joined with commas, so ["123","456"] gives "123,456", and an empty array gives "".
        JSONArray numbers = JsonTool.getJsonArray(getIntent(), "contactNumber");
        if (numbers != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < numbers.length(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                // optString never throws on an entry that is not a string; it gives a string form
                // instead.
                sb.append(numbers.optString(i));
            }
            detail = sb.toString();
        }
    }

    public String getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }

    public String getReceiver() {
        return receiver;
    }
}
