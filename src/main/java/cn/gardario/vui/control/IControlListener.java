package cn.gardario.vui.control;

import cn.gardario.vui.util.ControlKey;

/**
 * 智能设备控制器监听接口
 */
public interface IControlListener {

	/**
	 * 扫描结果
	 * 
	 * @param objname
	 *            控制对象
	 * @param result
	 *            扫描结果
	 */
	void onScannerResult(String objname, String result);

	/**
	 * 连接结果
	 * 
	 * @param code
	 */
	void onConnectResult(int code);

	/**
	 * 连接失效
	 * 
	 * @param code
	 */
	void onDisconnect(int code);

	/**
	 * 开机回调
	 */
	void onStartMachine();

	/**
	 * 关机回调
	 */
	void onStopMachine();

	/**
	 * 动作执行结果
	 * 
	 * @param key
	 *            动作
	 */
	void onControlDone(ControlKey key);

	/**
	 * 音量动作完成回调
	 * 
	 * @param objname
	 *            控制对象（如：设备类型、视频类型等）
	 * @param vol
	 *            音量大小
	 */
	void onVolumeDone(String objname, String vol);

	/**
	 * 频道动作完成回调
	 * 
	 * @param objname
	 *            控制对象（如：设备类型、视频类型等）
	 * @param channel
	 *            频道号
	 */
	void onChannelDone(String objname, String channel);

	/**
	 * 智能测试结果
	 * 
	 * @param objname
	 *            控制对象（如：设备类型、视频类型等）
	 * @param result
	 *            测试结果
	 */
	void onCheckResult(String objname, boolean result, String id);
	
	/**
	 * 接收服务器下发的自定义数据
	 * 
	 * @param result
	 *				所要下发的数据 
	 */
	void onReceivedCustomDataFromServer(String result);
	
	/**
	 * 智能测试结束
	 */
	void onTestEnd();
}
