/*
 * Wraps android.util.Log and drops every message while DEBUG is false. Each message passes through
 * String.valueOf, so a null message is logged as "null".
 */
package cn.gardario.common.util;

import android.util.Log;

/**
 * The SDK's log: forwards to android.util.Log while DEBUG is set.
 */
public class LogUtil {

	/**
	 * Public and mutable, so any caller can switch all of this logging off at run time.
	 */
	public static boolean DEBUG = true;

	public static void d(String tag, String msg) {
		if (DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (DEBUG) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (DEBUG) {
			Log.e(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, String msg) {
		if (DEBUG) {
			Log.w(tag, String.valueOf(msg));
		}
	}

	public static void v(String tag, String msg) {
		if (DEBUG) {
			Log.v(tag, String.valueOf(msg));
		}
	}

	public static void printStackTrace(Throwable e) {
		// A null throwable is ignored.
		if (DEBUG && e != null) {
			Log.e("LogUtil", Log.getStackTraceString(e));
		}
	}
}
