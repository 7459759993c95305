/*
 * Starts, stops and configures the wakeup recognizer held by RecognizerTalk, using mWakeUpIsStart
 * to guard against double starts. startWakeupByCommand also drives the recorder; while a recording
 * is still running, it only sets needStartWakeup so that RecordingCallback.onRecordingStop
 * performs the start later. stopWakeup sets mWakeUpIsStopping, which onRecordingStop clears.
 * Configuration calls pass through to the recognizer and are ignored when it is absent.
 */
package cn.gardario.vui.recognizer;

import cn.gardario.common.util.LogUtil;
import cn.gardario.vui.wakeup.IWakeupListener;
import cn.gardario.vui.wakeup.IWakeupOperate;

import java.util.List;

class WakeupOperateImpl implements IWakeupOperate {

    final RecognizerTalk talk;

    WakeupOperateImpl(RecognizerTalk recognizerTalk) {
        talk = recognizerTalk;
    }

    /**
     * start wakeup monitor
     */
    public void startWakeup() {
        LogUtil.d("RecognizerTalk", "startWakeup: mWakeUpIsStart:" + talk.mWakeUpIsStart);
        
        // The command flag is cleared on every call, even when the recognizer is already running
        // and no start happens.
        talk.isWakeUpContainCommand = false;
        // mWakeUpIsStart is set before start, so a later call made before a stop does nothing.
        if (talk.mWakeUpRecognizer != null && !talk.mWakeUpIsStart) {
            talk.mWakeUpIsStart = true;
            talk.mWakeUpRecognizer.start();
        }
    }

    /**
     * start wakeup with command recognition; waits for a running recording to stop first
     */
    public void startWakeupByCommand() {
        LogUtil.d("RecognizerTalk", "startWakeupByCommand: mWakeUpIsStart:" + talk.mWakeUpIsStart + " recordStated : "
                + talk.isRecordingStarted);
        talk.isWakeUpContainCommand = true;
        if (talk.mWakeUpRecognizer != null && !talk.mWakeUpIsStart) {
            // A running recording defers the start: only needStartWakeup is set, and
            // mWakeUpIsStart stays false until onRecordingStop starts the recognizer.
            if (talk.isRecordingStarted) {
                talk.needStartWakeup = true;
            } else {
                talk.mWakeUpIsStart = true;
                talk.mWakeUpRecognizer.setWakeupRecordingModel(false);
                // The recorder's voice queue is handed to the recognizer before recording starts,
                // and talk.mRecordingListener is attached first so the recorder's start and stop
                // callbacks reach it.
                talk.mVoiceQueue = talk.mRecordManager.getVoiceQueue();
                talk.mWakeUpRecognizer.setRecordingQueue(talk.mVoiceQueue);
                talk.mRecordManager.setRecordingListener(talk.mRecordingListener);
                talk.mRecordManager.startRecording();
                talk.mWakeUpRecognizer.start();
            }
        }
    }

    /**
     * stop wakeup monitor
     */
    public void stopWakeup() {
        LogUtil.d("RecognizerTalk", "stopWakeup : " + talk.isWakeUpContainCommand);
        // The stopping flag is set even when no recognizer exists.
        talk.mWakeUpIsStopping = true;
        if (talk.mWakeUpRecognizer != null) {
            talk.mWakeUpRecognizer.stop();
        }
    }

    /**
     * set wakeup listener
     * 
     * @param listener
     *            {@link IWakeupListener}
     */
    public void setWakeupListener(Object listener) {
        LogUtil.d("RecognizerTalk", "setWakeupListener");
    	
        if (listener == null) {
            return;
        }

        if (listener instanceof IWakeupListener) {
        	talk.mWakeupListener = (IWakeupListener) listener;
        	
        	// A listener set after initialization has finished is told onInitDone at once, so it
        	// does not miss the event. Objects of other types are ignored.
        	if(talk.mWakeupInitDone)
        		talk.mWakeupListener.onInitDone();
        }
    }

    /**
     * set Command data
     * 
     * @param cmdList
     *            command list
     */
    public void setCommandData(List cmdList) {
        LogUtil.d("RecognizerTalk", "setCommandData");
        
        if (talk.mWakeUpRecognizer != null) {
            talk.mWakeUpRecognizer.setCommandData(cmdList);
        }
    }

    public List getCommandData() {
        LogUtil.d("RecognizerTalk", "setCommandData");
        if (talk.mWakeUpRecognizer != null) {
            // Returns null when no recognizer exists, so callers must handle null.
            return talk.mWakeUpRecognizer.getCommandData();
        } else {
            return null;
        }
    }

    @Override
    public void setBenchmark(double mark) {
        LogUtil.d("RecognizerTalk", "setBenchmark:mark " + mark);
        if (talk.mWakeUpRecognizer != null) {
            talk.mWakeUpRecognizer.setBenchmark(mark);
        }
    }

    @Override
    public void setFarFeild(boolean value) {
        if (talk.mWakeUpRecognizer != null) {
            talk.mWakeUpRecognizer.setFarFeild(value);
        }
    }
}
