/*
 * Route request: the start and end city and place from semantic.intent, with the places read from
 * the fromPoi and toPoi keys.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

public class MapMode extends Mode {

    public String fromCity;
    public String fromPlace;
    public String toCity;
    public String toPlace;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        fromCity = intentValue("fromCity");
        fromPlace = intentValue("fromPoi");
        toCity = intentValue("toCity");
        toPlace = intentValue("toPoi");
    }
}
