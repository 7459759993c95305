/*
 * Base of the locate and search services. It holds the context and at most one pending timeout
 * task, which runs on the main thread unless it is cancelled. release cancels that task and drops
 * the context.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.gardario.preference.TimeoutConfig;

/**
 * Base of the map services (locate, search): holds the context and one pending timeout, which
 * fires after TimeoutConfig.LOCATION_RECOGNIZER_TIMEOUT ms unless cancelled.
 */
public class BaseService {

    protected Context context;

    /**
     * Bound to the main looper, so timeout tasks always run on the main thread whichever thread
     * scheduled them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable timeoutTask = null;

    public BaseService(Context context) {
        this.context = context;
    }

    protected void scheduleTimeout(Runnable task) {
        // Cancels any earlier task first, so at most one timeout is ever pending.
        cancelTimeout();
        timeoutTask = task;
        handler.postDelayed(task, TimeoutConfig.LOCATION_RECOGNIZER_TIMEOUT);
    }

    protected void cancelTimeout() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    protected void stopTask() {
        cancelTimeout();
    }

    public void release() {
        cancelTimeout();
        // After release, context is null, so subclasses must not start new work with it.
        context = null;
    }
}
