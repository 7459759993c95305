/*
 * Receives a request's text result, or an error type with its details.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.ErrorUtil;

public interface ResultListener {
	
	void onResult(String result);
	
	void onError(int errorType, ErrorUtil errorUtil);
}
