/*
 * Dispatches each message posted for the recognizer according to its what code. Some codes forward
 * the payload to the recognizer's listener (result, VAD, status, cancel, recording start and
 * stop). Others release the recorder and/or resources and then report an error code through the
 * static AsrRecognizer.reportError. The rest start or stop recording data or trigger idle
 * handling. Listener calls are skipped when no listener is set, but the cleanup and reporting
 * steps still run.
 */
package cn.gardario.asrfix;

import android.os.Message;

import cn.gardario.asr.MessageListener;
import cn.gardario.asr.RecognitionResult;
import cn.gardario.asr.VAD;
import cn.gardario.asr.utils.LogUtil;

class MessageHandler implements MessageListener {
    private static final String TAG = "RecognizerAsrFix";

    /**
     * Set once in the constructor and shared with whoever posts messages; every case reads or acts
     * on it.
     */
    final AsrRecognizer recognizer;

    MessageHandler(AsrRecognizer recognizer) {
        this.recognizer = recognizer;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.obj must hold the type the chosen case casts it to; a mismatched payload throws
        // ClassCastException, and a null Integer or Boolean throws NullPointerException when
        // unboxed.
        switch (msg.what) {

        case 23:
            // Releases the recorder before the other resources, then reports a fixed code.
            recognizer.releaseRecorder();
            recognizer.releaseResources();
            AsrRecognizer.reportError(recognizer, -6);
            break;

        case 11:
            if (recognizer.listener != null) {
                RecognitionResult result = (RecognitionResult) msg.obj;
                // Only the two flags reach the listener; the result object itself is not passed
                // on.
                recognizer.listener.onResult(result.hasValidResult, result.isLastResult);
            }
            break;
        case 21:
            if (recognizer.listener != null) {
                recognizer.listener.onVad((VAD) msg.obj);
            }
            break;
        case 22:
            if (recognizer.listener != null) {
                int ret = (Integer) msg.obj;
                recognizer.listener.onStatus(ret);
            }
            break;

        case 14:
            LogUtil.d(TAG, "recognizer cancel");
            if (recognizer.listener != null) {
              recognizer.listener.onCancel();
            }
            break;
        case 15:
            // Unlike the case above, the recorder is left alone and only the resources are
            // released.
            recognizer.releaseResources();
            AsrRecognizer.reportError(recognizer, -62001);
            break;
        case 3:
            recognizer.releaseRecorder();
            AsrRecognizer.reportError(recognizer, -61002);
            break;
        case 24:
            if (recognizer.listener != null) {
                // The value is unboxed but not used.
                int length = (Integer) msg.obj;
            }
            break;
        case 5:
            recognizer.handleIdle();
            break;
        case 13:
            int errorCode = (Integer) msg.obj;
            AsrRecognizer.reportError(recognizer, errorCode);
            break;
        case 12:
            // Reports code 0 through the same path as the error cases.
            AsrRecognizer.reportError(recognizer, 0);
            break;
        case 1:
            // msg.obj tells whether recording started successfully
            if ((Boolean) msg.obj) {
                if (recognizer.listener != null) {
                    LogUtil.d(TAG, "msg onRecordingStart true");
                    recognizer.listener.onRecordingStart();
                }
                break;
            }
            LogUtil.d(TAG, "msg onRecordingStart false");
            recognizer.releaseRecorder();
            AsrRecognizer.reportError(recognizer, -61001);
            break;
        case 4:
            LogUtil.d(TAG, "msg doRecordingStartData");
            recognizer.startRecordingData();
            break;
        case 2:
            // Recording data is stopped before the listener hears onRecordingStop.
            recognizer.stopRecordingData();
            if (recognizer.listener != null) {
                LogUtil.d(TAG, "msg onRecordingStop");
                recognizer.listener.onRecordingStop();
            }
            break;
        // Unrecognised codes are ignored.
        default:
            break;
        }
    }

}
