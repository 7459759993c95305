/*
 * Declares the callbacks a search session reports through: lifecycle events, readiness, timeouts,
 * errors, and text, city, latitude and integer-code results.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.ErrorUtil;

public interface SearchCallback {

	void onStart();

	void onStop();

	void onCancel();

	void onComplete();

	void onRetry();

	void onReady();

	void onTimeout();

	void onError(ErrorUtil error);

	void onTextResult(String result);

	void onCityResult(String city);

	void onLatResult(String lateint);

	void onCode(int i);

	void onDismiss();

	void onClear();
}
