/*
 * Delivers a string result together with an ErrorUtil in one callback.
 */
package cn.gardario.vui.interfaces;

import cn.gardario.common.util.ErrorUtil;

public interface StringResultCallback {
	public void onStringResult(String str, ErrorUtil errorUtil);
}
