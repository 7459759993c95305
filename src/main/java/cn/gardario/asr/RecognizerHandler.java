/*
 * Messages run on the handler's looper and go to whichever callback is set when each one is
 * handled, not when it was posted.
 */
package cn.gardario.asr;

import android.os.Handler;
import android.os.Message;

/**
 * Handler that forwards messages to a replaceable callback. While the callback is null, messages
 * are dropped.
 */
public class RecognizerHandler extends Handler {
	private MessageCallback callback;

	public RecognizerHandler(MessageCallback callback) {
		this.callback = callback;
	}

	public void setCallback(MessageCallback callback) {
		this.callback = callback;
	}

	@Override
	public void handleMessage(Message msg) {
		// Read once so a concurrent setCallback cannot change it mid-call.
		MessageCallback callback = this.callback;
		if (callback != null) {
			callback.onMessage(msg);
		}
	}

	public void postMessage(int what, Object obj) {
		// obtainMessage takes a message from the shared pool with what and obj already filled in.
		obtainMessage(what, obj).sendToTarget();
	}

	public void postEmptyMessage(int what) {
		sendEmptyMessage(what);
	}

}
