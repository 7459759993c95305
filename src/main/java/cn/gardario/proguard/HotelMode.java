/*
 * Hotel query: city, location, stay dates and ratings come as strings from semantic.intent, and
 * the answer from general.text, all filled when parseIntent runs after Mode.parse.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

public class HotelMode extends Mode {

    public String city;
    public String location;
    public String checkinDate;
    public String checkoutDate;
    public String ratings;
    public String answer;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        city = intentValue("city");
        location = intentValue("location");
        checkinDate = intentValue("checkinDate");
        checkoutDate = intentValue("checkoutDate");
        ratings = intentValue("ratings");
        answer = generalText();
    }
}
