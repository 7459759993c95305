/*
 * Dispatches recognizer events on the handler's thread to RecognizerController by message code. It
 * unboxes the payload that each code carries: a Boolean state, a RecognitionResult, or an Integer
 * error, status or volume.
 */
package cn.gardario.asr;

import android.os.Handler;
import android.os.Message;

class RecognizerEventHandler extends Handler {

    final RecognizerController controller;

    RecognizerEventHandler(RecognizerController controller) {
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // The cast and unboxing need a non-null Boolean in obj. A null obj throws
                // NullPointerException here, as it does for the Integer codes.
                controller.setState((Boolean) msg.obj);
                break;
            case 2:
                controller.onStart();
                break;
            case 3:
                controller.onStop();
                break;
            case 11:
                controller.onResult((RecognitionResult) msg.obj);
                break;
            case 12:
                controller.onCancel();
                break;
            case 13:
                controller.onError((Integer) msg.obj);
                break;
            case 14:
                controller.onPause();
                break;
            case 15:
                controller.onResume();
                break;
            case 21:
                controller.onEnd();
                break;
            case 22:
                controller.onStatus((Integer) msg.obj);
                break;
            case 23:
                controller.onVadTimeout();
                break;
            // Code 24 is the only listed code that also reaches handleOther. Every other listed
            // code stops at its break.
            case 24:
                controller.onVolume((Integer) msg.obj);
                // no break: the message is also passed to handleOther
            default:
                // Codes not listed above, for example 4 or 25, go only to handleOther with the
                // whole message.
                controller.handleOther(msg);
                break;
        }
    }
}
