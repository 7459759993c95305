/*
 * Wraps the native "asrfix" library. Instance methods call native code only while initialized is
 * true and otherwise return a fallback: -1, an empty string, null, or -1000 for reset. initEngine
 * first unloads any earlier native state, then sets initialized only when native init returns 0.
 * The ready flag is separate: initEngine clears it, only markReady sets it, and no forwarder
 * checks it. Static helpers compile user data, check file CRCs and map native statuses into a
 * fixed negative range.
 */
package cn.gardario.asrfix;

import cn.gardario.asr.utils.LogUtil;

public class JniAsrFix {
	private static final String TAG = "JniAsrFix";
	public static final int SUCCESS = 0;

	public static final int STATE_ACTIVE = 1;
	public static final int STATE_DONE = 2;
	public static final int STATE_ERROR = 3;

	public static final int ERR_UNKNOWN = -1;
	public static final int ERR_INVALID_PARAM = -2;
	public static final int ERR_NOT_READY = -3;
	public static final int ERR_TIMEOUT = -5;
	public static final int ERR_NO_RESOURCE = -4;
	public static final int ERR_AUTH = -6;
	public static final int ERR_NETWORK = -7;
	public static final int ERR_LICENSE = -8;

	/**
	 * ERR_BASE works out to -63600 and ERR_MIN to -63600 - 400 + 1 = -63999, so normalized codes
	 * span those 400 values.
	 */
	public static final int ERR_BASE = -(63200 + 400);
	public static final int ERR_MIN = ERR_BASE - 400 + 1;

	public static final int OPTION_VALUE_0 = 0;
	public static final int OPTION_VALUE_1 = 1;
	public static final int OPTION_VALUE_2 = 2;
	public static final int OPTION_VALUE_3 = 3;
	public static final int OPTION_VALUE_4 = 4;
	public static final int OPTION_VALUE_5 = 5;
	public static final int OPTION_VALUE_6 = 6;
	public static final int OPTION_VALUE_7 = 7;
	public static final int OPTION_VALUE_8 = 8;
	public static final int OPTION_VALUE_9 = 9;

	private static final int LOCAL_OK = SUCCESS;
	private static final int LOCAL_MINUS_ONE = ERR_UNKNOWN;
	private static final int LOCAL_MINUS_TWO = ERR_INVALID_PARAM;
	private static final int LOCAL_MINUS_THREE = ERR_NOT_READY;

	static {
		// Runs once, when the class is first initialized; if the library cannot be loaded, class
		// initialization fails and no native method here can be reached.
		System.loadLibrary("asrfix");
	}

	boolean ready = false;
	private boolean initialized = false;

	private native int init(String modelPath, String configPath);

	private native int setOptionInt(int nOption, int nValue);

	private native int setOptionString(int nOption, String strData);

	private native int start(String text, int mode);

	private native int isactive(byte[] pVad, int nSize);

	private native int recognize(byte[] pData, int nSize);

	private native int stop();

	public static native String getVersion();

	private native String getResult();

	private native int cancel();

	private native void release();

	private native int reset(String params, String engineUrl);

	private native String search(String text, String objectLabel);

	private static native int crcCheck(String crcFile);

	public static native long initUserDataCompiler(String ruleFilePath);

	public static native int compileUserData(long compiler, String ruleConfigPath,
			String binaryPath, String mergedRuleKey);

	public static native void destroyUserDataCompiler(long compiler);

	public static native String getTagsInfo(long compiler);

	public static native int compileDecodeNet(String ruleConfigPath, String binaryPath);

	/**
	 * Only a native result of exactly 0 counts as a pass; every other code gives false.
	 */
	public static boolean checkCrc(final String path) {
		final int res = crcCheck(path);

		if (res == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Before initialization this returns null, whereas fetchResult returns an empty string.
	 */
	public String searchIfReady(String text, String objectLabel) {
		if (initialized) {
			return search(text, objectLabel);
		}
		return null;
	}

	public boolean isReady() {
		return ready;
	}

	public void markReady() {
		ready = true;
	}

	/**
	 * Creates a native compiler from dictPath, compiles sourcePath into binaryPath under
	 * mergedKey, then destroys the compiler. A handle of 0 means creation failed, and -1 is
	 * returned without compiling.
	 */
	public static int compileUserDataFile(final String sourcePath, final String binaryPath,
			final String dictPath, final String mergedKey) {
		int ret = LOCAL_MINUS_ONE;

		LogUtil.d(TAG, "compile  initUserDataCompiler");
		final long compiledData = initUserDataCompiler(dictPath);

		if (compiledData == 0) {
			return ret;
		}

		LogUtil.d(TAG, "compile  compileUserData");
		ret = compileUserData(compiledData, sourcePath, binaryPath, mergedKey);
		LogUtil.d(TAG, "compile  destroyUserDataCompiler");
		// Runs whatever compileUserData returned, so the native handle is freed after a failed
		// compile as well.
		destroyUserDataCompiler(compiledData);

		return ret;
	}

	/**
	 * Shifts a status by ERR_BASE and clamps the result. For example, 0 gives -63600 and -100
	 * gives -63700, and both are kept; 5 gives -63595, which lies above ERR_BASE, so it becomes
	 * ERR_MIN + 1 = -63998; -500 gives -64100, which is clamped to -63999.
	 */
	public static int normalizeErrorCode(int status) {
		status += ERR_BASE;

		if (status > ERR_BASE) {
			status = ERR_MIN + 1;
		} else if (status < ERR_MIN) {
			status = ERR_MIN;
		}

		return status;
	}

	private void ensureCancelled() {
		if (!initialized) {
			checkActive(null, 0);
			cancelRecognition();
		}
	}

	/**
	 * This and the forwarders after it return -1, the same value as ERR_UNKNOWN, when called
	 * before initEngine succeeds or after unload.
	 */
	public int setIntOption(int nOption, int nValue) {
		if (initialized) {
			return setOptionInt(nOption, nValue);
		}
		return LOCAL_MINUS_ONE;
	}

	public int setStringOption(int nOption, String strData) {
		if (initialized) {
			return setOptionString(nOption, strData);
		}
		return LOCAL_MINUS_ONE;
	}

	public int startSession(String text, int mode) {
		ensureCancelled();
		if (initialized) {
			return start(text, mode);
		}
		return LOCAL_MINUS_ONE;
	}

	public int checkActive(byte[] pVad, int nSize) {
		if (initialized) {
			return isactive(pVad, nSize);
		}
		return LOCAL_MINUS_ONE;
	}

	public int recognizeAudio(byte[] pData, int nSize) {
		if (initialized) {
			return recognize(pData, nSize);
		}
		return LOCAL_MINUS_ONE;
	}

	public int stopSession() {
		if (initialized) {
			return stop();
		}
		return LOCAL_MINUS_ONE;
	}

	public String fetchResult() {
		if (initialized) {
			return getResult();
		}
		return "";
	}

	public int cancelRecognition() {
		if (initialized) {
			return cancel();
		}
		return LOCAL_MINUS_ONE;
	}

	public int resetSafely(String params, String engineUrl) {
		// Only reset takes the instance lock, and it returns -1000 rather than -1 when not
		// initialized.
		synchronized (this) {
			if (initialized) {
				return reset(params, engineUrl);
			}
			return -1000;
		}
	}

	public int initEngine(String params, String engineUrl) {
		// Releases any earlier native instance before init. ready is cleared, so each re-init
		// needs another markReady. A nonzero result leaves the object uninitialized, and every
		// forwarder then returns its fallback.
		unload();
		ready = false;

		LogUtil.d(TAG, "init isInit : " + initialized);
		int res = init(params, engineUrl);
		LogUtil.d(TAG, "init code : " + res);

		if (res == 0) {
			initialized = true;
		}

		return res;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void unload() {
		LogUtil.d(TAG, "unLoad");
		// Makes unload a no-op when not initialized, so a repeated call releases native state only
		// once.
		if (initialized) {
			LogUtil.d(TAG, "unLoad release start isInit : " + initialized);
			release();
			initialized = false;
			LogUtil.d(TAG, "unLoad release end isInit : " + initialized);
		}
	}
}
