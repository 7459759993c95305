/*
 * Reads the typed text from the protocol's top-level "content" key after the base Mode fields are
 * filled.
 */
package cn.gardario.proguard;

import cn.gardario.common.JsonTool;

import org.json.JSONObject;

/**
 * Text typed by hand: {"service":"DOMAIN_HAND_INPUT_CONTENT","content":text}.
 */
public class HandInputMode extends Mode {

    private String content;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        // data was set by Mode.parse before this runs.
        content = JsonTool.getJsonValue(data, "content");
    }

    public String getContent() {
        return content;
    }
}
