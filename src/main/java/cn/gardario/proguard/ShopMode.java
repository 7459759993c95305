/*
 * Reads a shopping query; only the keyword is taken from the intent after base parsing.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

public class ShopMode extends Mode {

    public String keyword;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        keyword = intentValue("keyword");
    }
}
