/*
 * Dispatches each Message to the owning AbstractEventHandler by its what code, unboxing obj for
 * codes that carry a Boolean, RecognitionResult or Integer; any unlisted code goes to
 * onOtherMessage.
 */
package cn.gardario.asr;

import android.os.Handler;
import android.os.Message;

class UiMessageHandler extends Handler {
    
    final AbstractEventHandler owner;
    
    UiMessageHandler(AbstractEventHandler owner) {
        super();
        this.owner = owner;
    }

    /**
     * Runs on the Looper the handler was bound to. A missing or wrongly typed payload for codes 1,
     * 11, 13, 22 or 24 throws when it is cast or unboxed.
     */
    public void handleMessage(Message msg) {
        int what = msg.what;
        switch (what) {
            case 1:
                owner.onBooleanEvent(((Boolean) msg.obj).booleanValue());
                return;
            case 2:
                owner.onStopEvent();
                return;
            case 3:
                owner.onErrorEvent();
                return;
            case 11:
                owner.onResultEvent((RecognitionResult) msg.obj);
                return;
            case 12:
                owner.onStartEvent();
                return;
            case 13:
                owner.onStatusEvent(((Integer) msg.obj).intValue());
                return;
            case 14:
                owner.onEndEvent();
                return;
            case 15:
                owner.onCancelEvent();
                return;
            case 21:
                owner.onVadEvent();
                return;
            case 22:
                owner.onVolumeEvent(((Integer) msg.obj).intValue());
                return;
            case 23:
                owner.onSimpleEvent();
                return;
            case 24:
                // Code 24 has no return, so after onIntEvent the same message also reaches
                // onOtherMessage.
                owner.onIntEvent(((Integer) msg.obj).intValue());
            default:
                owner.onOtherMessage(msg);
                return;
        }
    }
}
