/*
 * A thread base class with two volatile flags that subclasses poll. Stop and cancel only set
 * flags, so the running code decides when to check them.
 */
package cn.gardario.proguard;

abstract class StoppableThread extends Thread {
	
	private boolean started = false;
	/**
	 * Volatile so a flag set from another thread is seen by the running thread.
	 */
	protected volatile boolean stopRequested = false;
	protected volatile boolean cancelRequested = false;
	
	public void requestStop() {
		stopRequested = true;
	}
	
	public void requestCancel() {
		cancelRequested = true;
	}
}
