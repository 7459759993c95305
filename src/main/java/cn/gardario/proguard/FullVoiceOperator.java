/*
 * Implements the client-facing IFullVoiceOperate by acting on FullVoiceCenter's shared state.
 * inScene and exitScene keep center.sceneStack as a history of udid-to-protocol maps. They reparse
 * the active scene's protocol into the center's lists and inform the scene view. exitScene resumes
 * the previous scene by popping it and entering it again. The message methods wrap replies into a
 * display protocol for the view, and the setters store the AIDL listener and callbackTextEnabled
 * on the center.
 */
package cn.gardario.proguard;

import android.util.Log;

import cn.gardario.common.DataTool;
import cn.gardario.common.JsonTool;
import cn.gardario.vui.fullvoice.IFullVoiceListener;
import cn.gardario.vui.fullvoice.IFullVoiceOperate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONObject;

class FullVoiceOperator implements IFullVoiceOperate {
    final FullVoiceCenter center;

    FullVoiceOperator(FullVoiceCenter fullVoiceCenter) {
        this.center = fullVoiceCenter;
    }

    /**
     * Throws ClassCastException for objects that are not an IFullVoiceListener.
     */
    public void setFullVoiceListener(Object listener) {
        center.listener = (IFullVoiceListener) listener;
    }

    /**
     * The lists are cleared first because parseProtocol only appends. The view is told after the
     * upload starts, and isUserView reports whether map words were sent.
     */
    public void inScene(String udid, String protocal) {
        Set entrys;
        center.clearLists();
        Log.d("FullVoiceCenter", "inScene udid : " + udid + "protocal :" + protocal);

        Map map = new HashMap();
        map.put(udid, protocal);
        if (center.sceneStack.isEmpty()) {
            center.sceneStack.push(map);
        } else {
            // Any entry already holding this udid is removed, so the scene appears only once, on
            // top. The index is stepped back after a removal so no entry is skipped.
            for (int i = 0; i < center.sceneStack.size(); i++) {
                Map item = (Map) center.sceneStack.get(i);
                if (item != null) {
                    entrys = item.entrySet();
                    Iterator it = entrys.iterator();
                    while (it.hasNext()) {
                        Entry mentry = (Entry) it.next();
                        if (udid.equals(mentry.getKey())) {
                            center.sceneStack.remove(i--);
                            break;
                        }
                    }
                }
            }
            center.sceneStack.push(map);
        }
        center.parseProtocol(protocal);
        boolean isUserView = center.uploadUserView();
        if (center.sceneView != null) {
            center.sceneView.inScene(udid, center.sceneCommandList, center.sceneTypeList, true, isUserView);
        }
    }

    /**
     * Removes every entry with this udid wherever it sits, then pops the new top and re-enters it
     * through inScene, which pushes it back. For example, [A,B,C] with C exiting becomes [A,B], B
     * is popped and then pushed again. If the stack empties, the view stays exited with cleared
     * lists.
     */
    public void exitScene(String udid) {
        Set entrySet;
        Log.d("FullVoiceCenter", "exitScene udid : " + udid);
        center.clearLists();
        if (center.sceneView != null) {
            center.sceneView.exitScene();
        }

        // Removing at index i shifts the following entries down, so the index is stepped back to
        // check the element that moved into place.
        for (int i = 0; i < center.sceneStack.size(); i++) {
            if (((Map) center.sceneStack.get(i)).containsKey(udid)) {
                center.sceneStack.remove(i--);
            }
        }
        if (!center.sceneStack.isEmpty()) {
            Log.d("FullVoiceCenter", "mStack is not Empty");
            Map map = (Map) center.sceneStack.pop();
            if (map != null) {
                entrySet = map.entrySet();
                Iterator it = entrySet.iterator();
                while (it.hasNext()) {
                    Entry item = (Entry) it.next();
                    inScene((String) item.getKey(), (String) item.getValue());
                }
            }
        }
    }

    public void setSceneFreeText() {
        if (center.sceneView != null) {
            center.sceneView.setSceneFreeText();
        }
    }

    /**
     * Only DOMAIN_FULLVOICE protocols are rewritten, into a display message echoing the user's
     * text with a fixed reply; other protocols reach the view unchanged.
     */
    public void onUnknownMessage(String config, String protocal) {
        JSONObject jsonObject = JsonTool.parseToJSONObject(protocal);
        if (JsonTool.getJsonValue(jsonObject, "service", "").equals("DOMAIN_FULLVOICE")) {
            protocal = DataTool.formatString(
                    "{\"rc\":0,\"text\":\"{0}\",\"service\":\"DOMAIN_FULLVOICE\",\"general\":{\"type\":\"DOMAIN_FULLVOICE_SHOW\",\"text\":\"{1}\"},\"history\":\"DOMAIN_FULLVOICE\"}",
                    JsonTool.getJsonValue(jsonObject, "text", ""), "这个问题太难了，我不知道该怎么回答");
        }
        if (center.sceneView != null) {
            center.sceneView.onFullVoiceSceneMessage(protocal);
        }
    }

    /**
     * Always builds a display message, whatever the service, echoing the user's text and a reply
     * that prefixes it with a fixed phrase.
     */
    public void onConfirmMessage(String config, String protocal) {
        JSONObject jsonObject = JsonTool.parseToJSONObject(protocal);
        String formatProtocol = DataTool.formatString(
                "{\"rc\":0,\"text\":\"{0}\",\"service\":\"DOMAIN_FULLVOICE\",\"general\":{\"type\":\"DOMAIN_FULLVOICE_SHOW\",\"text\":\"{1}\"},\"history\":\"DOMAIN_FULLVOICE\"}",
                JsonTool.getJsonValue(jsonObject, "text", ""), "已经为你处理" + JsonTool.getJsonValue(jsonObject, "text", ""));
        if (center.sceneView != null) {
            center.sceneView.onFullVoiceSceneMessage(formatProtocol);
        }
    }

    public void setCallbackText(boolean enabled) {
        center.callbackTextEnabled = enabled;
    }
}
