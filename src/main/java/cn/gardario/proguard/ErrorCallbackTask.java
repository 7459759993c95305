/*
 * Runnable that marks the recognizer's recording stopped, then passes the stored error type and
 * ErrorUtil to the callback's onError if a callback is set.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.ErrorUtil;

class ErrorCallbackTask implements Runnable {

    final int errorCode;
    final ErrorUtil errorUtil;
    final UnifiedRecognizer recognizer;
    ErrorCallbackTask(UnifiedRecognizer owner, int i, ErrorUtil erroruti1) {
        recognizer = owner;
        errorCode = i;
        errorUtil = erroruti1;
    }

    public void run() {
        recognizer.recordingStopped();
        if(recognizer.callback != null)
            recognizer.callback.onError(errorCode, errorUtil);
    }
}
