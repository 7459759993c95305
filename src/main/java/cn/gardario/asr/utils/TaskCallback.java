/*
 * Work run on a background thread; TaskExecutor passes the returned value to onResult on the UI
 * thread.
 */
package cn.gardario.asr.utils;

public interface TaskCallback {
    Object runInBackground(Object... params);

    void onResult(Object result);
}
