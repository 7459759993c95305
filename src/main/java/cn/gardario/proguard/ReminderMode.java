/*
 * Reads a reminder: content, time and repeatRule come from the intent after the base fields;
 * ReminderRequest reuses this class unchanged.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

public class ReminderMode extends Mode {

    public String content;
    public String time;
    public String repeatRule;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        content = intentValue("content");
        time = intentValue("time");
        repeatRule = intentValue("repeatRule");
    }
}
