/*
 * Loads the wake-up model on its own thread for one engine instance: the constructor records which
 * engine the plugin holds, and run loads it only if the plugin still holds that same object.
 */
package cn.gardario.proguard;

import cn.gardario.vui.wakeup.WakeUpRecognizer;

/**
 * Loads the wake-up models off the calling thread; the engine reports onWakeUpInitDone or an error.
 */
class WakeupInitThread extends Thread {

    final WakeupPlugin plugin;
    final WakeUpRecognizer engine;

    WakeupInitThread(WakeupPlugin plugin) {
        this.plugin = plugin;
        // Snapshot taken on the creating thread; run compares it to the plugin's current engine by
        // reference.
        this.engine = plugin.wakeupEngine;
    }

    @Override
    public void run() {
        super.run();
        // A release before this thread runs leaves the plugin without this engine; nothing is
        // loaded then.
        if (plugin.wakeupEngine != engine) {
            return;
        }
        engine.initModel();
    }
}
