/*
 * Wraps a RecognitionEngine as the public entry point for a recognition session. The constructor
 * builds the engine with the shared RecognizerParams and registers a RecognizerCallbacks, which
 * routes engine events back into the protected on* hooks here; those hooks forward them to the
 * optional RecognitionResultListener. startRecognizer picks a sample rate from the network type
 * and installs either a microphone source or a push source fed by feedAudio, depending on
 * audioEnabled. Integer keys passed to setParam and getParam toggle local flags or forward values
 * to params and the engine. When saving is on, onAudioData collects chunks in audioBuffers, and
 * padPreRecord prepends one header over them.
 */
package cn.gardario.asr;

import android.content.Context;
import android.util.SparseArray;

import cn.gardario.asr.util.AudioHeader;
import cn.gardario.asr.util.Logger;
import cn.gardario.asr.util.NetworkUtil;
import cn.gardario.common.USCSpeakerInfoSetting;
import cn.gardario.common.USCSpeakerInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AsrRecognizer {
    public static final int DEFAULT_TIMEOUT_MS = 3000;
    public static final int DEFAULT_INTERVAL_MS = 1000;
    public static final int SAMPLE_RATE_8K = 8000;
    public static final int SAMPLE_RATE_16K = 16000;
    public static final int DEFAULT_PERIOD_MS = 100;
    
    protected static final int PARAM_BUFFER_SIZE = 10;
    protected static final int PARAM_SAMPLE_RATE = 17;
    protected static final int PARAM_VAD_ENABLE = 30;
    protected static final int PARAM_SPEAKER_INFO = 102;
    protected static final int PARAM_SAVE_AUDIO = 40;
    protected static final int PARAM_LANGUAGE_ID = 43;
    public static final int PARAM_ENGINE_TYPE = 45;
    public static final int PARAM_RESULT_TYPE = 20;
    public static final int PARAM_VOLUME_TYPE = PARAM_RESULT_TYPE;
    public static final int PARAM_ENABLE_FLAG = 41;
    public static final int PARAM_OPTION_ID = 42;
    
    
    
    protected static final int PARAM_EXTRA_ID = 331;
    
    public static final int PARAM_MODE_ONE = 301;
    public static final int PARAM_MODE_TWO = PARAM_MODE_ONE;
    
    public static boolean debugSaveAudio = false;
    
    public static final String LANG_ENGLISH = "english";
    public static final String LANG_CANTONESE = "cantonese";
    public static final String LANG_CHINESE = "chinese";
    
    /**
     * Raw byte[] chunks collected by onAudioData. startRecognizer replaces the list only when
     * saving is enabled, and padPreRecord may insert a header at index 0.
     */
    protected List audioBuffers = new ArrayList();
    protected RecognizerParams params = new RecognizerParams();
    /**
     * Non-null only while a push-mode session runs: startRecognizer sets it when audioEnabled is
     * false, and both start and stop clear it first, so feedAudio drops audio outside such a
     * session.
     */
    protected PushRecognitionThread audioSink = null;
    protected ErrorCodes paramStore = new ErrorCodes();
    protected RecognitionResultListener resultListener;
    protected RecognitionEngine engine;
    protected Context context;
    VadHelper vadHelper = new VadHelper();
    RateSwitch volumeHelper = new RateSwitch();
    private boolean preRecordEnabled = true;
    private boolean saveAudioEnabled = false;
    /**
     * Guards padPreRecord so the header is inserted at most once per session; startRecognizer
     * resets it to false.
     */
    private boolean bufferFilled = false;
    /**
     * True selects the microphone source and false selects push mode, where the caller supplies
     * audio through feedAudio; keys 30 and 102 both set it.
     */
    private boolean audioEnabled = true;
    private RecognizerListener engineCallbacks = new RecognizerCallbacks(this);
    public AsrRecognizer(Context context, String appid) {
        this.context = context;
        vadHelper.init(context);
        engine = new RecognitionEngine(context, params);
        engine.setCallbacks(engineCallbacks);
        // A null appid skips setEngine, but the engine and its callbacks are already wired above.
        if (appid == null)
            return;
        engine.setEngine(appid);
    }
    
    public void setAudioSink(ResultCallback sink) {
        engine.setResultCallback(sink);
    }

    public RecognizerParams getParams() {
        return params;
    }

    public void setSaveAudio(boolean enabled) {
        saveAudioEnabled = enabled;
    }

    public USCSpeakerInformation getSpeakerInfo() {
        return engine.getSpeakerInfo();
    }
    
    public USCSpeakerInfoSetting getSpeakerInfoSetting() {
        return engine.getSpeakerInfoSetting();
    }

    protected void onReset() {
    }

    public void setIntParam(int intParam) {
        params.setIntParam(intParam);
    }

    /**
     * Passes bw to volumeHelper.setConfiguredRate and returns its result; a rejected value is
     * logged and returns false.
     */
    public boolean isBandwidthSupported(int bw) {
        if (volumeHelper.setConfiguredRate(bw)) {
            return true;
        }
        Logger.error("setBandwidth error: unkown param " + bw);
        return false;
    }

    public void setParams(Map serverResult) {
        engine.setParams(serverResult);
    }

    public void setParams(SparseArray params) {
        engine.setParams(params);
    }

    protected void setFarField(boolean enabled) {
        params.setFarField(enabled);
    }
    
    public void feedAudio(byte[] buffer, int offset, int length) {
        // Forwards only in push mode, with a non-null buffer and a positive length. The sink is
        // read once into a local, so clearing the field concurrently cannot turn it null between
        // the check and the push.
        if (!audioEnabled && buffer != null && length > 0) {
            PushRecognitionThread sink = audioSink;
            if (sink != null) {
                sink.pushAudio(buffer, offset, length);
            }
        }
    }

    /**
     * Key 17 returns the engine's speaker setting, 20 returns the saved audio list after
     * padPreRecord, 40 the pre-record flag, 41 the params enabled flag as a Boolean, and 301
     * params.debugSaveAudio; every other key returns null.
     */
    public Object getParam(int type) {
        if (type == PARAM_SAMPLE_RATE) {
            return engine.getSpeakerSetting();
        }
        if (PARAM_RESULT_TYPE == type) { 
            padPreRecord();
            return audioBuffers;
        }
        if (PARAM_SAVE_AUDIO == type) {
            return preRecordEnabled;
        }
        if (PARAM_ENABLE_FLAG == type) {
            return Boolean.valueOf(params.isEnabled());
        }
        if (PARAM_MODE_ONE == type) {
            return params.debugSaveAudio;
        }
        return null;
    }

    /**
     * Casts value to the type each key expects, so a wrong type throws ClassCastException, and a
     * null Boolean or Integer throws on unboxing. Only keys 41 and 301 return true; every other
     * key, handled or not, returns false.
     */
    public boolean setParam(int type, Object value) {
        if (type == PARAM_VAD_ENABLE || type == PARAM_SPEAKER_INFO) {
            audioEnabled = ((Boolean) value).booleanValue();
        } else if (PARAM_SAVE_AUDIO == type) {
            preRecordEnabled = ((Boolean) value).booleanValue();
        } else if (PARAM_ENABLE_FLAG == type) {
            params.setEnabled(((Boolean) value).booleanValue());
            return true;
        } else if (PARAM_MODE_ONE == type) {
            params.mode = ((Integer) value).intValue();
            return true;
        } else if (PARAM_OPTION_ID == type) {
            engine.setSaveAudio(((Boolean) value).booleanValue());
        } else if (PARAM_LANGUAGE_ID == type) {
            engine.setLanguage((String) value);
        } else if (PARAM_ENGINE_TYPE == type) {
            // Key 45 sets both the language name and the language code from the same string.
            params.setLanguageName((String) value);
            params.setLanguageCode((String) value);
        } else if (PARAM_EXTRA_ID == type) {
            applyFarField(((Boolean) value).booleanValue());
        }
        return false;
    }

    /**
     * Reached through key 331; it switches the params language between the far-field value and
     * chinese.
     */
    protected void applyFarField(boolean enabled) {
        if (enabled)
            params.setLanguage("far_feild");
        else
            params.setLanguage("chinese");
    }

    public Object getParamObject(int param) { 
        return getParam(param);
    }

    public boolean setParamObject(int param, Object value) { 
        return setParam(param, value);
    }

    /**
     * Passes the mode unchanged as the engine timeout.
     */
    public void setVolumeMode(int mode) {
        setTimeout(mode);
    }

    public void setTimeout(int i) {
        engine.setTimeout(i);
    }

    public int getTimeout() {
        return engine.getTimeout();
    }

    public boolean setEngine(String id) {
        if (params.setEngine(id))
            return true;
        Logger.error("setEngine error: unkown param " + id);
        return false;
    }

    public static String getVersion() {
        return "1.3.28";
    }

    
    /**
     * This int overload goes straight to params.setParam and does not run the key handling of
     * setParam(int, Object).
     */
    public void setParam(int key, int value) {
        params.setParam(key, value);
    }

    protected void setListener(RecognitionResultListener listener) {
        resultListener = listener;
    }

    /**
     * Must run before the engine streams audio. It clears the previous push sink, sets the sample
     * rate that volumeHelper picks for the current network type, installs the audio source and
     * resets the header guard.
     */
    protected void startRecognizer() {
        audioSink = null;

        int sampleRate = volumeHelper.selectRate(NetworkUtil.getNetworkType());
        params.setIntParam(sampleRate);
        Logger.debug("setSampleRate :" + sampleRate);

        if (audioEnabled) {
            engine.setAudioSink(new AudioRecordSource(params, engine));
        } else {
            audioSink = new PushRecognitionThread(params, engine);
            engine.setAudioSink(audioSink);
        }

        bufferFilled = false;
        // When saving is off, the previous list object is kept as it is.
        if (saveAudioEnabled) {
            audioBuffers = new ArrayList();
        }
    }

    protected void stopRecognizer() {
        // Clearing the sink before stopping means feedAudio stops forwarding before the engine is
        // told to stop.
        audioSink = null;
        engine.stopRecognition();
    }

    public void cancel() {
        engine.cancelRecognition();
    }

    protected void onResult(String resultText, boolean isFinal) {
        if (resultListener != null) {
            resultListener.onRecognitionResult(resultText, isFinal);
        }
    }

    protected void onEngineStatus(int statusCode) {
    }

    protected void onVadTimeout() {
        if (resultListener != null)
            resultListener.onVADTimeout();
    }

    protected void onVolumeUpdate(int volume) {
        if (resultListener != null) {
            resultListener.onUpdateVolume(volume);
        }
    }

    protected void onEngineParam(int paramId) {
    }

    // Prepends an audio header covering all buffered audio, once per session
    private void padPreRecord() {
        if (saveAudioEnabled && preRecordEnabled && !bufferFilled) {
            bufferFilled = true;
            int size = 0;
            // Sums the lengths of all chunks; for example, three 1200-byte chunks give 3600, which
            // is passed to AudioHeader.create along with 16000.
            for (byte[] bytes : (List<byte[]>) audioBuffers) {
                size += bytes.length;
            }

            // An empty list gets no header, but bufferFilled is already true, so later calls in
            // this session do nothing.
            if (size > 0) {
                byte[] audio = AudioHeader.create(size, 1, SAMPLE_RATE_16K);
                if (audio != null) {
                    audioBuffers.add(0, audio);
                }
            }
        }
    }

    protected void onStop() {
        padPreRecord();
    }

    protected void onCancel() {
    }

    protected void onStart() {
        if (resultListener != null) {
            resultListener.onRecognizerStart();
        }
    }

    
    protected void onAudioData(boolean speaking, byte[] buffer, int offset, int length) {
        // The && binds tighter than ||, so a chunk is kept when saving is on and speech is
        // flagged, or whenever the static debugSaveAudio is set. The whole array reference is
        // stored, and offset and length are ignored.
        if (saveAudioEnabled && speaking || debugSaveAudio) {
            audioBuffers.add(buffer);
        }
    }

    protected void onRecognizerStart() {
        if (resultListener != null) {
            resultListener.onRecognizerStart();
        }
    }
    
    public void setLanguage(String language) {
        params.setLanguage(language);
    }
}
