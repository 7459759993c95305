package cn.gardario.proguard;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;

/**
 * Receives PVR request outcomes. Errors are always reported with type 1, and results are dropped
 * once the recognizer has been cancelled.
 */
class ResultListenerAdapter implements ResultCallback {
    final UnifiedRecognizer recognizer;
    public void onError(ErrorUtil errorutil) {
        if(recognizer.callback != null)
            recognizer.callback.onError(1, errorutil);
    }

    public void onSuccess(String s) {
        // A cancel made after the request started suppresses the result but not errors.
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
