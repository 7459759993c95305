/*
 * Turns numeric engine message codes into RecognitionEngine state changes and listener calls.
 * finishRecognition is the common end path: on success it rebuilds the speaker information, then
 * it always stores the result text and marks it ready. It reports the status code to the listener
 * and clears the timer only if the timer has not already expired, so no status is sent from here
 * after expiry.
 */
package cn.gardario.asr;

import android.os.Message;

import cn.gardario.asr.util.Logger;
import cn.gardario.common.USCSpeakerInformation;

class EngineMessageHandler implements MessageCallback {
    final RecognitionEngine engine;
    
    EngineMessageHandler(RecognitionEngine e) {
        engine = e;
    }
    
    private void finishRecognition(int error) {
        if (error == 0) {
            engine.speakerInfo = new USCSpeakerInformation(engine.params.debugSaveAudio,
                    engine.informationSource.getReqInfo());
        }
        
        // The ready flag and text are set before the expiry check, so the result stays readable
        // even after a timeout.
        engine.resultReady = true;
        engine.resultText = "";
        if (engine.resultSource != null) {
            engine.resultText = engine.resultSource.getText();
        }
        if (engine.timer.isExpired()) {
            return;
        }
        
        engine.timer.clearTimer();
        if (engine.listener != null) {
            engine.listener.onEngineStatus(error);
        }
    }
    

    @Override
    public void onMessage(Message msg) {
        int what  = msg.what;
        // Each code with a fixed error (-61001, -61002, -62001, -30002) runs its cleanup call
        // before finishRecognition, so the listener gets the status only after recording or the
        // engine has been stopped.
        switch (what) {
            case 2:
                engine.prepareStart();
                if (engine.listener != null) {
                    engine.listener.onStop();
                }
                break;
            case 1:
                // msg.obj is a Boolean: true means the start succeeded, and false ends the session
                // with -61001 and then releases the engine.
                if ((Boolean) msg.obj) {
                    if (engine.listener != null) {
                        engine.listener.onStartRecognizer();
                    }
                } else {
                    finishRecognition(-61001);
                    engine.releaseEngine();
                }
                break;
            case 13:
                engine.stopRecording();
                // The status code comes from msg.obj as an Integer.
                finishRecognition(((Integer) msg.obj).intValue());
                break;
            case 3:
                engine.releaseEngine();
                finishRecognition(-61002);
                break;
            case 5:
                engine.stopAudio();
                break;
            case 14:
                Logger.info("recognizer cancel");
                if (engine.listener != null) {
                    engine.listener.onCancelled();
                }
                break;
            case 12:
                finishRecognition(0);
                break;
            case 15:
                engine.stopRecording();
                finishRecognition(-62001);
                break;
            case 23:
                engine.cancelRecognition();
                finishRecognition(-30002);
                break;
            case 16:
                // Code 16 only updates the engine's result text and makes no listener call.
                engine.updateResult((String) msg.obj);
                break;
            case 11:
                if (engine.listener != null) {
                    RecognitionResult result = (RecognitionResult) msg.obj;
                    engine.listener.onRecognitionResult(result.text, result.isFinal);
                }
                break;
            case 21:
                if (engine.listener != null) {
                    engine.listener.onVADTimeout();
                }
                break;
            case 22:
                if (engine.listener != null) {
                    int volume = ((Integer) msg.obj).intValue();
                    engine.listener.onUpdateVolume(volume);
                }
                break;
            case 24:
                if (engine.listener != null) {
                    int paramId = ((Integer) msg.obj).intValue();
                    engine.listener.onEngineParam(paramId);
                }
                break;
            default:
                break;
        }

    }
    
}
