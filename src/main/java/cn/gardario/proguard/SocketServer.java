/*
 * Runs the LAN server. start starts the registrar UdpCommandServer with the port, opens a
 * ServerSocket on it, and then accepts clients on its own thread. Each client is wrapped in a
 * ClientConnection configured with this server's params and timeouts. connections holds the
 * clients until they report closed; they are pruned before each accept and after stop. stop ends
 * the loop by closing the server socket and detaches every connection.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SocketServer {
	
	private boolean running = true;
	private ServerSocket serverSocket;
	private HashMap params;

	private int port;

	/**
	 * Only the accept thread adds to this list; stop and the pruning walk it under its lock.
	 */
	private List connections = new ArrayList();
	private UdpCommandServer registrar;
	/**
	 * Defaults copied to every new connection: a 100 s read timeout, a 13 s heartbeat check and a
	 * 2 s heartbeat interval. The setters affect only clients accepted afterwards.
	 */
	private int soTimeout = 100000;
	private int sendCheckTimeout = 13 * 1000;
	private int heartbeatInterval = 2000;
	private String name;

	public SocketServer(String name) {
		this.name = name;
	}

	public void setParams(HashMap params) {
		this.params = params;
		LogUtil.d("RCServer", "setMap :" + this.params.toString());
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public void setServerHeartbeatTimeout(int sendCheckTimeout) {
		this.sendCheckTimeout = sendCheckTimeout;
	}

	public void setHeartbeatInterval(int heartbeatInterval) {
		this.heartbeatInterval = heartbeatInterval;
	}

	public void start(int port, SocketServerListener listener){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				running = true;
				SocketServer.this.port = port;
				// The registrar is created once and reused by later starts, so it keeps the name,
				// params and listener of the first start.
				if (registrar == null) {
					registrar = new UdpCommandServer(name, params, listener);
				}
				registrar.start3(SocketServer.this.port);
				try {
					serverSocket = new ServerSocket(port);
				} catch (IOException e) {
					e.printStackTrace();
					if (listener != null) {
						listener.onStartResult(1, "语音助手启动失败：端口占用");
					}
					return;
				}
				try {
					serverSocket.setReuseAddress(true);
				} catch (SocketException e) {
					e.printStackTrace();
					if (listener != null) {
						listener.onStartResult(2, "语音助手启动失败：服务异常");
					}
					return;
				}
				if (listener != null) {
					listener.onStartResult(0, null);
				}
				Socket socket = null;
				while (running) {
					removeClosedConnections();
					try {
						socket = serverSocket.accept();
					} catch (IOException e) {
						e.printStackTrace();
						if (listener != null && running) {
							listener.onStartResult(3, "语音助手启动失败：连接异常");
						}
						continue;
					}
					try {
						ClientConnection conn = new ClientConnection(socket, name, listener);
						conn.setParams(params);
						conn.setSoTimeout(soTimeout);
						conn.setSendCheckTimeout(sendCheckTimeout);
						conn.setHeartbeatInterval(heartbeatInterval);
						connections.add(conn);
					} catch (Exception e) {
						e.printStackTrace();
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		}).start();
		
	}

	/**
	 * Closing the server socket is what wakes the accept thread; connections are detached, then
	 * removed if they now report closed.
	 */
	public void stop() {
		running = false;
		if (registrar != null) {
			registrar.stop();
		}
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if ((connections != null) && (connections.size() > 0)) {
			synchronized (connections) {
				for (int i = 0; i < connections.size(); i++) {
					ClientConnection connection = (ClientConnection) connections.get(i);
					connection.detach();
				}
			}
		}
		removeClosedConnections();
	}

	private void removeClosedConnections() {
		List closedConnections = new ArrayList();
		if ((connections != null) && (connections.size() > 0)) {
			synchronized (connections) {
				for (int i = 0; i < connections.size(); i++) {
					ClientConnection connection = (ClientConnection) connections.get(i);
					if (connection.isClosed()) {
						closedConnections.add(connection);
					}
				}
			}
		}
		connections.removeAll(closedConnections);
	}

}
