package cn.gardario.common.activate;

import cn.gardario.common.util.ErrorUtil;

/**
 * Callbacks for ActivateCenter. Every call is made on its background worker thread, never on the
 * caller's thread.
 */
public interface IActivateListener {

	/**
	 * 开始激活的回调函数
	 */
	void onActivateStart();

	/**
	 * 返回激活结果
	 * @param result 返回请求的结果
	 */
	void onActivateResult(String result);
	
	/**
	 * 返回出错信息
	 * @param error 出错信息
	 */
	void onActivateError(ErrorUtil error);
	
}
