/*
 * Forwards scene results from FullVoiceCenter to the client over the center's delivery mode. In
 * "BROADCAST" mode the center's FullVoiceReceiver broadcasts them. In "AIDL" mode they go to the
 * IFullVoiceListener set through FullVoiceOperator. Any other mode drops the call.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;

class FullVoiceCallbackImpl implements FullVoiceCallback {
    final FullVoiceCenter center;

    FullVoiceCallbackImpl(FullVoiceCenter fullVoiceCenter) {
        this.center = fullVoiceCenter;
    }

    public void onTalkResult(String text, String protocal) {
        LogUtil.d("FullVoiceCenter", "talkResult :" + text + ";protocol : " + protocal);
        if (center.messageType.equals("BROADCAST")) {
            center.broadcastHelper.sendBroadcast("cn.gardario.vui.fullvoice.scene.callback", text, protocal);
        } else if (center.messageType.equals("AIDL")) {
            // Needs setFullVoiceListener to have run first, since the center's listener starts out
            // null.
            center.listener.onSceneProtocol(protocal);
        }
    }

    public void onSceneDone(String protocal) {
        if (center.messageType.equals("BROADCAST")) {
            // The done broadcast carries empty text and protocol; only the AIDL path passes
            // protocal on.
            center.broadcastHelper.sendBroadcast("cn.gardario.vui.fullvoice.scene.done", "", "");
        } else if (center.messageType.equals("AIDL")) {
            center.listener.onSceneCommandDone(protocal);
        }
    }

    public void onCancel() {
    }
}
