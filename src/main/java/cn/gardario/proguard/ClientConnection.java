/*
 * Serves one accepted socket client with three threads: a receive thread, a send thread and a
 * heartbeat thread, which share the running flag and sendQueue. The constructor starts all three
 * and only then reports the client through onAcceptedClient. Messages travel as writeUTF and
 * readUTF strings. Every outgoing text, including heartbeats and replies, is queued, so only the
 * send thread ever writes. closeSocket ends the connection: it clears running, wakes the send
 * thread with a sentinel, and closes the socket, which makes the blocked readUTF fail.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientConnection {
	
	private boolean running = true;
	private HashMap params;

	private Socket socket;

	private String remoteAddress;

	private SocketServerListener listener;

	/**
	 * Unbounded queue, so offer never blocks or fails; a stalled writer lets it grow.
	 */
	private BlockingQueue sendQueue = new LinkedBlockingQueue();
	private ConnectionReceiveThread receiver;
	private ConnectionSendThread sender;
	/**
	 * Read timeout in ms. A readUTF that waits longer throws SocketTimeoutException, an
	 * IOException, which ends the receive loop and reports a disconnect.
	 */
	private int soTimeout = 100000;
	/**
	 * After a ##HB3.0## has been received, a send starts a window of this many ms; if no further
	 * ##HB3.0## arrives in it, the connection is closed.
	 */
	private int sendCheckTimeout = 13 * 1000;
	private Timer heartbeatCheckTimer;
	/**
	 * Pause in ms between the ##HB## messages queued by the heartbeat thread.
	 */
	private int heartbeatInterval = 2000;
	private String uuid;
	/**
	 * Stays false until the first ##HB3.0## arrives, so a client that never sends one is never
	 * timed out by the check timer.
	 */
	private boolean heartbeatSeen = false;
	private String sign;

	public ClientConnection(Socket socket, String sign, SocketServerListener listener)
			throws IOException {
		if (heartbeatCheckTimer != null) {
			LogUtil.d("RCService", "RCService Cancle CheckHBTimer ");
			heartbeatCheckTimer.cancel();
			heartbeatCheckTimer = null;
		}
		this.socket = socket;
		this.remoteAddress = socket.getInetAddress().getHostAddress();
		this.sign = sign;
		this.uuid = (params == null ? "" : (String) params
				.get("UUID"));
		this.listener = listener;
		// The socket options are set before the threads start, so the first read already uses
		// soTimeout.
		this.socket.setKeepAlive(true);
		this.socket.setSoTimeout(soTimeout);
		receiver = new ConnectionReceiveThread(this.socket, this.listener);
		receiver.start();
		sender = new ConnectionSendThread(this.socket, this.listener);
		sender.start();
		if (this.listener != null) {
			// Called after both threads are running, so messages may already be arriving when the
			// listener first sees this connection.
			this.listener.onAcceptedClient(this);
		}
		running = true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Checks running only between sleeps, so after closeSocket the thread can queue
				// one more ##HB## before it exits.
				while (running) {
					sendQueue.offer("##HB##");
					try {
						Thread.sleep(heartbeatInterval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

	protected void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public void setSendCheckTimeout(int sendCheckTimeout) {
		this.sendCheckTimeout = sendCheckTimeout;
	}

	protected void setHeartbeatInterval(int heartbeatInterval) {
		this.heartbeatInterval = heartbeatInterval;
	}

	public void setParams(HashMap params) {
		this.params = params;
		LogUtil.d("RCService", "setMap :" + this.params.toString());
	}

	protected boolean isClosed() {
		return !running;
	}

	public HashMap getParams() {
		return params;
	}

	public Socket getSocket() {
		return socket;
	}

	public void send(String text) {
		sendQueue.offer(text);
	}

	protected void detach() {
		listener = null;
		closeSocket();
	}

	private void closeSocket() {
		if (heartbeatCheckTimer != null) {
			heartbeatCheckTimer.cancel();
			heartbeatCheckTimer = null;
		}
		running = false;
		// The send thread blocks in take on an empty queue, so this sentinel is what wakes it up
		// to leave its loop.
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
	 * Parser with no sign check. The framed form is "##HEADER##" + JSON header + "##CONTENT##" +
	 * content; for example, "##HEADER##{}##CONTENT##hi" gives the header {} and the content "hi".
	 * Framed text without the content marker is dropped.
	 */
	private void parseFramedMessage(String receive) {
		if (receive.startsWith("##HEADER##")) {
			int contentIndex = receive.indexOf("##CONTENT##");
			if (contentIndex < 0)
				return;
			String header = receive.substring("##HEADER##".length(),
					contentIndex);
			String content = receive.substring(contentIndex
					+ "##CONTENT##".length());
			try {
				JSONObject jsonHeader = new JSONObject(header);
				// A framed ##HB## is only logged and never passed to the listener.
				if (!content.equals("##HB##")) {
					if (listener != null)
						listener.onReceived(this,
								MessageUtil.parseHeader(jsonHeader), content);
				} else {
					LogUtil.d("RCService", "service parsele Receive : "
							+ content);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} else if ("##HB##".equals(receive)) {
		} else if (listener != null) {
			// Unframed text other than a bare ##HB## is delivered with a null header.
			listener.onReceived(this, null, receive);
		}
	}

	/**
	 * Same framing as parseFramedMessage, but the header must carry a "sign" that matches.
	 * Unframed text must start with the sign, and the prefix is stripped before delivery. Anything
	 * else is answered with #INVALIDSIGN#.
	 */
	private void parseSignedMessage(String receive) {
		if (receive.startsWith("##HEADER##")) {
			int contentIndex = receive.indexOf("##CONTENT##");
			if (contentIndex < 0)
				return;
			String header = receive.substring("##HEADER##".length(),
					contentIndex);
			String content = receive.substring(contentIndex
					+ "##CONTENT##".length());
			JSONObject jsonHeader;
			try {
				jsonHeader = new JSONObject(header);
				// getString throws JSONException when "sign" is missing; that is caught below, so
				// the message is dropped without a reply.
				String tmpsign = jsonHeader.getString("sign");
				LogUtil.d("RCService", "sign = " + tmpsign + "-mSign=" + sign);
				// Accepted when the header sign equals this connection's sign, or when either side
				// is the fixed value CCC095D7.
				if (tmpsign.equals(sign) || tmpsign.equals("CCC095D7")
						|| "CCC095D7".equals(sign)) {
					if (!content.equals("##HB##")) {
						if (!content.startsWith("##HB3.0##")) {
							if (listener != null)
								listener.onReceived(this,
										MessageUtil.parseHeader(jsonHeader),
										content);
						} else {
							// A ##HB3.0## cancels the pending check and is echoed back. Sending
							// the echo makes the send thread start a new check window.
							heartbeatSeen = true;
							if (heartbeatCheckTimer != null) {
								LogUtil.d("RCService",
										"Server parsele Recevie CheckHBTimer Cancle");
								heartbeatCheckTimer.cancel();
								heartbeatCheckTimer = null;
							}
							send(content);
						}
					} else {
						LogUtil.d("RCService", "service parsele Receive : "
								+ content);
					}
				} else {
					LogUtil.d("RCService",
							"INVALIDSIGN sign = " + tmpsign + "-mSign=" + sign);
					// The reply is queued like any other message, so it reaches the client only
					// while the send thread is running.
					send("#INVALIDSIGN#");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (receive.startsWith(sign)) {
			// For example, with sign "S", the text "Shi" is delivered as "hi", while "S##HB##" and
			// "S##HB3.0##" are dropped.
			String pure = receive.substring(sign.length());
			if ("##HB##".equals(pure)) {
			} else if ("##HB3.0##".equals(pure)) {
			} else if (listener != null) {
				listener.onReceived(this, null, pure);
			}
		} else if (receive.startsWith("CCC095D7")) {
			String pure = receive.substring("CCC095D7".length());
			if ("##HB##".equals(pure)) {
			} else if ("##HB3.0##".equals(pure)) {
			} else if (listener != null) {
				listener.onReceived(this, null, pure);
			}
		} else
			send("#INVALIDSIGN#");
	}

	/**
	 * Runs on the Timer thread when a check window ends; closing the socket makes the other
	 * threads stop.
	 */
	public class ConnectionHeartbeatCheckTask extends TimerTask {
		private SocketServerListener listener;

		public ConnectionHeartbeatCheckTask(SocketServerListener listener) {
			this.listener = listener;
		}

		public void run() {
			LogUtil.e("RCService", "CheckHBTask is TimeOut");
			closeSocket();
			if (listener != null)
				listener.onDisconnect(ClientConnection.this, "Client Dissconnect");
		}
	}

	public class ConnectionSendThread extends Thread {
		private DataOutputStream output;
		private SocketServerListener listener;

		public ConnectionSendThread(Socket socket, SocketServerListener listener)
				throws IOException {
			output = new DataOutputStream(socket.getOutputStream());
			this.listener = listener;
		}

		@Override
		public void run() {
			try {
				String transcript = "";
				while (running) {
					transcript = null;
					try {
						transcript = (String) sendQueue.take();
					} catch (InterruptedException exp) {
						exp.printStackTrace();
					}
					// The sentinel ends the loop without being written to the client.
					if (transcript.equals("##SIGNAL_BLOCKING_OVER##")) {
						break;
					}
					if (output != null) {
						output.writeUTF(transcript);
						output.flush();
						LogUtil.d("RCService", "send to client : "
								+ remoteAddress + " = " + transcript);
					}
					// A timer is created only when none is pending, so back-to-back sends share
					// one window instead of restarting it.
					if (heartbeatSeen && heartbeatCheckTimer == null) {
						heartbeatCheckTimer = new Timer();
						if (null != heartbeatCheckTimer) {
							heartbeatCheckTimer.schedule(
									new ConnectionHeartbeatCheckTask(listener),
									sendCheckTimeout);
						}
					}
				}
			} catch (IOException e) {
				// A failed write closes the whole connection and reports it, and the receive
				// thread then fails on the closed socket.
				LogUtil.e("RCService", "SendThread Exception:" + e.toString());
				e.printStackTrace();
				closeSocket();
				if (listener != null) {
					listener.onDisconnect(ClientConnection.this, e.toString());
				}
			} finally {
				// Runs on every exit, including the sentinel break, so the output stream is always
				// closed when the thread ends.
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

	public class ConnectionReceiveThread extends Thread {
		private DataInputStream input;
		private SocketServerListener listener;

		public ConnectionReceiveThread(Socket socket, SocketServerListener listener)
				throws IOException {
			this.input = new DataInputStream(socket.getInputStream());
			this.listener = listener;
		}

		@Override
		public void run() {
			try {
				String receive = "";
				while (running) {
					if (input != null) {
						receive = null;
						// readUTF blocks until a whole string arrives; a peer that closes causes
						// EOFException, which ends the loop through the catch below.
						if ((receive = input.readUTF()) != null) {
							LogUtil.d("RCService", "receive from client : "
									+ remoteAddress + " = " + receive);
							// One fixed sign value selects the parser without a sign check; every
							// other sign goes through the signed parser.
							if ("letv".equals(sign)) {
								parseFramedMessage(receive);
							} else {
								parseSignedMessage(receive);
							}
						}
					}
				}
			} catch (IOException e1) {
				LogUtil.e("RCService",
						"ReceiveThread Exception:" + e1.toString());
				e1.printStackTrace();
				closeSocket();
				if (listener != null)
					listener.onDisconnect(ClientConnection.this, e1.toString());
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
}
