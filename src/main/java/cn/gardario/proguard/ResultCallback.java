/*
 * Reports a query's result string or its error.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.ErrorUtil;

public interface ResultCallback {
	public void onSuccess(String result);
	public void onError(ErrorUtil errorUtil);
}
