package cn.gardario.vui.wakeup;

import java.util.List;

public interface IWakeupOperate {

	/**
	 * Takes an Object, so any type check on the listener is left to the implementation.
	 */
	public void setWakeupListener(Object wakeupListener);
	public void setCommandData(List list);
	public void startWakeup();
	public void stopWakeup();
	public void cancelWakeup();
	public void startWakeupByCommand();
	public List getCommandData();
	
	/**
	 * Wake scores must be strictly greater than this value to count as a match.
	 */
	public void setBenchmark(double benchmark);
	public void setFarFeild(boolean mFarFeild);
	/**
	 * Loads the wake-up engine and its models again; onInitDone follows.
	 */
	public void init();
}
