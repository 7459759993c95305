package cn.gardario.vui.control;

import cn.gardario.vui.util.ControlKey;

import java.util.ArrayList;

/**
 * 智能设备控制器操作接口
 * 
 */
public interface IControlOperate {

	/**
	 * 设置监听器
	 * @param listener
	 * 				{@link IControl3Listener}
	 */
	public void setControlListener(Object listener);

	/**
	 * 开始设备扫描
	 */
	public void startScanner();

	/**
	 * 停止设备扫描
	 */
	public void stopScanner();

	/**
	 * 连接指定设备
	 * 
	 * @param host
	 * 				设备的IP地址
	 */
	public void connect(String host);

	/**
	 * 断开所连接设备
	 */
	public void disconnect();

	/**
	 * 远程唤醒设备
	 */
	public void startMachine();

	/**
	 * 远程关闭设备
	 */
	public void stopMachine();

	/**
	 * 发送指定的控制动作
	 * 
	 * @param key
	 *            指定控制的枚举项
	 */
	public void doControl(ControlKey key);

	/**
	 * 控制音量
	 * 
	 * @param objname
	 *            控制类型
	 * @param volume
	 *            控制音量
	 */
	public void doVolume(String objname, String volume);

	/**
	 * 控制频道
	 * 
	 * @param objname
	 *            控制类型
	 * @param channel
	 *            频道值
	 */
	public void doChannel(String objname, String channel);

	/**
	 * 发送自定义数据给服务器
	 * 
	 * @param data
	 *                要发送的数据
	 */
	public void sendCustomDataToServer(String data);
	
	/**
	 * 开始智能测试
	 * 
	 * @param ipList 需要测试的设备列表
	 */
	public void startCheckIps(ArrayList ipList);

	/**
	 * 停止智能测试
	 */
	public void stopCheckIps();
	
	/**
	 * 修改设备的名称
	 */
	public void setName(String newName);
}
