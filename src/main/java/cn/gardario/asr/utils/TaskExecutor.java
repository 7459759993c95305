/*
 * An AsyncTask that runs the callback's background work and delivers its result, marking the
 * owning AsyncTaskRunner as running from onPreExecute until onPostExecute.
 */
package cn.gardario.asr.utils;

import android.os.AsyncTask;

class TaskExecutor extends AsyncTask {
    final AsyncTaskRunner owner;
    TaskCallback callback;

    public TaskExecutor(AsyncTaskRunner owner, TaskCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    /**
     * After detach, callback is null, so a task that is still running skips the callback.
     */
    public void detach() {
        callback = null;
    }

    @Override
    protected Object doInBackground(Object... params) {
        LogUtil.e("USCAsyncTask:" + params);
        // Reading the field once into a local means a detach between the null check and the call
        // cannot cause a NullPointerException.
        TaskCallback cb = callback;
        return cb == null ? null : cb.runInBackground(params);
    }

    @Override
    protected void onPostExecute(Object params) {
        super.onPostExecute(params);
        owner.running = false;
        TaskCallback cb = callback;
        if (cb != null) {
            cb.onResult(params);
        }
    }

    @Override
    protected void onPreExecute() {
        owner.running = true;
        super.onPreExecute();
    }
}
