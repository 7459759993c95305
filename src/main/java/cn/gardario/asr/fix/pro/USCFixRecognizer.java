/*
 * Runs one offline session at a time. start cancels any earlier session and starts the engine with
 * the grammar and fixCallback. Only if that succeeds does it open an AudioRecordSource, whose
 * events go to the recording listener, which copies each audio chunk into the engine. The input
 * field marks a live session; cancelSession clears it before releasing the thread, and release
 * also frees the engine. A final engine result is parsed into n-best lines, given to the listener
 * and followed by onEnd with a null error. Engine errors, recorder failure and recorder stop end
 * the session with a mapped error instead.
 */
package cn.gardario.asr.fix.pro;

import android.content.Context;

import cn.gardario.asr.AudioRecordSource;
import cn.gardario.asr.ControlListener;
import cn.gardario.asr.RecognitionCallback;
import cn.gardario.asr.RecognitionThread;
import cn.gardario.asr.RecognizerParams;
import cn.gardario.asr.VAD;
import cn.gardario.asrfix.FixRecognizer;
import cn.gardario.asrfix.LocalErrorMapper;
import cn.gardario.asrfix.RecognitionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Offline (grammar) recognizer: records from the microphone through a VAD into the offline engine
 * (FixRecognizer) and reports the n-best result with its score. Calls that the offline engine
 * does not support return false, null or -1.
 */
public class USCFixRecognizer {

    private Context context;
    private USCRecognizerListener listener;
    private FixRecognizer fixEngine = new FixRecognizer();
    private RecognizerParams params = new RecognizerParams();
    private LocalErrorMapper errorMapper = new LocalErrorMapper();
    /**
     * Non-null only while a session's recorder exists; isBusy reports on it.
     */
    private RecognitionThread input = null;
    /**
     * When true, each copied chunk is appended to recordingData. start replaces that list, so each
     * session's audio is kept separately.
     */
    private boolean keepRecordingData = false;
    private List recordingData = new ArrayList();

    public USCFixRecognizer(Context context, String sync_flag) {
        this.context = context;
    }

    public void setListener(USCRecognizerListener listener) {
        this.listener = listener;
    }

    public boolean initModel() {
        // Models live under the app's private files directory; mkdirs creates the path if it is
        // missing, and its result is not checked.
        String dir = context.getApplicationContext().getFilesDir() + "/GardaRio/asrfix";
        new java.io.File(dir).mkdirs();
        return fixEngine.initModel(dir);
    }

    public boolean loadModel(String modelName) {
        return fixEngine.loadModel(modelName);
    }

    public boolean isExistUserData() {
        return false;
    }

    /**
     * 10 keeps the recorded audio for getOption(10), 331 switches the far-field model; 3 is
     * accepted and ignored.
     */
    public boolean setOption(int optionId, Object value) {
        if (optionId == 10) {
            // value is cast directly, so options 10 and 331 need a Boolean.
            keepRecordingData = (Boolean) value;
            return true;
        }
        if (optionId == 331) {
            fixEngine.setModelType((Boolean) value ? "far_feild" : "chinese");
            return true;
        }
        // Of the remaining ids, only 3 returns true, and it changes nothing.
        return optionId == 3;
    }

    public Object getOption(int optionId) {
        if (optionId == 10) {
            return recordingData;
        }
        return null;
    }

    public void start(String grammar) {
        // Releases an earlier recorder and cancels the engine before the new session begins.
        cancelSession();
        recordingData = new ArrayList();
        // If the engine refuses to start, no recorder is opened and the listener gets a
        // not-initialized error.
        if (!fixEngine.start(grammar, fixCallback)) {
            notifyEnd(LocalErrorMapper.ERROR_LOCAL_NOT_INITIALIZED);
            return;
        }
        AudioRecordSource.initRecorder();
        input = new AudioRecordSource(params, recording);
        input.start();
    }

    public void stop() {
        // input is read once into a local, so a concurrent cancelSession that nulls the field
        // cannot act between the check and the call.
        RecognitionThread in = input;
        if (in != null) {
            in.requestStop();
        }
    }

    public void cancel() {
        cancelSession();
    }

    private void cancelSession() {
        RecognitionThread in = input;
        // input is cleared before release, so isBusy reports false at once and a repeated call
        // finds nothing to release.
        input = null;
        if (in != null) {
            in.release();
        }
        // The engine is cancelled even when no recorder was open.
        fixEngine.cancel();
    }

    public void release() {
        cancelSession();
        // Cancelling first stops audio feeding before the engine itself is released.
        fixEngine.release();
    }

    public static String getVersion() {
        return FixRecognizer.getVersion();
    }

    public int setUserData(String userData) {
        return -1;
    }

    public int setUserData(String name, String fileDir) {
        return -1;
    }
	
	public int setUserData(String keyword_array_name, String top_net_name, String word_tree_name) {
        return fixEngine.compileUserData(keyword_array_name, top_net_name, word_tree_name);
    }

    public List getRecordingData() {
        return recordingData;
    }

    public void setVADTimeout(int timeout, int params) {
        // The timeout reaches both the params that the next recorder is built from and the engine.
        this.params.setVADTimeout(timeout, params);
        fixEngine.setVADTimeout(timeout, params);
    }

    public boolean updateFixMode(String fixId, List words) {
        return false;
    }

	/**
	 * -1000 while the model is not loaded; below 0 when the grammar cannot be loaded.
	 */
	public int reset(String modelName, String userData) {
		return fixEngine.reset(modelName, userData);
	}

    private void notifyEnd(int code) {
        USCRecognizerListener l = listener;
        if (l != null) {
            // Code 0 means success and reports a null error; any other code is mapped to a
            // USCError.
            l.onEnd(code == 0 ? null : errorMapper.toError(code));
        }
    }

    /** The microphone side: the audio goes to the offline engine. */
    private ControlListener recording = new ControlListener() {
        // true means the recorder is running and is reported as onRecognizerStart; false cancels
        // the session and ends with -61001.
        public void setFarField(boolean started) {
            if (started && listener != null) {
                listener.onRecognizerStart();
            } else if (!started) {
                cancelSession();
                notifyEnd(-61001);
            }
        }

        public void onStart() {
            if (listener != null) {
                // This recorder event reports onRecordingStop to the listener and stops the
                // engine; the final result is handled in fixCallback.onResult.
                listener.onRecordingStop();
            }
            fixEngine.stop();
        }

        public void onStop() {
            // The recorder stopping on its own cancels everything and ends with -61002.
            cancelSession();
            notifyEnd(-61002);
        }

        public void onVolumeUpdate(int volume) {
            if (listener != null) {
                listener.onUpdateVolume(volume);
            }
        }

        public void onAudioData(boolean available, byte[] data, int offset, int length) {
            // Copies length bytes from offset into a fresh array, so the kept chunk and the engine
            // input do not share the recorder's buffer.
            byte[] chunk = new byte[length];
            System.arraycopy(data, offset, chunk, 0, length);
            if (keepRecordingData) {
                recordingData.add(chunk);
            }
            fixEngine.feed(chunk);
        }

        public void onVadTimeout(VAD vad) {
            if (listener != null) {
                listener.onVADTimeout();
            }
        }

        public void onIdle() {
        }

        public boolean isBusy() {
            return input != null;
        }

        public void onLogData(int logType, int len, Object obj) {
        }
    };

    /** The offline engine's session: its final result ends the recognition. */
    private RecognitionCallback fixCallback = new RecognitionCallback() {
        public void onStart() {
        }

        public void onError(int errorCode) {
            // Stops the recorder before onEnd carries the mapped engine error.
            stop();
            notifyEnd(errorCode);
        }

        public void onEnd() {
        }

        public void onStopRecording() {
        }

        public void onPartialResult(String text) {
        }

        public void onResult(String result, boolean lastResult) {
            // Partial results are ignored; only the last result ends the session.
            if (!lastResult) {
                return;
            }
            RecognitionResult parsed = new RecognitionResult();
            parsed.rawMode = false;
            // A result that cannot be parsed ends the session with a recognition error, and
            // onResult is not called.
            if (!parsed.parseLines(result)) {
                notifyEnd(LocalErrorMapper.ERROR_LOCAL_RECOGNITION);
                return;
            }
            if (listener != null) {
                listener.onResult(parsed.results, parsed.confidence);
            }
            // Code 0 makes notifyEnd report onEnd(null) after the results.
            notifyEnd(0);
        }
    };
}
