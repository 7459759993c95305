/*
 * Broadcast result parsed from the intent. It keeps resultObject() in result and data's "data"
 * object in fallbackResult.
 */
package cn.gardario.proguard;

import cn.gardario.common.JsonTool;

import org.json.JSONObject;

/**
 * Broadcast: data.result, or the whole data object when there is no result.
 */
public class BroadcastMode extends Mode {

    public JSONObject result;
    public JSONObject fallbackResult;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        result = resultObject();
        // Filled independently of result, so both fields can be set at once.
        fallbackResult = JsonTool.getJSONObject(data, "data");
    }
}
