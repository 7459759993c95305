/*
 * Callbacks that a wakeup plugin sends to its client, from engine start-up through to a result or
 * an error.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.ErrorUtil;

public interface WakeupListener {

	public void onInitDone();

	public void onStart();

	public void onStop();

	public void onSuccess(String result);

	public void onError(ErrorUtil error);
}
