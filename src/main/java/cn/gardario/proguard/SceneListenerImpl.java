/*
 * Handles scene events from FullVoiceReceiver in BROADCAST mode, updating the same FullVoiceCenter
 * state that FullVoiceOperator uses. Unlike the operator, inScene takes its udid from the parsed
 * sceneUdid. exitScene also reactivates the new top scene in place with peek, rather than popping
 * it and entering it again.
 */
package cn.gardario.proguard;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

class SceneListenerImpl implements SceneListener {
    final FullVoiceCenter center;

    SceneListenerImpl(FullVoiceCenter fullVoiceCenter) {
        this.center = fullVoiceCenter;
    }

    /**
     * Example: stack [A,B,C] with C exiting leaves [A,B], and B is shown again with lists rebuilt
     * from its protocol. sceneUdid changes only if B's protocol carries one.
     */
    public void exitScene(String udid) {
        Set set;
        center.clearLists();

        if (center.sceneView != null) {
            center.sceneView.exitScene();
        }

        // After removing at index i, step back so the entry that shifts into position i is checked.
        for (int i = 0; i < center.sceneStack.size(); i++) {
            if (((Map) center.sceneStack.get(i)).containsKey(udid)) {
                center.sceneStack.remove(i);
                i--;
            }
        }

        if (!center.sceneStack.isEmpty()) {
            Log.d("FullVoiceCenter", "mStack is not Empty");
            Map map = (Map) center.sceneStack.peek();
            if (map != null) {
                set = map.entrySet();
                for (Iterator it = set.iterator(); it.hasNext();) {
                    Entry item = (Entry) it.next();
                    // The top scene is reparsed and stays on the stack. It is shown under
                    // its own key.
                    center.parseProtocol((String) item.getValue());

                    boolean isUserView = center.uploadUserView();
                    if (center.sceneView != null) {
                        center.sceneView.inScene((String) item.getKey(), center.sceneCommandList,
                                center.sceneTypeList, true, isUserView);
                    }
                }
            }
        }
    }

    /**
     * Parsing comes first because the stack key and the udid given to the view come from
     * sceneUdid. A protocol without one reuses the previous scene's udid, so it replaces that
     * scene's stack entry.
     */
    public void inScene(String protocol) {
        Set set;
        center.clearLists();
        center.parseProtocol(protocol);

        Map map = new HashMap();
        map.put(center.sceneUdid, protocol);
        if (center.sceneStack.isEmpty()) {
            center.sceneStack.push(map);
        } else {
            for (int i = 0; i < center.sceneStack.size(); i++) {
                Map item = (Map) center.sceneStack.get(i);
                if (item != null) {
                    set = item.entrySet();
                    for (Iterator it = set.iterator(); it.hasNext();) {
                        Entry mentry = (Entry) it.next();
                        // A udid match removes the matched entry from the stack.
                        if (center.sceneUdid.equals(mentry.getKey())) {
                            center.sceneStack.remove(i);
                            i--;
                            break;
                        }
                    }
                }
            }
            center.sceneStack.push(map);
        }

        boolean isUserView = center.uploadUserView();
        if (center.sceneView != null) {
            center.sceneView.inScene(center.sceneUdid, center.sceneCommandList,
                    center.sceneTypeList, true, isUserView);
        }
    }

    /**
     * Passed to the view unchanged, unlike FullVoiceOperator's message methods.
     */
    public void onSceneMessage(String protocol) {
        if (center.sceneView != null) {
            center.sceneView.onFullVoiceSceneMessage(protocol);
        }
    }
}
