/*
 * Passes full-voice events into RecognizerTalk. Scene messages are forwarded as protocol text to
 * the talk listener when one is set, and requests to set or reset scene commands or supply free
 * texts are delegated to the matching RecognizerTalk methods.
 */
package cn.gardario.vui.recognizer;

import cn.gardario.common.util.LogUtil;
import cn.gardario.proguard.FullVoiceCenterListener;
import cn.gardario.proguard.FullVoiceListener;

import java.util.ArrayList;

class FullVoiceCallback implements FullVoiceListener {

    final RecognizerTalk talk;

    FullVoiceCallback(RecognizerTalk recognizerTalk) {
        talk = recognizerTalk;
    }

    public void setFullVoiceCenterListener(Object listener) {
        // The cast throws ClassCastException for an object that is not a FullVoiceCenterListener,
        // while null is stored and clears the listener.
        talk.mFullVoiceCenterListener = (FullVoiceCenterListener) listener;
    }

    public void onFullVoiceScene(String message) {
        LogUtil.d("RecognizerTalk", "onFullVoiceSceneMessage : " + message);
        if (talk.mTalkListener != null) {
            talk.mTalkListener.onTalkProtocal(message);
        }
    }

    public void onSceneCommands(String type, ArrayList contents, ArrayList voiceCodes, boolean appendMode, boolean reInit) {
        talk.setSceneCommands(type, contents, voiceCodes, appendMode, reInit);
    }

    public void onResetSceneCommand() {
        talk.resetSceneCommand();
    }

    public void onSceneFreeTextsRequest() {
        talk.setSceneFreeTexts();
    }

}
