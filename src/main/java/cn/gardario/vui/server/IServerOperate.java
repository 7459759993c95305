package cn.gardario.vui.server;

/**
 * The listener is typed as Object, so one setter can take either listener interface; the expected
 * type is not checked here.
 */
public interface IServerOperate {
	/**
	 * 设置服务端监听器
	 */
	void setServerListener(Object serverListener);
	
	/**
	 * 获取本机地址
	 * @return
	 */
	String getServerIpAddress();
	
	/**
	 * 是否有客户端连接上
	 * @return
	 */
	boolean hasControlConnected();
	
	/**
	 * 启动服务端
	 */
	void startServer();
	
	/**
	 * 停止服务端
	 */
	void stopServer();
	
	/**
	 * 发送自定义消息
	 * @param message
	 */
	void sendCustomDataToControl(String message);
	
	/**
	 * 设置服务端名称
	 * @param name
	 */
	void setName(String name);
}
