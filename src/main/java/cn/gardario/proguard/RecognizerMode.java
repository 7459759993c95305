/*
 * Parses the recognition-started event; the recognized message becomes text, inputText, question
 * and query alike.
 */
package cn.gardario.proguard;

import cn.gardario.common.JsonTool;

import org.json.JSONObject;

/**
 * Recognition has started: {"service":"DOMAIN_RECOGNIZER","message":text}.
 */
public class RecognizerMode extends Mode {

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        String message = JsonTool.getJsonValue(data, "message");
        // Without a message, the base values stay as Mode set them.
        if (message != null) {
            text = message;
            inputText = message;
            question = message;
            query = message;
        }
    }
}
