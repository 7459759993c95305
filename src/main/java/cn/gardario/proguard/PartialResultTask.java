/*
 * Runnable that first lets the recognizer record the partial text through onPartialResult, then
 * forwards the text to the callback if one is set.
 */
package cn.gardario.proguard;

class PartialResultTask implements Runnable {
    final String text;
    final UnifiedRecognizer recognizer;
    PartialResultTask(UnifiedRecognizer owner, String s) {
        recognizer = owner;
        text = s;
    }

    public void run() {
        recognizer.onPartialResult(text);
        if(recognizer.callback != null)
            recognizer.callback.onRecognitionParticalResult(text);
    }
}
