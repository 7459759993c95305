/*
 * Builds one RecognizerParams and shares it with an AsrRecognizer. The engine's callbacks come
 * back through EngineCallbackAdapter into protected hooks that forward to RecognizerEvents.
 * prepare starts a session and picks its input: a recorder-driven AudioRecordSource when
 * vadInEngine is set, otherwise a PushRecognitionThread that feedAudio fills; stop and cancel end
 * it. Settings go through integer keys in setParam and getParam, and audio reported during a
 * session can be kept in audioBuffer and read back with a WAV header in front.
 */
package cn.gardario.asr;

import android.content.Context;
import android.util.SparseArray;

import cn.gardario.asr.utils.LogUtil;
import cn.gardario.asr.utils.NetworkUtil;
import cn.gardario.asr.utils.USCLogDataLisenter;
import cn.gardario.asr.utils.WavUtil;
import cn.gardario.common.USCSpeakerInfoSetting;
import cn.gardario.common.USCSpeakerInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class RecognizerManager {
    public static final int DEFAULT_TIMEOUT = 3000;
    public static final int MIN_TIMEOUT = 300;
    public static final int SAMPLE_RATE_8K = 8000;
    public static final int SAMPLE_RATE_16K = 16000;

    public static final int BUFFER_SIZE = 100;

    protected static final int TYPE_VOICE = 10;
    protected static final int TYPE_TEXT = 17;

    protected static final int PARAM_ASR_MODE = 30;
    protected static final int PARAM_VAD_MODE = 102;
    protected static final int PARAM_PUNCT_MODE = 40;
    protected static final int PARAM_SERVER = 43;

    public static final int PARAM_DEFAULT_SERVER = 45;

    public static final int PARAM_PARTIAL = 20;
    public static final int PARAM_RESULT_LIMIT = 20;
    // 41 Boolean
    public static final int PARAM_PLAY_BEEP = 41;
    // 42 Boolean
    public static final int PARAM_PUNCTUATION = 42;
    // 331 Boolean
    protected static final int PARAM_FAR_FIELD = 331;
    // 301 Integer
    public static final int PARAM_SPEAKER_REQ = 301;
    // 310 USCLogDataLisenter
    public static final int PARAM_LOG_LISTENER = 310;
    
    /**
     * Same value as PARAM_SPEAKER_REQ, so key 301 writes the request info in setParam but reads
     * the response info in getParam.
     */
    public static final int PARAM_SPEAKER_INFO = 301;

    /**
     * Keeps every reported packet, speech or not, even when recording is off. Being static, it
     * applies to all managers.
     */
    public static boolean alwaysKeepAudio = false;
    
    public static final String LANG_ENGLISH = "english";
    public static final String LANG_CANTONESE = "cantonese";
    public static final String LANG_CHINESE = "chinese";

    /**
     * Holds the array references passed to onAudioData, not copies. prepare replaces the list only
     * when recording is enabled.
     */
    protected List audioBuffer = new ArrayList();
    protected RecognizerParams params = new RecognizerParams();
    protected PushRecognitionThread pcmProcessor = null;
    protected BufferHelper bufferHelper = new BufferHelper();
    protected RecognizerEvents recognizerListener;
    protected USCLogDataLisenter logListener;
    protected AsrRecognizer engine;
    protected Context context;
    BeepPlayer beepPlayer = new BeepPlayer();
    /**
     * Chooses the sample rate in prepare, and the adapter marks it at network start and end.
     */
    RateSwitch bandwidth = new RateSwitch();

    /**
     * The adapter assigned to engineCallback already exists here, since field initialisers run
     * before the constructor body. A null appId leaves params.appId as it was.
     */
    public RecognizerManager(Context context, String appId) {
        this.context = context;
        beepPlayer.init(context);
        engine = new AsrRecognizer(context, params);
        engine.setCallback(engineCallback);

        if (appId != null) {
            engine.setAppId(appId);
        }
    }

    public void setListener(TextListener listener) {
        engine.setListener(listener);
    }

    public RecognizerParams getParams() {
        return params;
    }

    protected void notifyLogData(int logType, int len, Object obj) {
        if (logListener != null) {
            logListener.onLogData(logType, len, obj);
        }
    }

    public void setRecordAudioEnabled(boolean enable) {
        recordAudioEnabled = enable;
    }

    public USCSpeakerInformation getSpeakerInfo() {
        return engine.getSpeakerInfo();
    }

    public USCSpeakerInfoSetting getSpeakerInfoSetting() {
        return engine.getSpeakerInfoSetting();
    }

    protected void onVadEnd() {
    }

    /**
     * Returns whether RateSwitch accepted the mode; a rejected mode is only logged.
     */
    public boolean setBandwidth(int mode) {
        if (bandwidth.setConfiguredRate(mode)) {
            return true;
        }
        LogUtil.e("setBandwidth error: unkown param " + mode);
        return false;
    }

    public void setMapParams(Map params) {
        engine.setMapParams(params);
    }

    public void setSparseParams(SparseArray params) {
        engine.setSparseParams(params);
    }

    protected void setFrontVadEnabled(boolean isEabled) {
        params.setFrontVadEnabled(isEabled);
    }

    public void feedAudio(byte[] dataBuffer, int p, int len) {
        // Pushed audio is used only in push mode and only between prepare and stop, which set and
        // clear pcmProcessor. Null or empty buffers are ignored.
        if (!vadInEngine && dataBuffer != null && len > 0) {
            // A local copy, so the check and the call see the same processor.
            PushRecognitionThread processor = pcmProcessor;
            if (processor != null) {
                processor.pushAudio(dataBuffer, p, len);
            }
        }
    }

    public Object getParam(int type) {
        // Keys with no branch return null. Key 20 returns the live list after adding the WAV
        // header, so callers share the list onAudioData keeps appending to.
        if (type == TYPE_TEXT) {
            return engine.getLastResult();
        }
        else if (type == PARAM_PARTIAL) {
            prependAudio();
            return audioBuffer;
        }
        else if (PARAM_PUNCT_MODE == type) {
            return storeAudioEnabled;
        }
        else if (PARAM_PLAY_BEEP == type) {
            return params.isPlayStartBeep();
        }
        else if (PARAM_SPEAKER_INFO == type) {
            return params.asrRspSpeakerInfo;
        }

        return null;
    }

    public boolean setParam(int type, Object value) {
        // Casts assume the types noted by the constants: a wrong type throws ClassCastException,
        // and a null Boolean or Integer throws NullPointerException on unboxing. Only the beep and
        // speaker-request keys return true; every other key returns false even when applied.
        if (type == PARAM_ASR_MODE || type == PARAM_VAD_MODE) {
            vadInEngine = (Boolean) value;
        }
        else if (PARAM_PUNCT_MODE == type) {
            storeAudioEnabled = (Boolean) value;
        }
        else if (PARAM_PLAY_BEEP == type) {
            params.setPlayStartBeep((Boolean) value);
            return true;
        }
        else if (PARAM_SPEAKER_REQ == type) {
            params.asrReqSpeakerInfo = (Integer) value;
            return true;
        }
        else if (PARAM_PUNCTUATION == type) {
            engine.setPunctuation((Boolean) value);
        }
        else if (PARAM_SERVER == type) {
            // Handed to engine.setStringParams, so it is uploaded rather than stored in params.
            engine.setStringParams((String) value);
        }
        else if (PARAM_DEFAULT_SERVER == type) {
            // Sets both the default and the current server to the same string.
            params.setDefaultServer((String) value);
            params.setServer((String) value);
        }
        else if (PARAM_FAR_FIELD == type) {
            setFarField((Boolean) value);
        }
        else if (PARAM_LOG_LISTENER == type) {
            logListener = (USCLogDataLisenter)value;
        }

        return false;
    }

    protected void setFarField(boolean far) {
        if (far) {
            // Far field is expressed as the language value; turning it off sets "chinese", not the
            // language chosen before.
            params.setLanguage("far_feild");
        }
        else {
            params.setLanguage("chinese");
        }
    }

    public Object fetchParam(int type) {
        return getParam(type);
    }

    public boolean putParam(int type, Object value) {
        return setParam(type, value);

    }

    public void setTimeout(int timeout) {
        applyTimeout(timeout);
    }

    public void applyTimeout(int timeout) {
        engine.setTimeout(timeout);
    }

    public int getTimeout() {
        return engine.getTimeout();
    }

    public boolean setModelType(String value) {
        if (params.setModelType(value)) {
            return true;
        }
        else {
            LogUtil.e("setEngine error: unkown param " + value);
            return false;
        }
    }

    public static String getVersion() {
        return "1.3.29";
    }

    public void setVadTimeout(int speech, int input) {
        params.setVADTimeout(speech, input);
    }

    protected void setRecognizerListener(RecognizerEvents listener) {
        recognizerListener = listener;
    }

    protected void prepare() {
        pcmProcessor = null;
        // The rate is chosen from the current network type at every prepare.
        int rate = bandwidth.selectRate(NetworkUtil.getNetworkType());
        params.setSampleRateInHz(rate);
        LogUtil.i("setSampleRate :" + rate);

        if (vadInEngine) {
            params.setInputPcmDataVADEnabled(true);
            // The engine's own source reads audio here, so feedAudio is ignored in this mode.
            AudioRecordSource.initRecorder();
            engine.start(new AudioRecordSource(params, engine));
        }
        else {
            params.setInputPcmDataVADEnabled(true);
            pcmProcessor = new PushRecognitionThread(params, engine);
            engine.start(pcmProcessor);
        }

        // Each session may add the header once. The buffer is renewed only when recording is on;
        // otherwise the old contents stay.
        audioPrepended = false;
        if (recordAudioEnabled) {
            audioBuffer = new ArrayList();
        }
    }

    protected void stop() {
        // Cleared first so feedAudio drops audio that arrives after stop.
        pcmProcessor = null;
        engine.stop();
    }

    public void cancel() {
        engine.cancel();
    }

    protected void onResult(String result, boolean last) {
        if (recognizerListener != null) {
            recognizerListener.onResult(result, last);
        }
    }

    protected void onResultCode(int resultCode) {

    }

    protected void onVadTimeout() {
        if (recognizerListener != null) {
            recognizerListener.onVADTimeout();
        }
    }

    protected void onVolumeUpdate(int vol) {
        if (recognizerListener != null) {
            recognizerListener.onUpdateVolume(vol);
        }
    }

    protected void onUploadError(int resultCode) {
    }

    // Puts a WAV header in front of the buffered audio, once per recognition.
    private void prependAudio() {
        if (!recordAudioEnabled || !storeAudioEnabled || audioPrepended) {
            return;
        }
        audioPrepended = true;

        // Example: chunks of 3200 and 6400 bytes give size 9600, and a header for 9600 bytes of
        // mono 16 kHz audio goes to index 0. The rate is fixed at 16 kHz whatever prepare chose,
        // and chunks added later are not counted.
        int size = 0;
        ListIterator bufferIterator = audioBuffer.listIterator();
        while (bufferIterator.hasNext()) {
            byte[] buffer = (byte[]) (bufferIterator.next());
            size += buffer.length;
        }

        // An empty buffer gets no header, and because audioPrepended is already set, no later call
        // in the same session adds one.
        if (size > 0) {
            byte[] header = WavUtil.createWavHeader(size, 1, SAMPLE_RATE_16K);
            if (header != null) {
                audioBuffer.add(0, header);
            }
        }
    }

    protected void onVadStart() {
        prependAudio();
    }

    protected void onRecordingStart() {
    }

    protected void onSpeechEnd() {
        // Sends the same notification as onRecognizerStart: both call
        // recognizerListener.onRecognizerStart.
        if (null != recognizerListener) {
            recognizerListener.onRecognizerStart();
        }
    }

    protected void onAudioData(boolean speech, byte[] buffer, int position, int length) {
        // Parsed as (recordAudioEnabled && speech) || alwaysKeepAudio.
        if (recordAudioEnabled && speech || alwaysKeepAudio) {
            audioBuffer.add(buffer);
        }
    }

    protected void onRecognizerStart() {
        if (null != recognizerListener) {
            recognizerListener.onRecognizerStart();
        }
    }

    public void setLanguage(String language) {
        params.setLanguage(language);
    }

    protected boolean storeAudioEnabled = true;
    protected boolean recordAudioEnabled = false;
    private boolean audioPrepended = false;
    /**
     * True by default, which selects the recorder source in prepare; setParam keys 30 and 102
     * change it.
     */
    private boolean vadInEngine = true;

    private AsrCallback engineCallback = new EngineCallbackAdapter(this);

}
