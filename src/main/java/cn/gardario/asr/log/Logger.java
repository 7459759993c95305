/*
 * Four level methods that forward a message to LogUtil under one fixed tag, each checking
 * logEnabled at the moment of the call.
 */
package cn.gardario.asr.log;

import cn.gardario.common.util.LogUtil;

/**
 * The engine layer's log under the tag "USC", written while logEnabled is set.
 */
public class Logger {

	private static final String TAG = "USC";
	/**
	 * Public and static, so clearing it silences every caller at once, including the subclasses
	 * that reuse these methods.
	 */
	public static boolean logEnabled = true;

	public static void debug(String msg) {
		if (logEnabled) {
			LogUtil.d(TAG, msg);
		}
	}

	public static void info(String msg) {
		if (logEnabled) {
			LogUtil.i(TAG, msg);
		}
	}

	public static void verbose(String msg) {
		if (logEnabled) {
			LogUtil.v(TAG, msg);
		}
	}

	public static void error(String msg) {
		if (logEnabled) {
			LogUtil.e(TAG, msg);
		}
	}
}
