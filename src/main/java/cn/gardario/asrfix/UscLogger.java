/*
 * Adds two identical info-level log helpers under the "USC" tag that write only when the inherited
 * DEBUG flag is set.
 */
package cn.gardario.asrfix;

import android.util.Log;

import cn.gardario.asr.utils.LogUtil;

public class UscLogger extends LogUtil {

	public static void logInfo(String message) {
		if (DEBUG) {
			Log.i("USC", message);
		}
	}

	public static void logMessage(String message) {
		if (DEBUG) {
			Log.i("USC", message);
		}
	}
}
