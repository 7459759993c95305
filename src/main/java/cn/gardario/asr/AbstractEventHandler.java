/*
 * Base for objects that post events to a Handler and receive them back as typed abstract calls.
 * sendMessage wraps a code and a payload in a Message, and UiMessageHandler unpacks it and calls
 * the matching on* method. A subclass therefore supplies one method per event kind. The handler
 * uses Handler's no-argument constructor, which binds to the Looper of the constructing thread, so
 * instances must be created on a thread that has one.
 */
package cn.gardario.asr;

import android.os.Handler;
import android.os.Message;

public abstract class AbstractEventHandler {
    /**
     * These codes must match the cases in UiMessageHandler.handleMessage: 1 carries a Boolean, 11
     * a RecognitionResult, and 13, 22 and 24 an Integer.
     */
    protected static final int MSG_RESULT = 1;
    protected static final int MSG_ERROR = 2;
    protected static final int MSG_END = 3;
    protected static final int MSG_ENGINE_START = 11;
    protected static final int MSG_ENGINE_STOP = 12;
    protected static final int MSG_ENGINE_STATUS = 13;
    protected static final int MSG_CANCEL = 14;
    protected static final int MSG_RELEASE = 15;
    protected static final int MSG_VAD_TIMEOUT = 21;
    protected static final int MSG_VOLUME = 22;
    protected static final int MSG_PARAM = 23;
    protected static final int MSG_EXTRA = 24;

    private Handler handler = new UiMessageHandler(this);

    protected void sendMessage(int type, Object object) {
        if (handler != null) {
            handler.obtainMessage(type, object).sendToTarget();
        }
    }

    /**
     * Sends the code with a null obj, so use it only for codes whose handler reads no payload.
     */
    protected void sendMessage(int type) {
        if (handler != null) {
            handler.sendEmptyMessage(type);
        }
    }

    protected abstract void onBooleanEvent(boolean paramBoolean);

    protected abstract void onOtherMessage(Message msg);

    protected abstract void onIntEvent(int extraType);

    protected abstract void onSimpleEvent();

    protected abstract void onVolumeEvent(int volume);

    protected abstract void onVadEvent();

    protected abstract void onCancelEvent();

    protected abstract void onEndEvent();

    protected abstract void onStatusEvent(int code);

    protected abstract void onStartEvent();

    protected abstract void onResultEvent(RecognitionResult result);

    protected abstract void onErrorEvent();

    protected abstract void onStopEvent();
}
