/*
 * Callbacks a wake-up session reports to its client: init done, start, stop, a result string or an
 * ErrorUtil.
 */
package cn.gardario.vui.wakeup;

import cn.gardario.common.util.ErrorUtil;

public interface IWakeupListener {

	/**唤醒初始化完成*/
	public void onInitDone();
	public void onStart();
	public void onStop();
	/**唤醒成功*/
	public void onSuccess(String result);
	/**唤醒错误*/
	public void onError(ErrorUtil error);
}
