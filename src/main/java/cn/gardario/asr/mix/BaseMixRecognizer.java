/*
 * Runs one recognition session at a time across an input thread and two engines. start cancels any
 * earlier session, opens the online side through a PushRecognitionThread handed to netRecognizer,
 * opens the offline side on fixEngine, and then starts the input thread with this object as its
 * ControlListener. That thread calls onAudioData, which copies each chunk and passes it to the
 * recording list, the online push thread and the offline engine; its end-of-recording callback
 * stops both engines. Offline results return through fixCallback and online ones through
 * InnerListener.
 */
package cn.gardario.asr.mix;

import android.content.Context;

import cn.gardario.asr.AsrRecognizer;
import cn.gardario.asr.AudioRecordSource;
import cn.gardario.asr.ControlListener;
import cn.gardario.asr.PushRecognitionThread;
import cn.gardario.asr.RecognitionCallback;
import cn.gardario.asr.RecognitionThread;
import cn.gardario.asr.RecognizerParams;
import cn.gardario.asr.VAD;
import cn.gardario.asr.utils.USCLogDataLisenter;
import cn.gardario.asrfix.FixRecognizer;
import cn.gardario.asrfix.LocalErrorMapper;
import cn.gardario.asrfix.RecognitionResult;
import cn.gardario.common.USCError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Mixed recognizer: one recording (microphone or pushed PCM) goes through a VAD to the online
 * engine (AsrRecognizer) and to the offline grammar engine (FixRecognizer). Option 1 picks the
 * sides: 0 both, 1 online only, 2 offline only. Events reach the listener in this order:
 * onRecognizerStart, onUpdateVolume..., onRecordingStop, then onNetResult.../onNetEnd and
 * onFixResult/onFixEnd; a cancel gives onCancel.
 */
public class BaseMixRecognizer implements ControlListener {
	/**
	 * OPTION_SESSION_ID can only be read; OPTION_RECORDING, OPTION_DOMAIN and OPTION_LOG_LISTENER
	 * can only be set; OPTION_MODE and OPTION_RECORDING_DATA work both ways.
	 */
	public static final int OPTION_MODE = 1;
	public static final int OPTION_RECORDING_DATA = 10;
	public static final int OPTION_SESSION_ID = 17;
	public static final int OPTION_RECORDING = 102;
	public static final int OPTION_DOMAIN = 200;
	public static final int OPTION_LOG_LISTENER = 310;

	protected Context context;
	protected FixRecognizer fixEngine = new FixRecognizer();
	protected RecognitionResult fixResult = new RecognitionResult();
	protected LocalErrorMapper errorMapper = new LocalErrorMapper();
	protected ModelData modelData = new ModelData();
	protected USCLogDataLisenter logListener;

	MixRecognizerListener listener;
	AsrRecognizer netRecognizer;
	RecognizerParams params = new RecognizerParams();
	int mode = 0;
	/**
	 * True from a successful fixEngine.start until notifyFixEnd or cancelSession clears it.
	 */
	boolean pending = false;
	boolean netActive = true;
	boolean netEnded = false;
	/**
	 * Reset to "" at each start and read through OPTION_SESSION_ID.
	 */
	String sessionId = "";

	/**
	 * True takes audio from the microphone through AudioRecordSource; false waits for
	 * writePcmData.
	 */
	private boolean recordingEnabled = true;
	private boolean keepRecordingData = false;
	/**
	 * Replaced rather than cleared at each start, so a list handed out earlier by getOption keeps
	 * that session's chunks.
	 */
	private List<byte[]> recordingData = new ArrayList<byte[]>();
	/**
	 * Non-null while a session's input thread is set; isBusy and writePcmData read it.
	 */
	private RecognitionThread input = null;
	private PushRecognitionThread netInput = null;
	private int frameDrop = 0;
	private int frontResetCacheByteTime = 0;

	public BaseMixRecognizer(Context context, String appKey) {
		this.context = context;
		// the n-best keeps the engine's grammar tags: the talk class reads its slots from them
		fixResult.rawMode = false;
		netRecognizer = new AsrRecognizer(context, params);
		netRecognizer.setCallback(new InnerListener(this));
		if (appKey != null) {
			netRecognizer.setAppId(appKey);
		}
	}

	public static String getVersion() {
		return "1.3.29";
	}

	public String getFixEngineVersion() {
		return FixRecognizer.getVersion();
	}

	public void setNetEngine(String engine) {
		params.setModelType(engine);
	}

	public void setListener(MixRecognizerListener listener) {
		this.listener = listener;
	}

	public RecognizerParams getParams() {
		return params;
	}

	/**
	 * Each case casts value to the type it stores, so a value of the wrong type throws
	 * ClassCastException; ids without a case return false.
	 */
	public boolean setOption(int optionId, Object value) {
		switch (optionId) {
		case OPTION_MODE:
			mode = (Integer) value;
			return true;
		case OPTION_RECORDING_DATA:
			keepRecordingData = (Boolean) value;
			return true;
		case OPTION_RECORDING:
			recordingEnabled = (Boolean) value;
			return true;
		case OPTION_DOMAIN:
			params.setModelType((String) value);
			return true;
		case OPTION_LOG_LISTENER:
			logListener = (USCLogDataLisenter) value;
			return true;
		case 3:
		case 30:
		case 31:
		case 300:
			return true;
		default:
			return false;
		}
	}

	/**
	 * OPTION_RECORDING_DATA returns the current session's live list, which stays empty unless
	 * keeping was switched on before the chunks arrived; ids without a case give null.
	 */
	public Object getOption(int optionId) {
		switch (optionId) {
		case OPTION_MODE:
			return mode;
		case OPTION_RECORDING_DATA:
			return recordingData;
		case OPTION_SESSION_ID:
			return sessionId;
		default:
			return null;
		}
	}

	/**
	 * Both engines get the same head and tail; fixEngine applies them at its next start, not to a
	 * session already running.
	 */
	public void setVADTimeout(int head, int tail) {
		params.setVADTimeout(head, tail);
		fixEngine.setVADTimeout(head, tail);
	}

	public void setNetGetResultTimeout(int timeout) {
		netRecognizer.setTimeout(timeout);
	}

	public void setFrontResetCacheByteTime(int time) {
		frontResetCacheByteTime = time;
	}

	public void setFrameDrop(int frames) {
		frameDrop = frames;
	}

	public void setLanguage(String language) {
		params.setLanguage(language);
	}

	public void setSampleRate(int rate) {
		params.setSampleRateInHz(rate);
	}

	public boolean setFarFeild(boolean farField) {
		// Far field is expressed only through the language parameter, and the result is always
		// true.
		params.setLanguage(farField ? "far_feild" : "chinese");
		return true;
	}

	/**
	 * Prepares the model files in the given directory (the app's files directory when empty).
	 */
	public boolean initByModelDir(String modelsDir) {
		modelData.setModelDir(modelsDir);
		return modelData.initData(context);
	}

	/**
	 * Prepares the model files and loads the offline engine from them.
	 */
	public boolean initModel() {
		if (!initByModelDir(null)) {
			return false;
		}
		return fixEngine.initModel(modelData.getModelDir());
	}

	/**
	 * The tags are kept for starts that pass empty tags; the call returns false while the native
	 * engine is not loaded.
	 */
	public boolean loadModel(String grammar) {
		return fixEngine.loadModel(grammar);
	}

	public int reset(String grammarPath, String userData) {
		return fixEngine.reset(grammarPath, userData);
	}

	public int setUserData(String sourcePath, String binaryPath, String key) {
		return fixEngine.compileUserData(sourcePath, binaryPath, key);
	}

	public void setNetUserData(Map userData) {
		netRecognizer.setMapParams(userData);
	}

	public void start(String grammarTags) {
		// Ends any earlier session first, so its input thread and engines stop before the flags
		// and lists are reset.
		cancelSession();
		netActive = true;
		netEnded = false;
		pending = false;
		sessionId = "";
		recordingData = new ArrayList<byte[]>();
		// The online side is opened before the input thread starts, so netInput is ready when the
		// first chunk reaches onAudioData.
		if (mode != 2) {
			netInput = new PushRecognitionThread(params, netRecognizer);
			netRecognizer.start(netInput);
		}
		if (mode != 1 && fixEngine.isEnabled()) {
			// false means the native engine is not loaded; the offline side then ends at once
			// through onFixEnd, while recording and the online side go ahead.
			pending = fixEngine.start(grammarTags, fixCallback);
			if (!pending) {
				notifyFixEnd(errorMapper.toError(LocalErrorMapper.ERROR_LOCAL_NOT_INITIALIZED));
			}
		}
		// The input is created last; either kind calls back into this object as its
		// ControlListener.
		if (recordingEnabled) {
			AudioRecordSource.initRecorder();
			input = new AudioRecordSource(params, this);
		} else {
			input = new PushRecognitionThread(params, this);
		}
		input.start();
	}

	public void writePcmData(byte[] data, int offset, int length) {
		// Reads input once, so the type check and the push see the same thread even if
		// cancelSession clears the field meanwhile; with microphone input or no session, the data
		// is dropped.
		RecognitionThread in = input;
		if (in instanceof PushRecognitionThread) {
			((PushRecognitionThread) in).pushAudio(data, offset, length);
		}
	}

	public void stop() {
		// Asks the input thread to finish; its end-of-recording callback then stops both engines.
		RecognitionThread in = input;
		if (in != null) {
			in.requestStop();
		}
	}

	public void cancel() {
		cancelSession();
		// onCancel is sent even when no session was running.
		if (listener != null) {
			listener.onCancel();
		}
	}

	private void cancelSession() {
		RecognitionThread in = input;
		// Cleared before release, so isBusy turns false and writePcmData drops data at once.
		input = null;
		if (in != null) {
			in.release();
		}
		netRecognizer.cancel();
		fixEngine.cancel();
		// pending is dropped without an onFixEnd call.
		pending = false;
	}

	public void release() {
		cancelSession();
		// Unlike cancel, this also unloads the native engine and sends no onCancel.
		fixEngine.release();
	}

	/**
	 * Called with the final non-empty offline result just before onFixEnd(null); it is empty here
	 * so that a subclass can fill it in.
	 */
	protected void handleFixResult(String result, boolean isLast) {
	}

	/**
	 * Called when recording ends, before the engines are told to stop.
	 */
	protected void handleRecordingStop() {
	}

	protected void handleUserDataUpload(int state) {
	}

	private void notifyFixEnd(USCError error) {
		// Cleared before calling out; a null error marks offline success.
		pending = false;
		if (listener != null) {
			listener.onFixEnd(error);
		}
	}

	/** The offline engine's session: its final result ends the offline side. */
	private RecognitionCallback fixCallback = new RecognitionCallback() {
		public void onStart() {
		}

		public void onError(int errorCode) {
			notifyFixEnd(errorMapper.toError(errorCode));
		}

		public void onEnd() {
		}

		public void onStopRecording() {
		}

		public void onPartialResult(String text) {
		}

		public void onResult(String result, boolean lastResult) {
			// Partial offline results are dropped; only the last result ends the offline side, and
			// an empty last result ends it with a recognition error.
			if (!lastResult) {
				return;
			}
			if (result == null || result.length() == 0) {
				notifyFixEnd(errorMapper.toError(LocalErrorMapper.ERROR_LOCAL_RECOGNITION));
				return;
			}
			handleFixResult(result, true);
			notifyFixEnd(null);
		}
	};

	/** Recording started (true) or could not start (false). */
	@Override
	public void setFarField(boolean started) {
		if (started) {
			if (listener != null) {
				listener.onRecognizerStart();
			}
		} else {
			recordingFailed(-61001);
		}
	}

	/** Recording finished: both engines get the end of the audio. */
	@Override
	public void onStart() {
		handleRecordingStop();
		// Mode 2 has no online session to stop; fixEngine.stop does nothing when no offline
		// session is running.
		if (mode != 2) {
			netRecognizer.stop();
		}
		fixEngine.stop();
	}

	/** Recording broke off. */
	@Override
	public void onStop() {
		recordingFailed(-61002);
	}

	private void recordingFailed(int code) {
		// Cancels everything, then reports the error once: to onFixEnd in mode 2 and to onNetEnd
		// otherwise, so mode 0 reports it only on the online side.
		cancelSession();
		if (listener == null) {
			return;
		}
		if (mode == 2) {
			listener.onFixEnd(errorMapper.toError(code));
		} else {
			listener.onNetEnd(errorMapper.toError(code));
		}
	}

	@Override
	public void onVolumeUpdate(int volume) {
		if (listener != null) {
			listener.onUpdateVolume(volume);
		}
	}

	@Override
	public void onAudioData(boolean available, byte[] data, int offset, int length) {
		// The copy stays valid whatever the caller later does with data; this one array goes to
		// the list, the online side and the offline side.
		byte[] chunk = new byte[length];
		System.arraycopy(data, offset, chunk, 0, length);
		if (keepRecordingData) {
			recordingData.add(chunk);
		}
		// Read once, so the null check and the push use the same thread.
		PushRecognitionThread net = netInput;
		if (mode != 2 && net != null) {
			net.pushAudio(chunk, 0, length);
		}
		if (mode != 1) {
			// Modes 0 and 2 feed the offline engine, which drops chunks when no offline session is
			// running or its stop has been requested.
			fixEngine.feed(chunk);
		}
	}

	@Override
	public void onVadTimeout(VAD vad) {
		if (listener != null) {
			listener.onVADTimeout();
		}
	}

	@Override
	public void onIdle() {
	}

	@Override
	public boolean isBusy() {
		// True while an input thread is set, from start until cancelSession clears it.
		return input != null;
	}

	@Override
	public void onLogData(int logType, int len, Object obj) {
		// Forwarded only when a listener was set through OPTION_LOG_LISTENER.
		if (logListener != null) {
			logListener.onLogData(logType, len, obj);
		}
	}
}
