/*
 * Bridges the online recognizer's callbacks to the owning UnifiedRecognizer; every event except
 * speech start becomes one call on it, with the arguments unchanged.
 */
package cn.gardario.proguard;

import cn.gardario.common.USCError;
import cn.gardario.pro.USCRecognizerListener;

import java.util.List;

/**
 * Adapter that forwards the online recognizer's events to UnifiedRecognizer. Completion is routed to
 * onNetEnd, and speech start is ignored.
 */
class OnlineListenerAdapter implements USCRecognizerListener {
    /**
     * Set once; every callback goes to this recognizer.
     */
    final UnifiedRecognizer recognizer;
    OnlineListenerAdapter(UnifiedRecognizer owner) {
        recognizer = owner;
    }

    /**
     * Results are handed on as network results through onNetResult, with flag unchanged.
     */
    public void onResult(String s, boolean flag) {
        recognizer.onNetResult(s, flag);
    }

    public void onRecognizerStart() {
        recognizer.onRecognizerStart();
    }

    public void onUpdateVolume(int i) {
        recognizer.onUpdateVolume(i);
    }

    public void onVADTimeout() {
        recognizer.onVadTimeout();
    }

    /**
     * The end of the mix recognizer is treated as the end of the network stage.
     */
    public void onEnd(USCError usc) {
        recognizer.onNetEnd(usc);
    }

    public void onSpeechStart() {
    }

    /**
     * The recorded list is passed through as given. The fix listener passes null instead.
     */
    public void onRecordingStop(List list) {
        recognizer.onRecordingStop(list);
    }

    /**
     * Reports the outcome of a user-data upload to the recognizer.
     */
    public void onUploadUserData(USCError usc) {
        recognizer.onUploadUserData(usc);
    }
}
