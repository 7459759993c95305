/*
 * Relays every callback of the fix recognizer one to one to its owning UnifiedRecognizer, except
 * that end and result go to the fix-specific handlers and the recording-data start event is
 * dropped.
 */
package cn.gardario.proguard;

import cn.gardario.asr.fix.pro.USCRecognizerListener;
import cn.gardario.common.USCError;

import java.util.List;

/**
 * Adapter that forwards the fix recognizer's events to UnifiedRecognizer, routing end and result to
 * the fix handlers.
 */
class FixListenerAdapter implements USCRecognizerListener {
    /**
     * Owner that receives every forwarded event; it is set once in the constructor.
     */
    final UnifiedRecognizer recognizer;
    FixListenerAdapter(UnifiedRecognizer owner) {
        recognizer = owner;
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

    public void onEnd(USCError usc) {
        recognizer.onFixEnd(usc);
    }

    /**
     * This event is not forwarded to the owner.
     */
    public void onRecordingDataStart() {
    }

    /**
     * This listener has no data list to hand over, so null is passed.
     * UnifiedRecognizer.onRecordingStop must therefore accept null.
     */
    public void onRecordingStop() {
        recognizer.onRecordingStop(null);
    }

    public void onResult(List list, float f) {
        recognizer.onFixResult(list, f);
    }
}
