/*
 * Single-method receiver for the Messages that MessageHandler forwards on its Looper thread.
 */
package cn.gardario.vui.wakeup;

import android.os.Message;

public interface MessageListener {
    public void onMessage(Message msg);
}
