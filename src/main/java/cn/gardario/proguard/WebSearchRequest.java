/*
 * Holds a web search: keyword, url and engine are copied from the intent after the base parse.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

public class WebSearchRequest extends Mode {

    public String keyword;
    public String url;
    public String engine;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        keyword = intentValue("keyword");
        url = intentValue("url");
        engine = intentValue("engine");
    }
}
