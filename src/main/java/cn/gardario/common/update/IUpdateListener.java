/*
 * UpdateCenter calls onUpdateStart first, then onResult or onError; after cancel, neither of the
 * last two is called.
 */
package cn.gardario.common.update;

import cn.gardario.common.util.ErrorUtil;

/**
 * Callbacks of UpdateCenter, on its worker thread: the check started, the server's answer (JSON
 * text: rc, version, change, url, message), or an error.
 */
public interface IUpdateListener {

	void onUpdateStart();

	void onResult(String json);

	void onError(ErrorUtil error);
}
