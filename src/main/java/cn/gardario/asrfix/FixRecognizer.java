/*
 * Keeps at most one RecognitionThread in thread. start cancels the previous thread, pushes the
 * stored VAD timeouts into the native engine and launches a new thread with the grammar tags and
 * model type. feed queues each chunk on that thread until stop is requested; stop lets it finish
 * and cancel discards it. initModel must succeed before loadModel or start return true.
 */
package cn.gardario.asrfix;

import cn.gardario.asr.RecognitionCallback;

/**
 * Offline grammar engine: owns the native JniAsrFix and runs each recognition on a
 * RecognitionThread fed with the session's audio. Model load, grammar reset and user-data
 * compile go to the native engine.
 */
public class FixRecognizer {
	/** Native option ids of the silence allowed before and after speech, in ms. */
	public static final int OPTION_VAD_HEAD_TIMEOUT = 1;
	public static final int OPTION_VAD_TAIL_TIMEOUT = 2;

	private JniAsrFix jniAsrFix = new JniAsrFix();
	private RecognitionThread thread = null;
	private String modelDir = "";
	private String grammar = "";
	private int modelType = 0;
	private boolean enabled = true;
	private int vadHeadTimeout = 3000;
	private int vadTailTimeout = 1000;

	public static String getVersion() {
		return JniAsrFix.getVersion();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * "far_feild" selects the far-field model, anything else the near one.
	 */
	public void setModelType(String type) {
		// The value goes to each RecognitionThread that start creates, so a change affects only
		// the next session.
		modelType = "far_feild".equals(type) ? 1 : 0;
	}

	public void setVADTimeout(int head, int tail) {
		// Only stored here; start writes them to the native engine, so a running session keeps its
		// old values.
		vadHeadTimeout = head;
		vadTailTimeout = tail;
	}

	public synchronized boolean initModel(String modelDir) {
		// Kept whatever the outcome of initEngine, and compileUserData reads it.
		this.modelDir = modelDir;
		if (jniAsrFix.initEngine(modelDir, "") != 0) {
			return false;
		}
		// Reached only after initEngine returns 0.
		jniAsrFix.markReady();
		return true;
	}

	public boolean isInitialized() {
		return jniAsrFix.isInitialized();
	}

	/**
	 * Grammar tags to recognise with, comma separated; false while the engine is not loaded.
	 */
	public boolean loadModel(String grammar) {
		if (!jniAsrFix.isInitialized()) {
			return false;
		}
		this.grammar = grammar == null ? "" : grammar;
		return true;
	}

	/**
	 * Reloads the grammar at the path: -1000 while the engine is not loaded, below 0 on bad data.
	 */
	public int reset(String grammarPath, String userData) {
		return jniAsrFix.resetSafely(grammarPath, userData);
	}

	/**
	 * Compiles a user-data source file (names for a grammar slot) into the binary the engine loads.
	 */
	public int compileUserData(String sourcePath, String binaryPath, String key) {
		return JniAsrFix.compileUserDataFile(sourcePath, binaryPath, modelDir, key);
	}

	/**
	 * Starts a recognition with the given grammar tags, or the loaded ones when empty.
	 */
	public synchronized boolean start(String grammarTags, RecognitionCallback callback) {
		// Cancelling first keeps at most one thread, and synchronized stops concurrent starts and
		// initModel from interleaving.
		cancel();
		if (!jniAsrFix.isInitialized()) {
			return false;
		}
		jniAsrFix.setIntOption(OPTION_VAD_HEAD_TIMEOUT, vadHeadTimeout);
		jniAsrFix.setIntOption(OPTION_VAD_TAIL_TIMEOUT, vadTailTimeout);
		// After loadModel("a,b"), both start("", cb) and start(null, cb) use "a,b".
		String tags = grammarTags == null || grammarTags.length() == 0 ? grammar : grammarTags;
		thread = new RecognitionThread(jniAsrFix, tags, modelType);
		thread.setListener(callback);
		thread.start();
		return true;
	}

	public void feed(byte[] audio) {
		RecognitionThread t = thread;
		// Chunks that arrive after a stop request are dropped, so nothing follows the end of the
		// audio.
		if (t != null && !t.isStopRequested()) {
			t.enqueueAudio(audio);
		}
	}

	public void stop() {
		RecognitionThread t = thread;
		if (t != null) {
			t.requestStop();
		}
	}

	public void cancel() {
		RecognitionThread t = thread;
		// The field is cleared before the old thread is finished, so feed and stop no longer reach
		// it.
		thread = null;
		if (t != null) {
			t.awaitFinish(true);
		}
	}

	public void release() {
		cancel();
		jniAsrFix.unload();
	}
}
