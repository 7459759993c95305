/*
 * Parses a key-press command by taking the "key" value of data into action. getAction and
 * getCommand both return that same string, which is null until parseIntent has run.
 */
package cn.gardario.proguard;

import cn.gardario.common.JsonTool;

import org.json.JSONObject;

/**
 * A key press such as {"service":"DOMAIN_KEY","key":"back"}.
 */
public class ActionCommand extends Mode {

    private String action;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        action = JsonTool.getJsonValue(data, "key");
    }

    public String getAction() {
        return action;
    }

    public String getCommand() {
        return action;
    }
}
