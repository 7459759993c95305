/*
 * Single-method callback that receives an Android Message.
 */
package cn.gardario.asr;

import android.os.Message;

public interface MessageCallback {
	void onMessage(Message message);
}
