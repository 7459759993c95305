/*
 * Thread base whose volatile flags subclasses poll; cancel only sets cancelled.
 */
package cn.gardario.proguard;

abstract class StoppableThread extends Thread {
    private boolean paused = false;
    protected volatile boolean finished = false;
    protected volatile boolean cancelled = false;

    public void cancel() {
        cancelled = true;
    }
}
