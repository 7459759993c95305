package cn.gardario.proguard;

/**
 * Loads the wake-up models off the calling thread; the engine reports onWakeUpInitDone or an error.
 */
class WakeupInitThread extends Thread {

    final WakeupPlugin plugin;

    WakeupInitThread(WakeupPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        super.run();
        plugin.wakeupEngine.initModel();
    }
}
