/*
 * Runnable that handles the end of the online recognition step, doing nothing once the recognizer
 * is cancelled. On success it reports the text, then gets a protocol string from the callback. A
 * non-empty string goes straight to onPVRResult; an empty one, with PVR enabled, starts a
 * SemanticQueryThread against the PVR server. A failure goes to recognizer.onError.
 */
package cn.gardario.proguard;

import android.text.TextUtils;

import cn.gardario.common.USCError;
import cn.gardario.common.logpush.UscLogPush;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.RecognizerPreference;
import cn.gardario.preference.ServerConfig;

class NetEndHandler implements Runnable {
    final USCError error;
    final UnifiedRecognizer recognizer;
    NetEndHandler(UnifiedRecognizer owner, USCError usc) {
        recognizer = owner;
        error = usc;
    }

    public void run() {
        String s;
        if(error == null)
            LogUtil.d("Recognizer", (new StringBuilder()).append("onNetEnd: error ").append(error).toString());
        else
            LogUtil.e("Recognizer", (new StringBuilder()).append("onNetEnd: error ").append(error).toString());
        if(recognizer.cancelled) {
            LogUtil.w("Recognizer", (new StringBuilder()).append("mResultCancel=").append(recognizer.cancelled).append(", ").append("Recognizer has been canceled!").toString());
            return;
        }
        if(error == null) {
            if(recognizer.callback != null) {
                recognizer.callback.onRecognitionResult(1, recognizer.customText);
                s = recognizer.callback.onlineTrans2Protocol(recognizer.type, recognizer.customText);
            } else {
                s = "";
            }
            // An empty string, including the case with no callback, means no local answer; with
            // PVR disabled nothing more is reported.
            if(TextUtils.isEmpty(s)) {
                if(!recognizer.pvrEnabled)
                    return;
                // Any earlier query is asked to cancel before the field points to the new one.
                if(recognizer.task != null)
                    recognizer.task.requestCancel();
                String voice_id = "";
                // The voice id is option 17 of the mix recognizer when there is one, else of the
                // usc recognizer; null becomes an empty string.
                if(recognizer.mixRecognizer != null)
                    voice_id = (String)recognizer.mixRecognizer.getOption(17);
                else
                if(recognizer.uscRecognizer != null)
                    voice_id = (String)recognizer.uscRecognizer.getOptionValue(17);
                if(voice_id == null)
                    voice_id = "";
                LogUtil.d("Recognizer", (new StringBuilder()).append("voiceId: ").append(voice_id).toString());
                UscLogPush.addVoiceLog("voiceId", voice_id);
                recognizer.setScenario(RecognizerPreference.nluParamScenario);
                recognizer.task = new SemanticQueryThread(recognizer.resultListener, recognizer.customText, recognizer.recordingDir, recognizer.appKey, recognizer.userId, recognizer.imei, recognizer.channel, recognizer.appName, recognizer.gpsLat, recognizer.gpsLng, recognizer.city, voice_id, recognizer.userDataKey, recognizer.userDataValue, recognizer.token, recognizer.pvrText, recognizer.scenario, recognizer.lastText, recognizer.partialText);
                recognizer.task.setServer(ServerConfig.pvrHost, ServerConfig.pvrPort);
                // Cancel is checked again here, so a cancel seen at this point keeps the new query
                // from starting.
                if(recognizer.cancelled)
                    LogUtil.w("Recognizer", (new StringBuilder()).append("mResultCancel=").append(recognizer.cancelled).append(",").append("Recognizer has been canceled!").toString());
                else
                    recognizer.task.start();
            } else
            if(recognizer.callback != null)
                recognizer.callback.onPVRResult(1, s);
        } else {
            // The default message is written into the passed error object itself. The code is
            // shifted down by 1000000, so 1002001 becomes 2001.
            if(TextUtils.isEmpty(error.msg))
                error.msg = "\u7F51\u7EDC\u5F02\u5E38\uFF0C\u8BF7\u91CD\u8BD5";
            recognizer.onError(1, new ErrorUtil(error.code - 1000000, error.msg));
        }
    }
}
