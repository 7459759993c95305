/*
 * Callbacks for the wakeup engine: start, stop, a recognized result, errors and finished
 * initialization.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.ErrorUtil;

public interface WakeupListener {

    public void onStart();

    public void onStop();

    public void onSuccess(String result);

    public void onError(ErrorUtil error);

    public void onInitDone();

}
