package cn.gardario.vui.server;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.vui.util.ControlKey;
import cn.gardario.vui.util.DeviceInfo;

/**
 * Callback set that reports clients as DeviceInfo objects; IServerListener carries the same events
 * keyed by a plain address string.
 */
public interface IServer3Listener {
	
	/**
	 * 有客户端连接
	 * @param client
	 */
	void onConnectClient(DeviceInfo client);
	
	/**
	 * 有客户端断开连接
	 * @param client
	 */
	void onDisconnectClient(DeviceInfo client);
	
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
	 * @param client
	 * @param message
	 */
	void onReceivedCustomDataFromControl(DeviceInfo client, String message);
	
	
	/**
	 * Receives a single talk message from the given client; no further contract is shown here.
	 */
	void onSingleTalk(DeviceInfo client, String msg);
	
	/**
	 * 服务端发送错误消息
	 * @param error
	 */
	void onError(ErrorUtil error);
}
