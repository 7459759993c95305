/*
 * Runnable that marks recording started on the recognizer, then calls the callback's
 * onRecordingStart if a callback is set.
 */
package cn.gardario.proguard;

class RecordingStartTask implements Runnable {
    final UnifiedRecognizer recognizer;
    RecordingStartTask(UnifiedRecognizer owner) {
        recognizer = owner;
    }

    public void run() {
        recognizer.recordingStarted();
        if(recognizer.callback != null)
            recognizer.callback.onRecordingStart();
    }
}
