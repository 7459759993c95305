/*
 * Base thread that gives subclasses volatile stopped and cancelled flags to poll; requestStop sets
 * only stopped.
 */
package cn.gardario.proguard;

abstract class StoppableThread2 extends Thread {

	public void requestStop() {
		stopped = true;
	}

	private boolean pending = false;

	protected volatile boolean cancelled = false;

	protected volatile boolean stopped = false;
}
