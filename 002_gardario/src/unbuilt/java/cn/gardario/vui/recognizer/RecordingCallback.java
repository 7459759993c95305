/*
 * Follows the recorder's lifecycle and keeps RecognizerTalk's recording and wakeup flags in step
 * with it. When recording stops, it can start a talk session queued through nendAutoStart. It also
 * starts the wakeup recognizer that startWakeupByCommand postponed by setting needStartWakeup.
 */
package cn.gardario.vui.recognizer;

import cn.gardario.common.util.LogUtil;
import cn.gardario.proguard.RecordingListener;

class RecordingCallback implements RecordingListener {

    final RecognizerTalk talk;

    RecordingCallback(RecognizerTalk recognizerTalk) {
        talk = recognizerTalk;
    }

    @Override
    public void onRecordingStart() {
        LogUtil.d("RecognizerTalk", "onBaseRecordingStart ");
        if (talk.mWakeupListener != null) {
            talk.mWakeupListener.onStart();
        }
        // The flag is set after the listener returns; startWakeupByCommand reads it to decide
        // whether to defer.
        talk.isRecordingStarted = true;
    }

    @Override
    public void onRecordingStop() {
        LogUtil.d("RecognizerTalk", "onBaseRecordingStop  need start wakeup  " + talk.needStartWakeup);
        // Stopping has finished, so the stopping and started flags are cleared before the listener
        // hears onStop.
        talk.mWakeUpIsStopping = false;
        talk.isRecordingStarted = false;
        if (talk.mWakeupListener != null) {
            talk.mWakeupListener.onStop();
        }
        talk.mWakeUpIsStart = false;
        if (talk.nendAutoStart) {
            LogUtil.d("RecognizerTalk", "Wakeup Stoped, Auto Start Talk");
            talk.start(talk.autoStart_type, talk.autoStart_lat, talk.autoStart_lng, talk.autoStart_city);
            // The stored start arguments are reset to empty strings once they have been passed to
            // start.
            talk.autoStart_type = talk.autoStart_lat = talk.autoStart_lng = talk.autoStart_city = "";
        }
        // a wakeup request arrived while recording was running: start it now
        if (talk.needStartWakeup) {
            talk.needStartWakeup = false;
            talk.mWakeUpIsStart = true;
            // Same sequence as the immediate path in startWakeupByCommand: recording model off,
            // the recorder's voice queue handed to the recognizer, the listener reattached, then
            // recording and recognition started in that order.
            talk.mWakeUpRecognizer.setWakeupRecordingModel(false);
            talk.mVoiceQueue = talk.mRecordManager.getVoiceQueue();
            talk.mWakeUpRecognizer.setRecordingQueue(talk.mVoiceQueue);
            talk.mRecordManager.setRecordingListener(talk.mRecordingListener);
            talk.mRecordManager.startRecording();
            talk.mWakeUpRecognizer.start();
        }
    }

    @Override
    public void onRecordingError() {
        LogUtil.d("RecognizerTalk", "onBaseRecordingError");
        // Only the wakeup flag is cleared here; isRecordingStarted keeps its value.
        talk.mWakeUpIsStart = false;
    }
}
