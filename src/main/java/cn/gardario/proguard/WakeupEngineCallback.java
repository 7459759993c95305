/*
 * Implements the engine's wake-up listener for one plugin: each event is logged, then forwarded to
 * the plugin's listener only when one is set. A success goes to plugin.notifyResult rather than
 * the listener, and a recognize stop is only logged. Recording start sets wakeupStarted after the
 * listener call and recording stop clears it the same way; an error clears both wakeupStarted and
 * resultReceived. The plugin reference is fixed at construction.
 */
package cn.gardario.proguard;

import cn.gardario.asr.utils.LogUtil;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.vui.wakeup.WakeUpRecognizerListener;

/**
 * Relays the wake-up engine's events to the plugin's listener and keeps the plugin's started flag
 * in step: recording start sets it, recording stop and errors clear it.
 */
class WakeupEngineCallback implements WakeUpRecognizerListener {

    final WakeupPlugin plugin;

    WakeupEngineCallback(WakeupPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onWakeUpInitDone() {
        LogUtil.d("WakeupPlugin", "onWakeUpInitDone");
        if (plugin.listener != null) {
            plugin.listener.onInitDone();
        }
    }

    @Override
    public void onWakeUpRecordingStart() {
        LogUtil.d("WakeupPlugin", "onWakeUpRecordingStart");
        if (plugin.listener != null) {
            plugin.listener.onStart();
        }
        // Set after the listener call, so the listener's onStart still sees the earlier value of
        // wakeupStarted.
        plugin.wakeupStarted = true;
    }

    @Override
    public void onWakeUpRecordingStop() {
        LogUtil.d("WakeupPlugin", "onWakeUpRecordingStop");
        if (plugin.listener != null) {
            plugin.listener.onStop();
        }
        plugin.wakeupStarted = false;
    }

    @Override
    public void onWakeUpRecognizeStop() {
        // Only logs the plugin's stop-on-result setting and whether a result arrived; no state
        // changes on this event.
        LogUtil.d("WakeupPlugin", "onWakeUpRecognizeStop :\u3000" + plugin.stopOnResult + "  " + plugin.resultReceived);
    }

    @Override
    public void onWakeUpSuccess(String result) {
        LogUtil.d("WakeupPlugin", "onWakeUpSuccess: result " + result);
        // The result is not sent to plugin.listener here; notifyResult decides what to do with it.
        plugin.notifyResult(result);
    }

    @Override
    public void onWakeUpError(ErrorUtil error) {
        LogUtil.d("WakeupPlugin", "onWakeUpError: error " + error);
        if (plugin.listener != null) {
            plugin.listener.onError(error);
        }
        plugin.wakeupStarted = false;
        // Only the error path clears resultReceived; a normal recording stop leaves it as it is.
        plugin.resultReceived = false;
    }
}
