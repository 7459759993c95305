/*
 * Keeps one TCP connection to the LAN server alive. connect opens the socket on a new thread,
 * starts a receive thread and a send thread, then keeps sending plain heartbeats on that thread.
 * Every outgoing message goes through sendQueue, which the send thread frames and writes. The
 * receive thread answers timestamped heartbeats, and a check timer reconnects when their replies
 * stop. A read or write failure while running shuts down and reconnects, while shutdown and
 * release stop all threads and timers.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SocketClient {

	private String appKey;
	private HashMap params;

	private boolean running = true;
	private Socket socket;

	/**
	 * -1 before any attempt, 0 once connected, and -130001 after a failed attempt, a shutdown or a
	 * null host.
	 */
	private int status = -1;
	/**
	 * The send thread blocks on this queue; the marker ##SIGNAL_BLOCKING_OVER## is offered to wake
	 * it and make it stop.
	 */
	private BlockingQueue sendQueue = new LinkedBlockingQueue();

	private SocketClientListener listener;

	private ClientReceiveThread receiver;
	/**
	 * Values in milliseconds: socket.connect waits up to connectTimeout, and each read waits up to
	 * soTimeout before failing and reconnecting. sendCheckTimeout bounds the wait for a
	 * timestamped heartbeat reply.
	 */
	private int connectTimeout = 2000;
	private int soTimeout = 100000;
	private int sendCheckTimeout = 6 * 1000;
	private Timer heartbeatTimer;
	private Timer heartbeatCheckTimer;
	private int heartbeatInterval = 2000;
	/**
	 * Set by the first ##HB3.0## reply and never cleared; until then no check timer is armed, so
	 * missing replies cause no reconnect.
	 */
	private boolean heartbeatSeen = false;
	private String host;
	private int port;
	private int maxRetries = 3;
	private int retryCount = 0;
	private ClientSendThread sender;

	public SocketClient(String appKey) {
		this.appKey = appKey;
	}

	public void setParams(HashMap params) {
		this.params = params;
		LogUtil.d("RCClient", "setMap :" + this.params.toString());
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public void setReconnectTimes(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public void setClientHeartbeatTimeout(int sendCheckTimeout) {
		this.sendCheckTimeout = sendCheckTimeout;
	}

	public void setHeartbeatInterval(int heartbeatInterval) {
		this.heartbeatInterval = heartbeatInterval;
	}

	public void connect(final String host, final int port,
			final SocketClientListener listener) {
		this.listener = listener;
		this.host = host;
		this.port = port;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The clear below also drops a ##SIGNAL_BLOCKING_OVER## marker left by release,
				// which would otherwise end the new send thread at once.
				try {
					// 连接前清空发送的数据
					sendQueue.clear();
					LogUtil.d("RCClient", "try to connect " + host + ":" + port);
					if ((host != null) && (String.valueOf(port) != null)) {
						final Socket current = new Socket();
						// Replacing socket before connecting stops the heartbeat loop of any older
						// connect thread, because that loop compares socket with its own current.
						socket = current;
						InetSocketAddress remoteAddr = new InetSocketAddress(
								host, port);
						socket.connect(remoteAddr, connectTimeout);
						socket.setKeepAlive(true);
						socket.setSoTimeout(soTimeout);
						receiver = new ClientReceiveThread(socket, SocketClient.this.listener);
						receiver.start();
						sender = new ClientSendThread(socket, SocketClient.this.listener);
						sender.start();
						if (SocketClient.this.listener != null) {
							SocketClient.this.listener.onConnectResult(0, null);
						}
						status = 0;
						LogUtil.d("RCClient", "connect success");
						retryCount = 0;
						// With a UUID, a first ##HB3.0####UUID##<uuid>##TIMESTAMP##<ms> is queued;
						// its reply starts the timestamped heartbeat exchange in the receive
						// thread.
						if ((params != null)
								&& (params.get("UUID") != null)) {
							String uuid = (String) params
									.get("UUID");
							long inter = System.currentTimeMillis();
							String mtime = String.format(
									"##TIMESTAMP##%s", Long.valueOf(inter));
							String pack = uuid + mtime;
							pack = String.format("##UUID##%s", pack);
							send("##HB3.0##" + pack);
						}
						running = true;
						// Sends a plain ##HB## every heartbeatInterval ms until released, or until
						// a newer connect has replaced socket.
						while (running && socket == current) {
							send("##HB##");
							try {
								Thread.sleep(heartbeatInterval);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} else {
						// A null host opens no socket: status becomes -130001 and the listener
						// gets -130002.
						status = -130001;
						if (SocketClient.this.listener != null) {
							SocketClient.this.listener.onConnectResult(-130002, "connect fail");
						}
					}

				} catch (UnknownHostException e) {
					LogUtil.e("RCClient", "connect UnknownHostException:"
							+ e.toString());
					e.printStackTrace();
					// Each failure calls connect again on a fresh thread with the same listener.
					// When retryCount reaches maxRetries, the client is released and
					// onDisconnect(-130004) is reported; with 3, attempts one and two retry and
					// the third gives up.
					retryCount++;
					if (retryCount >= maxRetries) {
						status = -130001;
						retryCount = 0;
						release();
						if (SocketClient.this.listener != null) {
							SocketClient.this.listener.onDisconnect(-130004);
						}
						return;
					}
					connect(host, port, SocketClient.this.listener);
				} catch (IOException e) {
					LogUtil.e("RCClient", "connect IOException:" + e.toString());
					retryCount++;
					if (retryCount >= maxRetries) {
						status = -130001;
						retryCount = 0;
						release();
						if (SocketClient.this.listener != null) {
							SocketClient.this.listener.onDisconnect(-130004);
						}
						return;
					}
					connect(host, port, SocketClient.this.listener);
				}
			}
		}).start();
	}

	/**
	 * Only queues the message; a later connect clears anything still waiting.
	 */
	public void send(String data) {
		sendQueue.offer(data);
	}

	public void disconnect() {
		listener = null;
		release();
	}

	/**
	 * Unlike release, also sets status to -130001 and clears listener. The threads that call this
	 * before reconnecting pass their own copy of the listener to connect.
	 */
	public void shutdown() {
		running = false;
		if (null != heartbeatTimer) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}

		if (null != heartbeatCheckTimer) {
			heartbeatCheckTimer.cancel();
			heartbeatCheckTimer = null;
		}

		status = -130001;
		listener = null;
		if (sender != null) {
			sender.stopRunning();
		}
		if (receiver != null) {
			receiver.stopRunning();
		}
		// The marker wakes a send thread blocked in take. Closing the socket then ends a blocked
		// read with an IOException, which the stopped receive thread does not treat as a failure.
		sendQueue.offer("##SIGNAL_BLOCKING_OVER##");
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void release() {
		running = false;
		if (null != heartbeatTimer) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}

		if (null != heartbeatCheckTimer) {
			heartbeatCheckTimer.cancel();
			heartbeatCheckTimer = null;
		}

		if (sender != null) {
			sender.stopRunning();
		}
		if (receiver != null) {
			receiver.stopRunning();
		}
		sendQueue.offer("##SIGNAL_BLOCKING_OVER##");
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes each queued message as one writeUTF frame, ##HEADER##<header>##CONTENT##<message>.
	 * writeUTF is limited to 65535 encoded bytes, and a longer frame fails with an IOException
	 * that restarts the connection.
	 */
	public class ClientSendThread extends Thread {
		private DataOutputStream output;
		private SocketClientListener listener;
		private boolean running;

		public ClientSendThread(Socket socket, SocketClientListener listener)
				throws IOException {
			output = new DataOutputStream(socket.getOutputStream());
			this.listener = listener;
			this.running = true;
		}

		public void stopRunning() {
			this.running = false;
		}

		@Override
		public void run() {
			try {
				String transcript = "";
				while (running) {
					transcript = null;
					try {
						transcript = (String) sendQueue.take();
					} catch (Exception exp) {
						exp.printStackTrace();
					}
					if (transcript.equals("##SIGNAL_BLOCKING_OVER##")) {
						break;
					}
					if (output != null) {
						transcript = "##HEADER##"
								+ MessageUtil.generateHeader(appKey, params)
								+ "##CONTENT##" + transcript;
						output.writeUTF(transcript);
						output.flush();
						LogUtil.d("RCClient", "send to server : " + transcript);
					}

					// Once heartbeats have been seen, a send arms one check timer if none is
					// pending. A ##HB3.0## reply cancels it; otherwise ClientHeartbeatCheckTask
					// reconnects after sendCheckTimeout.
					if (heartbeatSeen && heartbeatCheckTimer == null) {
						heartbeatCheckTimer = new Timer();
						if (null != heartbeatCheckTimer) {
							heartbeatCheckTimer.schedule(
									new ClientHeartbeatCheckTask(listener),
									sendCheckTimeout);
						}
					}
				}
			} catch (IOException e) {
				LogUtil.e("RCClient", "SendThread IOException:" + e.toString());
				e.printStackTrace();
				// A failure while running reconnects. shutdown has just set status to -130001, so
				// connect runs unless another connect thread has set it back to 0 in the meantime.
				if (running) {
					shutdown();
					if (status != 0) {
						connect(host, port, listener);
					}
				}
			} finally {
				if (output != null) {
					try {
						output.close();
						output = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Reads frames until stopped, handles heartbeats and passes other messages to
	 * listener.onReceived; it owns heartbeatTimer, which sends the next timestamped heartbeat.
	 */
	public class ClientReceiveThread extends Thread {
		private DataInputStream input;
		private SocketClientListener listener;
		private boolean running;

		public ClientReceiveThread(Socket socket, SocketClientListener listener)
				throws IOException {
			input = new DataInputStream(socket.getInputStream());
			this.listener = listener;
			this.running = true;
		}

		public void stopRunning() {
			this.running = false;
		}

		@Override
		public void run() {
			try {
				String receive = "";
				heartbeatTimer = new Timer();
				while (running) {
					if (input != null) {
						receive = null;
						if ((receive = input.readUTF()) != null) {
							LogUtil.d("RCClient", "recevie from server : "
									+ receive);
							if (receive.equals("##HB##")) {
								continue;
							} else if (receive
									.startsWith("##HB3.0##")) {
								heartbeatSeen = true;
								// The text after ##TIMESTAMP## is taken as milliseconds; for
								// example, a reply carrying 1000 that is read at 1250 reports 250.
								String ti = "##TIMESTAMP##";
								int start = receive.indexOf(ti);
								if (start != -1) {
									String tis = receive.substring(start
											+ ti.length());
									if ((listener != null) && (tis != null)) {
										listener.onReceiveHeartBeatTime(System
												.currentTimeMillis()
												- Long.valueOf(tis).longValue());
									}
								}
								if (heartbeatCheckTimer != null) {
									LogUtil.d("RCClient",
											"Client Recevie CheckHBTimer Cancle");
									heartbeatCheckTimer.cancel();
									heartbeatCheckTimer = null;
								}

								// Each reply schedules one ClientHeartbeatTask heartbeatInterval
								// ms later, so timestamped heartbeats go out one at a time.
								if (heartbeatTimer != null) {
									heartbeatTimer
											.schedule(new ClientHeartbeatTask(),
													heartbeatInterval);
								}
								continue;
							} else if (receive.equals("#INVALIDSIGN#")) {
								release();
								if (listener != null) {
									listener.onDisconnect(-130005);
								}
							}
							if (listener != null) {
								listener.onReceived(receive);
							}
						}
					}
				}
			} catch (IOException e2) {
				e2.printStackTrace();
				if (running) {
					LogUtil.e("RCClient",
							"ReceiveThread Exception:" + e2.toString());
					shutdown();
					if (status != 0) {
						connect(host, port, listener);
					}
				}
			} finally {
				if (input != null) {
					try {
						input.close();
						input = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public class ClientHeartbeatTask extends TimerTask {
		public ClientHeartbeatTask() {
		}

		public void run() {
			String uuid = (String) params.get("UUID");
			long inter = System.currentTimeMillis();
			String mtime = String
					.format("##TIMESTAMP##%s", Long.valueOf(inter));
			String pack = uuid + mtime;
			pack = String.format("##UUID##%s", pack);
			send("##HB3.0##" + pack);
		}
	}

	/**
	 * Runs only when no reply cancelled it in time; it reconnects with the listener the send
	 * thread passed in.
	 */
	public class ClientHeartbeatCheckTask extends TimerTask {
		private SocketClientListener listener;

		public ClientHeartbeatCheckTask(SocketClientListener listener) {
			this.listener = listener;
		}

		public void run() {
			LogUtil.e("RCClient", "CheckHBTask is TimeOut");
			shutdown();
			if (status != 0)
				connect(host, port, listener);
		}
	}

}
