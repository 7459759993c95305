/*
 * Reads a news request: keyword and url come from the intent after base parsing, and the answer
 * comes from the general text.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

public class NewsRequest extends Mode {

    public String keyword;
    public String url;
    public String answer;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        keyword = intentValue("keyword");
        url = intentValue("url");
        answer = generalText();
    }
}
