/*
 * Runnable that passes a PVR result to the callback as type 1. Empty text is replaced by a fixed
 * error JSON with code 5000, and text that isValidJson rejects by one with code 5001; both have rc
 * 1 and service cn.gardario.error.
 */
package cn.gardario.proguard;

import android.text.TextUtils;

class PvrResultTask implements Runnable {
    final String text;
    final UnifiedRecognizer recognizer;
    PvrResultTask(UnifiedRecognizer owner, String s) {
        recognizer = owner;
        text = s;
    }

    public void run() {
        String s = text;
        if(TextUtils.isEmpty(text))
            s = "{\"rc\": 1,\"text\": \"\",\"service\": \"cn.gardario.error\",\"code\": \"ANSWER\",\"error\": {\"code\": \"5000\",\"message\": \"\u6682\u65f6\u65e0\u6cd5\u83b7\u53d6\u8bed\u4e49\u7ed3\u679c\"}}";
        else
        if(!recognizer.isValidJson(text))
            s = "{\"rc\": 1,\"text\": \"\",\"service\": \"cn.gardario.error\",\"code\": \"ANSWER\",\"error\": {\"code\": \"5001\",\"message\": \"\u8bed\u4e49\u7ed3\u679c\u683c\u5f0f\u9519\u8bef\"}}";
        if(recognizer.callback != null)
            recognizer.callback.onPVRResult(1, s);
    }
}
