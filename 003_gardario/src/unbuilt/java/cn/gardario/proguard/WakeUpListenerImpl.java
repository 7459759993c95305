/*
 * Adapts wake-up engine callbacks for RecognizerTalk. Each callback is forwarded to
 * talk.wakeupListener when one is set, and each updates talk's wake-up flags. When the wake-up
 * came by command, onWakeUp stops the wake-up engine and marks the stop as acknowledged. The later
 * onRecognizeStop then hands over to the recognizer on a new thread, feeding it the wake-up's
 * recorded audio followed by buffers from talk.audioQueue. onRecordingStop starts a deferred talk
 * if one was pending.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.vui.wakeup.WakeUpListener;

import java.util.concurrent.TimeUnit;

final class WakeUpListenerImpl implements WakeUpListener {

    private final RecognizerTalk talk;

    WakeUpListenerImpl(RecognizerTalk recognizerTalk) {
        this.talk = recognizerTalk;
    }

    @Override
    public void onError(ErrorUtil error) {
        LogUtil.d("RecognizerTalk", "onWakeUpError");
        if (talk.wakeupListener != null) {
            talk.wakeupListener.onError(error);
        }
        // Clearing wakeupStopAcked after an error keeps a later onRecognizeStop from starting the
        // hand-over.
        talk.wakeupStarted = false;
        talk.wakeupStopAcked = false;
    }

    @Override
    public void onInitDone() {
        LogUtil.d("RecognizerTalk", "onWakeUpInitDone");
        talk.initialized = true;
        if (talk.wakeupListener != null) {
            talk.wakeupListener.onInitDone();
        }
    }

    @Override
    public void onRecordingStart() {
        LogUtil.d("RecognizerTalk", "onWakeUpRecordingStart");
        if (talk.wakeupListener != null) {
            talk.wakeupListener.onStart();
        }
        // wakeupStarted is set after the listener is told. It is cleared by onRecordingStop,
        // onError and the stop in onWakeUp.
        talk.wakeupStarted = true;
    }

    @Override
    public void onRecordingStop() {
        LogUtil.d("RecognizerTalk", "onWakeUpRecordingStop");
        talk.wakeupStopRequested = false;
        if (talk.wakeupListener != null) {
            talk.wakeupListener.onStop();
        }
        talk.wakeupStarted = false;
        if (talk.pendingTalkRestart) {
            LogUtil.d("RecognizerTalk", "Wakeup Stoped, Auto Start Talk");
            talk.startTalk(talk.pendingTalkType,
                    talk.pendingLat,
                    talk.pendingLng,
                    talk.pendingCity);
            // The pending arguments are reset to empty strings once the talk has been started with
            // them.
            talk.pendingTalkType = talk.pendingLat = talk.pendingLng = talk.pendingCity = "";
        }
    }

    @Override
    public void onRecognizeStop() {
        LogUtil.d("RecognizerTalk", "onWakeUpRecognizeStop :　" + talk.wakeupByCommand + "  " + talk.wakeupStopAcked);
        // Both flags are needed; wakeupStopAcked is set only by onWakeUp when it stops a
        // command-triggered wake-up.
        if (talk.wakeupByCommand && talk.wakeupStopAcked) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    if (talk.recognizer == null) {
                        return;
                    }
                    // Recording is disabled on the recognizer before the talk starts. Audio is
                    // then supplied through writeAudio, with the wake-up's recorded audio first.
                    talk.recognizer.setRecordingEnabled(false);
                    talk.startDefaultTalk();
                    if (talk.wakeup.getRecordedAudio() != null) {
                        talk.recognizer.writeAudio(talk.wakeup.getRecordedAudio());
                    }
                    if (talk.audioRecorder != null && talk.audioQueue != null) {
                        talk.recognizing = true;
                        LogUtil.d("RecognizerTalk", "read buffer :　"
                                + talk.recognizing);
                        try {
                            while (talk.recognizing) {
                                // The 200 ms poll timeout lets the loop recheck talk.recognizing
                                // while the queue is empty; a plain take could wait forever after
                                // recognizing is cleared.
                                byte[] buffer = (byte[]) talk.audioQueue.poll(200,
                                        TimeUnit.MILLISECONDS);
                                if (buffer != null) {
                                    LogUtil.d("RecognizerTalk", "Voice buffer :　");
                                    talk.recognizer.writeAudio(buffer);
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            LogUtil.e("RecognizerTalk", "USC  write Buffer error!!");
                        }
                    } else {
                        LogUtil.e("RecognizerTalk", " Voice Buffer is Null!!  " + talk.audioQueue);
                    }
                }
            }).start();
        }
    }

    @Override
    public void onWakeUp(String type) {
        LogUtil.d("RecognizerTalk", "onWakeUpSuccess");
        if (talk.wakeupListener != null) {
            talk.wakeupListener.onSuccess(type);
            // The stop also depends on wakeupListener being set, because this check sits inside
            // the listener check.
            if (talk.wakeupByCommand) {
                if (talk.wakeupOperator != null) {
                    talk.wakeupStopAcked = true;
                    talk.wakeupStarted = false;
                    talk.wakeupOperator.stopWakeup();
                }
            }
        }
    }
}
