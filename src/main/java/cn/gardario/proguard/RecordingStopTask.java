/*
 * Runnable that marks recording stopped on the recognizer, then calls onRecordingStop when a
 * callback is set.
 */
package cn.gardario.proguard;

class RecordingStopTask implements Runnable {
    final UnifiedRecognizer recognizer;
    RecordingStopTask(UnifiedRecognizer owner) {
        recognizer = owner;
    }

    public void run() {
        recognizer.recordingStopped();
        if(recognizer.callback != null)
            recognizer.callback.onRecordingStop();
    }
}
