/*
 * Cookbook intent: the keyword and the url are read as strings through intentValue.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

public class CookbookRequest extends Mode {

    public String keyword;
    public String url;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        keyword = intentValue("keyword");
        url = intentValue("url");
    }
}
