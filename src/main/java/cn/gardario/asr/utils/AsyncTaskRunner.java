/*
 * Runs a TaskCallback's work off the UI thread through TaskExecutor, one task at a time: execute
 * detaches any earlier task, then starts a new one with the arguments stored by setArguments.
 */
package cn.gardario.asr.utils;

public class AsyncTaskRunner {
    boolean running = false;
    TaskCallback callback;
    TaskExecutor task = null;
    private Object[] arguments;

    public void setArguments(Object... params) {
        this.arguments = params;
    }

    public AsyncTaskRunner(TaskCallback callback) {
        this.callback = callback;
    }

    public void execute() {
        this.cancel();
        task = new TaskExecutor(this, callback);
        // Without a prior setArguments call, the executor is created but never started, so nothing
        // runs.
        if (arguments != null) {
            task.execute(arguments);
        }
    }

    public void cancel() {
        if (task != null) {
            task.detach();
            task = null;
        }
    }

    public boolean isRunning() {
        return running;
    }
}
