/*
 * Static logging switches route verbose and error messages to Android's Log, and stack traces to
 * standard error. All three flags start false, so nothing is printed until a caller sets them.
 */
package cn.gardario.proguard;

import android.util.Log;

public class AppLog {

	public static boolean traceEnabled = false;
	public static boolean verboseEnabled = false;
	public static boolean errorEnabled = false;
	
	public static void verbose(String TAG, String msg) {
		if (verboseEnabled)
			Log.v(TAG, msg);
	}
	
	public static void verbose(String msg) {
		verbose("USC-LOG", msg);
	}
	
	public static void error(String msg) {
		error("USC-LOG", msg);
	}
	
	public static void error(String TAG, String msg) {
		if (errorEnabled)
			Log.e(TAG, msg);
	}
	
	/**
	 * Uses printStackTrace rather than Log, so the trace goes to standard error and not to the
	 * tagged Android log.
	 */
	public static void logException(Exception exception){
		if (traceEnabled){
			exception.printStackTrace();
		}
	}

}
