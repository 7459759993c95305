/*
 * Keeps the keyword of a possible search from the intent, read-only through getKeyword, after the
 * base fields are parsed.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

/**
 * A sentence that may be a search ("MAYBE_SEARCH").
 */
public class SearchMode extends Mode {

    private String keyword;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        keyword = intentValue("keyword");
    }

    public String getKeyword() {
        return keyword;
    }
}
