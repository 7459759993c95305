/*
 * Parses a text answer: the answer comes from the general text, else from unsupportText, and the
 * tts and display type come from the general object.
 */
package cn.gardario.proguard;

import cn.gardario.common.JsonTool;

import org.json.JSONObject;

/**
 * An answer carried in general: chat (kind 1), error (0), DOMAIN_ERROR (2), full voice (4).
 */
public class TalkRequest extends Mode {

    public int kind;
    public String answerText;
    public String showType;
    private String tts;

    public TalkRequest() {
    }

    /**
     * kind is fixed here by the caller; parseIntent never changes it.
     */
    public TalkRequest(int kind) {
        this.kind = kind;
    }

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        JSONObject general = JsonTool.getJSONObject(data, "general");
        answerText = generalText();
        // the SDK's own error protocol (VoiceAssistant) carries its text and code at the top
        if (answerText == null) {
            answerText = JsonTool.getJsonValue(data, "unsupportText");
        }
        // The current resultCode is passed as the default for errorcode, and answerText is the
        // default for tts below.
        resultCode = JsonTool.getJsonValue(data, "errorcode", resultCode);
        showType = JsonTool.getJsonValue(general, "type");
        tts = JsonTool.getJsonValue(general, "tts", answerText);
    }

    public String getAnswer() {
        return answerText;
    }

    public String getQuestion() {
        return question;
    }

    public String getTts() {
        return tts;
    }
}
