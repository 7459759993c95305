package cn.gardario.proguard;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;

/**
 * Receives PVR request outcomes. Errors are reported with type 1 on the main thread, and results
 * and errors are dropped once the recognizer has been cancelled.
 */
class ResultListenerAdapter implements ResultCallback {
    final UnifiedRecognizer recognizer;
    public void onError(final ErrorUtil errorutil) {
        if(recognizer.cancelled) {
            LogUtil.w("Recognizer", "mResultCancel= " + recognizer.cancelled + ", Recognizer has been canceled!");
            return;
        }
        recognizer.post(new Runnable() {
            public void run() {
                if(recognizer.callback != null)
                    recognizer.callback.onError(1, errorutil);
            }
        });
    }

    public void onSuccess(String s) {
        // A cancel made after the request started suppresses the result, as it does errors.
        if(recognizer.cancelled) {
            LogUtil.w("Recognizer", (new StringBuilder()).append("mResultCancel= ").append(recognizer.cancelled).append(", ").append("Recognizer has been canceled!").toString());
            return;
        } else {
            recognizer.handleOnlinePvrResult(s);
            return;
        }
    }

    ResultListenerAdapter(UnifiedRecognizer owner) {
        recognizer = owner;
    }
}
