/*
 * Adds two static helpers that write to the Android log at info level under the "USC" tag, but
 * only when the inherited logEnabled flag is set.
 */
package cn.gardario.asrfix;

import android.util.Log;
import cn.gardario.asr.log.Logger;

public class UscLog extends Logger {

  public static void logDebug(String msg) {
    if(logEnabled) {
      Log.i("USC", msg);
    }
  }

  public static void logVerbose(String msg) {
    if(logEnabled) {
      Log.i("USC", msg);
    }
  }
}
