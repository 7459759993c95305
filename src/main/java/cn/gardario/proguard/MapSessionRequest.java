/*
 * Map request carrying the city and position strings from semantic.intent.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

public class MapSessionRequest extends Mode {

    public String city;
    public String position;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        city = intentValue("city");
        position = intentValue("position");
    }
}
