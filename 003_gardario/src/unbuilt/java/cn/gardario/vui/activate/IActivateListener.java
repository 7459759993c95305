/*
 * Callbacks for one activation run: a start notice, an integer result, or an ErrorUtil error.
 */
package cn.gardario.vui.activate;

import cn.gardario.common.util.ErrorUtil;

public interface IActivateListener {
	public void onActivateStart();
	public void onActivateResult(int result);
	public void onError(ErrorUtil error);
}
