/*
 * Base for voice sessions: putMode records the recognized text and mode type, and subclasses
 * override putMode and canHandle to answer their own mode types. Both subclasses call
 * super.putMode first, so the text is stored before any output. Answers leave through
 * outputProtocol, which adds the recognized text as data.text and passes the JSON to the
 * SessionCallback; release then tells the callback the session is finished. processUnsupportInput
 * counts failed inputs and reasks with a prompt chosen from promptType until the count runs out.
 */
package cn.gardario.proguard;

import cn.gardario.common.JsonTool;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SpeechPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseSession {
    
    /**
     * Without a listener, outputs are only logged as a warning and release notifies no one.
     */
    protected SessionCallback listener = null;

    private String inputText;

    protected String sourceName = "";
    protected String modeId;
    private String type;
    protected String requestId;

    protected String pendingText;

    private String outputJson;
    private String outputType;
    private String outputCode;
    /**
     * While this is false, outputProtocol sends each answer at once; release sets it back to
     * false.
     */
    private boolean outputPending;

    protected boolean finished = false;
    protected boolean finishedFlag;
    protected boolean active;
    protected boolean uiHandleFlag;

    protected int talkUnsupportCount = SpeechPrefs.DEFAULT_TALK_COUNT; // 指令不支持时可尝试次数
    protected int counter = 0;
    /**
     * Set by subclasses when they show a prompt; its prefix chooses the reask prompt in
     * buildUnsupportProtocol.
     */
    protected String promptType;

    /**
     * 对应于具体的处理mode方法.
     *
     * @param mode 传过来要被解析的mode
     */
    public void putMode(Mode mode) {
        LogUtil.d("BaseSession", "putMode: mode " + mode);
        storeMode(mode);
    }

    /**
     * 保存输入字符和类型.
     *
     * @param mode 传过来要被解析的mode
     */
    public void storeMode(Mode mode) {
        inputText = mode.inputText;
        type = mode.type;
    }

    /**
     * 设置识别字符.
     *
     * @param s 识别字符
     */
    public void setInputText(String s) {
        inputText = s;
    }
    
    public void setPendingText(String s) {
        pendingText = s;
    }
    
    /**
     * Subclasses override this; the base session accepts no mode.
     */
    public boolean canHandle(Mode mode) {
        return false;
    }

    public String getType() {
        return type;
    }
    
    /**
     * 设置Session监听器.
     * 
     * @param l 实现该接口的实例对象
     */
    public void setListener(SessionCallback l) {
        listener = l;
    }

    public String getSourceName() {
        return sourceName;
    }
    
    /**
     * 缓存将要输出的json字符串.
     * 
     * @param outputJson 将要输出的json字符串
     * @param type 当前session的source type
     * @param requestId 当前session的request id
     */
    public void outputProtocol(String outputJson, String type, String requestId) {
        LogUtil.d("BaseSession", "outputProtocal: " + outputJson
                + ", originType " + type + ", code " + requestId);
        this.outputJson = outputJson;
        // Only output that has a data object gets the text added. With a null inputText,
        // org.json's put removes the key, so data then has no text.
        JSONObject jbuf = JsonTool.parseToJSONObject(this.outputJson);
        // 将识别的字符串填写到 data 字段的 text 字段中
        if (jbuf != null && jbuf.has("data")) {
            JSONObject jData = JsonTool.getJSONObject(jbuf,
                    "data");
            jbuf.remove("data");
            if (null != jData) {
                try {
                    jData.put("text", inputText);
                    jbuf.put("data", jData);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }
        this.outputJson = jbuf.toString();
        // Kept so that sendOutput can forward the type and request id along with the JSON.
        this.outputType = type;
        this.outputCode = requestId;
        if (requestId == null) {
            requestId = "";
        }
        if (!outputPending) {
            sendOutput();
        }
    }

    /**
     * 发送数据回调sessionlistener.
     */
    public void sendOutput() {
        LogUtil.d("BaseSession", "outputProtocal");
        if (listener != null) {
            listener.onResult(outputJson, outputType, outputCode);
        } else {
            LogUtil.w("BaseSession", "mListener null!");
        }
    }

    /**
     * 释放session, 置状态为 session引擎空闲.
     */
    public void release() {
        LogUtil.d("BaseSession", "release");
        // Clears the pending state and pendingText, then notifies the listener through onFinish.
        outputPending = false;
        pendingText = null;
        if (listener != null) {
            listener.onFinish();
        }
    }

    public void setUiHandleFlag(boolean flag) {
        uiHandleFlag = flag;
    }
    
    public void setFinished(boolean finished) {
        this.finished = finished;
        this.finishedFlag = finished;
    }
    
    protected void putJson(JSONObject obj, String key, Object value) {
        try {
            obj.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Null and empty values are skipped, so answer or tts keys can be missing when a prompt is
     * empty.
     */
    protected void putStringIfPresent(JSONObject obj, String key, String value) {
        try {
            if (value != null && !"".equals(value)) {
                obj.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Null becomes "", so the key is always written.
     */
    protected void putStringAlways(JSONObject obj, String key, String value) {
        try {
            if (value == null) {
                LogUtil.d("BaseSession", "value is null");
                value = "";
            }
            LogUtil.d("BaseSession", "putJSONObjectDataWithoutCheckEmpty" + value);
            obj.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    protected void addToArray(JSONArray array, Object obj) {
        array.put(obj);
    }
    
    /**
     * Wraps the data and the error code in a talk message under the map source, then sends it like
     * any other output.
     */
    protected void sendMapResult(int type, String data, String originType,
            String originCode) {    
        outputProtocol(TalkOutSession.showTalkMessageAndErrorCode("cn.gardario.map", originCode, data, type).toString(),
                originType, originCode);
    }

    /**
     * The prompt is picked by type prefix. The reask text is only logged. type must not be null:
     * promptType is null until a list has been shown, so processUnsupportInput passes "" then.
     */
    protected BaseOutMode buildUnsupportProtocol(String type, String reask) {
        LogUtil.d("BaseSession", "talkUnsupportProtocal: type " + type
                + ",s " + reask);
        BaseOutMode unsupportOutputProtocol = new BaseOutMode();
        unsupportOutputProtocol.domain = "SESSION_SHOW";
        String ttsStyePrompt = "";
        if (type.startsWith("MUTIPLE")) {                    
            unsupportOutputProtocol.type = "MUTIPLE_UNSUPPORT";
            ttsStyePrompt = SpeechPrefs.getPromptText("choose_number_tts");
        } else if (type.startsWith("CONFIRM")) {
            unsupportOutputProtocol.type = "CONFIRM_UNSUPPORT";
            ttsStyePrompt = SpeechPrefs.getPromptText("confirm_cancel_tts");
        } else if (type.startsWith("INPUT_CONTACT")) {
            ttsStyePrompt = SpeechPrefs.getPromptText("call_input_contact_name_tts");
            unsupportOutputProtocol.type = "INPUT_CONTACT";
        } else {
            // Any other type, including "" when no prompt was shown, gets the cancel prompt and is
            // passed through as the output type.
            ttsStyePrompt = SpeechPrefs.formatPromptText(SpeechPrefs.getPromptText("cancel_operation_tts"));
            unsupportOutputProtocol.type = type;
        } 
        
        // The origin is the error source whichever session sends it; outputProtocol still receives
        // the session's sourceName as its type.
        unsupportOutputProtocol.originType = "cn.gardario.error";
        JSONObject unsupportJsonObject = new JSONObject();
        putStringIfPresent(unsupportJsonObject,
                "answer", ttsStyePrompt);
        putStringIfPresent(unsupportJsonObject, "tts",
                ttsStyePrompt);
        unsupportOutputProtocol.data = unsupportJsonObject;
        return unsupportOutputProtocol;
    }

    protected void processUnsupportInput() {
        LogUtil.d("BaseSession", "processUnsupportInput: mTalkUnsupportCount " + talkUnsupportCount);
        // The count is decremented before the test. With a count of 3, the first two failures
        // reask, and the third sends the failure message and ends the session. ApplicationSession
        // restores the count after a valid selection.
        talkUnsupportCount--;
        if (talkUnsupportCount > 0) {
            BaseOutMode unsorportOutputProtocol = buildUnsupportProtocol(
                    promptType != null ? promptType : "", "可以再说一遍吗");
            outputProtocol(unsorportOutputProtocol.toString(), sourceName, requestId);
        } else {
            BaseOutMode unsorportOutputProtocol = buildUnsupportProtocol(SpeechPrefs.TYPE_UNSUPPORT_FAIL, "抱歉，还是没听明白");
            outputProtocol(unsorportOutputProtocol.toString(), sourceName, requestId);
            release();
        }
    }
}
