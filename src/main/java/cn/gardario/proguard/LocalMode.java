/*
 * parseIntent reads confirm, select, freetext and tts from the protocol's top level. It picks the
 * kind from which of these is present, and it may copy the free text into the base text fields.
 * Each group of getters returns one field: the kind, the confirm, the selection or the free text.
 */
package cn.gardario.proguard;

import cn.gardario.common.JsonTool;

import org.json.JSONObject;

/**
 * A local UI command: kind 0 is a confirm ("ok", "cancel", "send", "clean"), kind 1 is free text,
 * kind 2 is a 1-based list selection. The sessions read the kind, the confirm, the selection and
 * the text under several names.
 */
public class LocalMode extends Mode {

    /**
     * Stays 1 (free text) when neither confirm nor select is present.
     */
    private int localType = 1;
    private String confirm;
    private String select;
    private String freeText;
    private String tts;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        confirm = JsonTool.getJsonValue(data, "confirm");
        select = JsonTool.getJsonValue(data, "select");
        freeText = JsonTool.getJsonValue(data, "freetext");
        tts = JsonTool.getJsonValue(data, "tts");
        // confirm takes precedence: when both confirm and select are present, the kind is 0.
        if (confirm != null) {
            localType = 0;
        } else if (select != null) {
            localType = 2;
        }
        String message = JsonTool.getJsonValue(data, "message");
        // A missing freetext falls back to "message", so getFreeText can return the message.
        if (freeText == null) {
            freeText = message;
        }
        // Only an empty base text is replaced, because Mode.parse filled text before it called
        // parseIntent; a protocol with its own text keeps it.
        if (freeText != null && "".equals(text)) {
            text = freeText;
            inputText = freeText;
            question = freeText;
            query = freeText;
        }
    }

    public int getLocalType() {
        return localType;
    }

    /**
     * This getter and the int getters that follow all return localType.
     */
    public int getType() {
        return localType;
    }

    public int getAction() {
        return localType;
    }

    public int getKeyType() {
        return localType;
    }

    public int getDomainType() {
        return localType;
    }

    public int getResult() {
        return localType;
    }

    public int getCode() {
        return localType;
    }

    public String getConfirm() {
        return confirm;
    }

    /**
     * Alias of getConfirm, as is getChoice.
     */
    public String getCommand() {
        return confirm;
    }

    public String getChoice() {
        return confirm;
    }

    public String getSelect() {
        return select;
    }

    /**
     * These return the 1-based selection as unparsed text.
     */
    public String getSelection() {
        return select;
    }

    public String getSelectNumber() {
        return select;
    }

    public String getIndex() {
        return select;
    }

    public String getNumber() {
        return select;
    }

    public String getFreeText() {
        return freeText;
    }

    /**
     * These return the free text, or the message when freetext was absent.
     */
    public String getInputText() {
        return freeText;
    }

    public String getAsrText() {
        return freeText;
    }

    public String getInputContent() {
        return freeText;
    }

    public String getName() {
        return freeText;
    }

    public String getTts() {
        return tts;
    }
}
