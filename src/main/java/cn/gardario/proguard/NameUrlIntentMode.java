/*
 * Reads a name and URL from data's semantic.intent object after the parent parse.
 */
package cn.gardario.proguard;

import cn.gardario.common.JsonTool;

import org.json.JSONObject;

public class NameUrlIntentMode extends Mode {

    public String intentName;
    public String intentUrl;
    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        // data is an inherited field read only after super.parseIntent has run. If semantic or
        // intent is absent, intentName and intentUrl keep their previous values.
        JSONObject semantic = JsonTool.getJSONObject(data, "semantic");

        if (null != semantic) {
            JSONObject intent = JsonTool.getJSONObject(semantic, "intent");
            if (null != intent) {

                intentName = JsonTool.getJsonValue(intent, "name");
                intentUrl = JsonTool.getJsonValue(intent, "url");

                System.out.println("name :" + intentName + " url: " + intentUrl
                        + " code: " + code);
            }
        }

    }

}
