/*
 * One-argument d, i, e and w calls that pass the fixed "USC" tag to the two-argument methods
 * inherited from the common LogUtil.
 */
package cn.gardario.asr.utils;

/**
 * The engine layer's log: the SDK log, plus one-argument forms under the tag "USC".
 */
public class LogUtil extends cn.gardario.common.util.LogUtil {

	private static final String TAG = "USC";

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void w(String msg) {
		w(TAG, msg);
	}
}
