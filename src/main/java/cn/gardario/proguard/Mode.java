/*
 * parse is the only entry point. It keeps the protocol, copies service, code, rc and text into
 * their alias fields, and then calls parseIntent so that subclasses can read data. The protected
 * helpers walk fixed paths of the protocol.
 */
package cn.gardario.proguard;

import cn.gardario.common.JsonTool;

import org.json.JSONObject;

/**
 * One element of a semantic protocol: rc, service, code, text, semantic.intent, general and
 * data.result. The sessions read the same value under several names.
 */
public class Mode {

    /**
     * After parse, data, protocol and rawData all hold the same object.
     */
    public JSONObject data;
    public JSONObject protocol;
    public JSONObject rawData;

    /**
     * domain, type and service hold the same value, which is "" before parse or when the key is
     * absent.
     */
    public String domain = "";
    public String type = "";
    public String service = "";

    public String code = "";
    public String requestId = "";

    /**
     * rc and its three aliases default to 0 when the key is absent.
     */
    public int rc;
    public int resultCode;
    public int modeId;
    public int id;

    public String text = "";
    public String inputText = "";
    public String question = "";
    public String query = "";

    public void parse(JSONObject obj) {
        data = obj;
        protocol = obj;
        rawData = obj;
        domain = JsonTool.getJsonValue(obj, "service", "");
        type = domain;
        service = domain;
        code = JsonTool.getJsonValue(obj, "code", "");
        requestId = code;
        rc = JsonTool.getJsonValue(obj, "rc", 0);
        resultCode = rc;
        modeId = rc;
        id = rc;
        text = JsonTool.getJsonValue(obj, "text", "");
        inputText = text;
        question = text;
        query = text;
        // Called last, so subclasses see data and the base text fields already set.
        parseIntent(obj);
    }

    /**
     * Hook for subclasses; the base class reads nothing more.
     */
    public void parseIntent(JSONObject jsonObject) {
    }

    public String getText() {
        return text;
    }

    /**
     * semantic.intent of the protocol, or null.
     */
    protected JSONObject getIntent() {
        return JsonTool.getJSONObject(JsonTool.getJSONObject(data, "semantic"), "intent");
    }

    protected String intentValue(String key) {
        return JsonTool.getJsonValue(getIntent(), key);
    }

    /**
     * data.result of the protocol, or null.
     */
    protected JSONObject resultObject() {
        return JsonTool.getJSONObject(JsonTool.getJSONObject(data, "data"), "result");
    }

    /**
     * data.result as it stands (object, array or text), or null.
     */
    protected Object resultValue() {
        JSONObject body = JsonTool.getJSONObject(data, "data");
        return body == null ? null : body.opt("result");
    }

    protected String generalText() {
        return JsonTool.getJsonValue(JsonTool.getJSONObject(data, "general"), "text");
    }

    @Override
    public String toString() {
        // Gives "null" when parse has not run.
        return String.valueOf(data);
    }
}
