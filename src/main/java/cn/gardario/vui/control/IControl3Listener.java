package cn.gardario.vui.control;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.vui.util.ControlKey;
import cn.gardario.vui.util.DeviceInfo;

/**
 * 智能设备控制器监听接口
 *
 */
public interface IControl3Listener {

	/**
	 * 扫描结果
	 * 
	 * @param device
	 *            设备信息
	 */
	void onScannerResult(DeviceInfo device);

	/**
	 * 连接结果
	 * 
	 * @param code
	 */
	void onConnectResult(int code);

	/**
	 * 连接失效
	 */
	void onDisconnect(ErrorUtil error);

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
	 * @param device
	 *            设备信息
	 * @param result
	 *            测试结果
	 */
	void onCheckResult(DeviceInfo device, boolean result);
	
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
	void onCheckEnd();
	
	/**
	 * 收到心跳时间
	 * @param Nowtime
	 */
	void onReceivedHeartBeatTime(long Nowtime);
}
