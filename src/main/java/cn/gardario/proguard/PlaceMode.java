/*
 * Reads a place query: category, city and poi come from the intent, on top of the base fields that
 * Mode sets.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

public class PlaceMode extends Mode {

    public String category;
    public String currentCity;
    public String currentPoi;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        category = intentValue("category");
        currentCity = intentValue("city");
        currentPoi = intentValue("poi");
    }
}
