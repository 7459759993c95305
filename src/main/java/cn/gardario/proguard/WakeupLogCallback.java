/*
 * Writes engine log records to the plugin's log file. Every call is logged, but only key 5 with a
 * non-null object reaches plugin.appendLog; other keys and the type argument are ignored. Each
 * record is the current time from the shared formatter, a space, the text and CRLF.
 */
package cn.gardario.proguard;

import cn.gardario.asr.utils.LogUtil;
import cn.gardario.asr.utils.USCLogDataLisenter;

import java.util.Date;

/**
 * Writes the engine's wake-up results (log key 5) to the plugin's log file, one line per result.
 */
class WakeupLogCallback implements USCLogDataLisenter {

    final WakeupPlugin plugin;

    WakeupLogCallback(WakeupPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onLogData(int what, int type, Object obj) {
        LogUtil.d("WakeupPlugin", "onLogData: what " + what + ", type " + type + ", object " + obj);
        switch (what) {
        // Newlines become tabs so each record stays on one line, ending in \r\n.
        case 5:
            if (obj != null) {
                // Only \n is replaced, so a \r inside the text is kept, e.g. "a\r\nb" becomes
                // "a\r\tb".
                String s = obj.toString().replaceAll("\n", "\t");
                String record;
                // timeFormat is a static shared by every callback; locking on it keeps two threads
                // from formatting at the same time.
                synchronized (WakeupPlugin.timeFormat) {
                    record = WakeupPlugin.timeFormat.format(new Date()) + " " + s + "\r\n";
                }
                plugin.appendLog(record);
            }
            break;
        }
    }
}
