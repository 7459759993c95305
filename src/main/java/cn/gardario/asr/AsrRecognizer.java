/*
 * Runs one recognition session at a time. start builds a RecognitionWorker from the shared
 * RecognizerParams and then starts the RecognitionThread whose audio feeds that worker; stop,
 * cancel and startFromList end or drive the session. Most worker and input events are queued as
 * handler messages that MessageHandler handles later, but audio and log data go straight to the
 * AsrCallback. A TimeoutTimer starts when recognition is asked to stop and is cancelled when a
 * result code is delivered.
 */
package cn.gardario.asr;

import android.content.Context;
import android.util.SparseArray;

import cn.gardario.asr.utils.LogUtil;
import cn.gardario.asr.utils.NetworkUtil;
import cn.gardario.common.USCSpeakerInfoSetting;
import cn.gardario.common.USCSpeakerInformation;

import java.util.List;
import java.util.Map;

public class AsrRecognizer implements DataUploadListener, WorkerListener, ControlListener {
    private static final String TAG = "RecognizerAsr";

    public static int maxTimeout = 60000;
    public static int minTimeout = 10000;

    /**
     * Its request info is copied into params at each start. It is combined with the response info
     * into speakerInfo when a session ends with code 0.
     */
    USCSpeakerInfoSetting speakerInfoSetting = new USCSpeakerInfoSetting();

    static {
        System.loadLibrary("uscasr");
    }

    private TextListener listener = null;
    private TextListener defaultListener = null;

    RecognitionWorker worker = null;
    private RecognitionThread inputSource = null;
    AsrCallback callback = null;

    RecognizerParams params = null;
    String lastResult = "";

    /**
     * False from startWorker until stop, cancel or a delivered result code sets it back to true.
     */
    boolean idle = true;

    private TimeoutListener timeoutCallback = new TimeoutCallback(this);

    /**
     * Started by stopWorker while the final result is awaited. It is cleared by start, and
     * cancelled by cancel or when MessageHandler delivers a result code.
     */
    TimeoutTimer engine = new TimeoutTimer(timeoutCallback);

    private static final int MSG_RECORD_STATE = 1;
    private static final int MSG_STOP = 2;
    private static final int MSG_ERROR = 3;
    private static final int MSG_END = 5;
    private static final int MSG_RESULT = 11;
    private static final int MSG_FINISH = 12;
    private static final int MSG_SPEECH_END = 13;
    private static final int MSG_CANCEL = 14;
    private static final int MSG_TIMEOUT = 15;
    private static final int MSG_PARTIAL = 16;
    private static final int MSG_VAD_TIMEOUT = 21;
    private static final int MSG_VOLUME = 22;
    private static final int MSG_STOP_TIMEOUT = 23;
    private static final int MSG_VOLUME_CHANGE = 24;
    /**
     * Given to the RecognizerHandler in the constructor, so it handles what sendMessage and
     * sendSignal post.
     */
    public MessageCallback messageCallback = new MessageHandler(this);

    private RecognizerHandler handler;

    public AsrRecognizer(Context context, RecognizerParams params) {
        NetworkUtil.init(context);
        handler = new RecognizerHandler(messageCallback);
        this.params = params;
    }

    public void setPunctuation(boolean enable) {
        params.setPunctuation(enable);
    }

    public String getVersion() {
        return "1.3.29";
    }

    /**
     * Each call builds a new DataUploader with this object as its listener and uploads under the
     * current params.appId, so setAppId has to come first.
     */
    public void setMapParams(Map params) {
        DataUploader provider = new DataUploader();
        provider.setListener(this);
        provider.upload(this.params.appId, params);
    }

    public void setSparseParams(SparseArray params) {
        DataUploader provider = new DataUploader();
        provider.setListener(this);
        provider.upload(this.params.appId, params);
    }

    public void setStringParams(String params) {
        DataUploader provider = new DataUploader();
        provider.setListener(this);
        provider.upload(this.params.appId, params);
    }

    public void setCallback(AsrCallback callback) {
        this.callback = callback;
    }

    public void setTimeout(int timeout) {
        // Clamps to [minTimeout, maxTimeout]: with the defaults, 5000 becomes 10000 and 90000
        // becomes 60000.
        if (timeout > maxTimeout) {
            timeout = maxTimeout;
        }
        else if (timeout < minTimeout) {
            timeout = minTimeout;
        }
        engine.setTimeoutMs(timeout);
    }

    public int getTimeout() {
        return engine.getTimeoutMs();
    }

    private void stopInputSource() {
        if (inputSource != null) {
            inputSource.release();
        }
    }

    /**
     * The old input is released and the timer cleared before the new worker is built. The worker
     * is started before the source, so audio from the new source finds it.
     */
    public void start(RecognitionThread source) {
        LogUtil.d(TAG, "start inputSource : " + source);
        stopInputSource();
        engine.clearTimer();
        startWorker();
        inputSource = source;
        inputSource.start();
    }

    private void startWorker() {
        abortWorker();

        params.asrReqSpeakerInfo = speakerInfoSetting.getReqInfo();
        params.networkType = NetworkUtil.getNetworkType();
        // Restores the listener that cancel may have cleared, then resets per-session state.
        listener = defaultListener;
        speakerInfo = null;
        idle = false;
        lastResult = "";
        worker = new RecognitionWorker(params);
        worker.setListener(this);
        worker.start();
    }

    /**
     * Handles prerecorded data: the list goes to a fresh worker and stopRecognition is called on
     * it directly. No input source is involved and, unlike stopWorker, the timeout timer is not
     * started.
     */
    public void startFromList(List list) {
        startWorker();
        worker.setDataList(list);
        worker.stopRecognition();
    }

    public void stop() {
        stopInput();
        stopWorker();
    }

    /**
     * Clears the listener so partial text stops and cancels the timer so no timeout code follows.
     * It then tears down input and worker and drops the messages already queued.
     */
    public void cancel() {
        listener = null;
        idle = true;
        engine.cancel();
        cancelInput();
        abortWorker();
        clearPending();
    }

    private void clearPending() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void stopInput() {
        idle = true;
        if (inputSource != null) {
            inputSource.requestStop();
        }
    }

    final void stopWorker() {
        idle = true;
        // Only a worker not yet stopped is stopped, so a repeated call does not restart the timer.
        if (worker != null && !worker.isStopped()) {
            worker.stopRecognition();
            engine.start();
        }
    }

    final void cancelInput() {
        if (inputSource != null) {
            inputSource.release();
        }
    }

    final void abortWorker() {
        if (worker != null && !worker.isCancelled()) {
            worker.cancel();
        }
    }

    public void setServer(String ip, int port) {
         params.setServer(new String(ip), port);
    }

    /**
     * Reads the field once, so the null check and the call use the same reference.
     */
    protected void notifyResult(String result) {
        TextListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onText(result);
        }
    }

    protected void notifyCancel() {
        if (callback != null) {
            callback.onVadEnd();
        }
    }

    public void setAppId(String id) {
        params.appId = new String(id);
    }

    public void setMode(int mode) {
        params.mode = mode;
    }

    public void setRequestType(int type) {
        params.requestType = type;
    }

    public String getLastResult() {
        return lastResult;
    }

    public void setTimeouts(int speech, int input) {
        params.speechTimeout = speech;
        params.inputTimeout = input;
    }

    public void setWaitTime(int milliSeconds) {
        params.waitTime = milliSeconds;
    }

    public void setModelType(String value) {
        params.modelType = value;
    }

    /**
     * Queues the event for MessageHandler instead of handling it on the calling thread; sendSignal
     * does the same without a payload.
     */
    private void sendMessage(int what, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    @Override
    public void onVolumeChange(int volume) {
        // Posted as code 24, which MessageHandler passes on as callback.onUploadError with this
        // value.
        sendMessage(MSG_VOLUME_CHANGE, volume);
    }

    private void sendSignal(int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    @Override
    public void setFarField(boolean far) {
        // Code 1: true reaches callback.onSpeechEnd, false ends the session with -61001.
        sendMessage(MSG_RECORD_STATE, far);
    }

    @Override
    public void onStart() {
        // Code 2 makes MessageHandler call stopWorker and then callback.onVadStart.
        sendSignal(MSG_STOP);
    }

    @Override
    public void onStop() {
        // Code 3 aborts the worker and reports -61002.
        sendSignal(MSG_ERROR);
    }

    @Override
    public void onIdle() {
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void onStopTimeout() {
        // Code 23 cancels the whole session, then reports -30002.
        sendSignal(MSG_STOP_TIMEOUT);
    }

    @Override
    public void onAudioData(boolean available, byte[] packet, int position, int size) {
        // Only packets flagged available reach the worker, but the callback below receives every
        // packet, on the calling thread.
        if (worker != null) {
            if (available) {
                worker.addData(packet);
            }
        }

        AsrCallback currentCallback = callback;
        if (currentCallback != null) {
            currentCallback.onAudioData(available, packet, position, size);
        }
    }

    @Override
    public void onVadTimeout(VAD vad) {
        sendSignal(MSG_VAD_TIMEOUT);
    }

    @Override
    public void onResultCode(int code) {
        // Input is asked to stop at once; the code itself is reported later as message 13, which
        // also releases the input.
        stopInput();
        sendMessage(MSG_SPEECH_END, code);
    }

    @Override
    public void onVolumeUpdate(int vol) {
        sendMessage(MSG_VOLUME, vol);
    }

    @Override
    public void onResult(String result, boolean islast) {
        RecognitionResult partial = new RecognitionResult();
        partial.text = result;
        partial.isFinal = islast;
        sendMessage(MSG_RESULT, partial);
    }

    @Override
    public void onFinish() {
        sendSignal(MSG_FINISH);
    }

    @Override
    public void onRecognizerStop() {
        // Code 5 ends up as callback.onVadEnd through notifyCancel.
        sendSignal(MSG_END);
    }

    public boolean isIdle() {
        return idle;
    }

    @Override
    public void onPartialResult(String result) {
        // Code 16 delivers the text to the TextListener rather than to the AsrCallback.
        sendMessage(MSG_PARTIAL, result);
    }

    public void setListener(TextListener listener) {
        this.defaultListener = listener;
        this.listener = listener;
    }

    public USCSpeakerInfoSetting getSpeakerInfoSetting() {
        return speakerInfoSetting;
    }

    protected USCSpeakerInformation speakerInfo = null;

    public USCSpeakerInformation getSpeakerInfo() {
        return speakerInfo;
    }

    @Override
    public void onLogData(int logType, int len, Object obj) {
        if(callback != null) {
            callback.onLogData(logType, len, obj);
        }
    }
}
