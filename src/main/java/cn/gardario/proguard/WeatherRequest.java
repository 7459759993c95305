/*
 * Copies three intent slots and the general text after the base parse, and keeps data.result only
 * as text, so callers get its toString form instead of the object. Three getters expose the city,
 * the answer and that text.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

/**
 * Weather: city, city code and the date (focusDate, kept as keyword) from the intent, the answer
 * from general and data.result as text.
 */
public class WeatherRequest extends Mode {

    public String city;
    public String cityCode;
    public String keyword;
    public String answer;
    public String resultJson;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        city = intentValue("city");
        cityCode = intentValue("cityCode");
        keyword = intentValue("focusDate");
        answer = generalText();
        Object result = resultValue();
        // A missing result stays null, never the string "null".
        resultJson = result == null ? null : result.toString();
    }

    public String getCity() {
        return city;
    }

    public String getAnswer() {
        return answer;
    }

    public String getResultJson() {
        return resultJson;
    }
}
