package cn.gardario.vui.server;

import cn.gardario.vui.util.ControlKey;

/**
 * Address-based listener; custom data arrives without the sender, and errors come as a code plus
 * message instead of ErrorUtil.
 */
public interface IServerListener {
	
	/**
	 * 有客户端连接
	 * @param clientAddress
	 */
	void onConnectClient(String clientAddress);
	
	/**
	 * 有客户端断开连接
	 * @param clientAddress
	 */
	void onDisconnectClient(String clientAddress);
	
	/**
	 * 服务端启动成功
	 */
	void onStartMachine();
	
	/**
	 * 服务端停止服务
	 */
	void onStopMachine();
	
	/**
	 * 客户端进行了控制操作
	 * @param controlKey
	 */
	void onControlDone(ControlKey controlKey);
	
	/**
	 * 客户端进行了音量控制
	 * @param action
	 * @param value
	 */
	void onVolumeDone(String action,String value);
	
	/**
	 * 客户端进行了节目调台操作
	 * @param action
	 * @param value
	 */
	void onChannelDone(String action, String value);
	
	/**
	 * 接收到自定义内容
	 * @param message
	 */
	void onReceivedCustomDataFromControl(String message);
	
	/**
	 * 服务端发送错误消息
	 * @param errorCode
	 * @param errorMsg
	 */
	void onError(int errorCode,String errorMsg);
}
