/*
 * Delivers messages on the handler's thread to a listener that can be replaced; messages sent
 * while no listener is set are dropped.
 */
package cn.gardario.asr;

import android.os.Handler;
import android.os.Message;

public class MessageForwardHandler extends Handler {

	private MessageListener listener;
	
	public MessageForwardHandler(MessageListener listener) {
		this.listener = listener;
	}
	
	public void setListener(MessageListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void handleMessage(Message msg) {
		// The field is read once, so the null check and the call use the same listener even if
		// setListener runs in between.
		MessageListener listener = this.listener;
		if (listener != null) {
			listener.onMessage(msg);
		}
	}
	
	public void sendWithObject(int what, Object o) {
		obtainMessage(what, o).sendToTarget();
	}
	
	public void sendEvent(int what) {
		sendEmptyMessage(what);
	}
}
