/*
 * Fills a TV request with the channel slot, the result object and a copy of the code Mode holds,
 * each read after the base parse.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

/**
 * TV programme: the channel from the intent, the programme from data.result.
 */
public class TvRequest extends Mode {

    public String channelName;
    public JSONObject result;
    public String sessionCode;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        channelName = intentValue("channelName");
        result = resultObject();
        // Copies the inherited code field as it stands after super.parseIntent.
        sessionCode = code;
    }
}
