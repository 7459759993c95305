/*
 * Runnable that marks the recognizer's recording stopped, then calls onCancel only when the
 * cancelCallback flag is set and a callback exists; otherwise it logs both values.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;

class CancelCallbackTask implements Runnable {
    final UnifiedRecognizer recognizer;
    CancelCallbackTask(UnifiedRecognizer owner) {
        recognizer = owner;
    }

    public void run() {
        recognizer.recordingStopped();
        if(recognizer.cancelCallback && recognizer.callback != null)
            recognizer.callback.onCancel();
        else
            LogUtil.d("Recognizer", (new StringBuilder()).append("mCancelCallback: ").append(recognizer.cancelCallback).append(", ").append("mRecognizerListener ").append(recognizer.callback).toString());
    }
}
