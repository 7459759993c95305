/*
 * The IP list is copied at start. Each IP is probed port by port in order until an answer arrives
 * from that same address, and only the first answering port counts. stop closes the socket, which
 * ends the loops; no more results are sent after that, but onTestEnd still fires. All callbacks
 * come from the worker thread.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Tests a list of IPs: sends the signed scan request to each IP on each port of the range and
 * waits up to the timeout for its server (UdpCommandServer) to answer. Reports onTestResult for
 * every IP, then onTestEnd; onInitTestError when no socket can be opened.
 */
public class IpTester {

	private String vendor;
	private HashMap params;
	private SocketClientListener listener;
	private DatagramSocket socket;

	public IpTester(String vendor) {
		this.vendor = vendor;
	}

	public void setListener(SocketClientListener listener) {
		this.listener = listener;
	}

	public void setParams(HashMap params) {
		this.params = params;
	}

	public void startTest(final int portFrom, final int portTo, List ipList, final int timeout) {
		stop();
		// A copy, so later changes to the caller's list do not reach the running test.
		final List ips = new ArrayList(ipList);
		try {
			socket = new DatagramSocket();
		} catch (SocketException e) {
			LogUtil.e("IpTester", "init fail : " + e.toString());
			if (listener != null) {
				listener.onInitTestError();
			}
			return;
		}
		final DatagramSocket testSocket = socket;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Closing the socket through stop ends the test between IPs.
				for (int i = 0; i < ips.size() && !testSocket.isClosed(); i++) {
					String ip = String.valueOf(ips.get(i));
					HashMap info = null;
					boolean exist = false;
					// exist in the condition stops at the first port that answered: with ports
					// 5000 to 5002 and an answer on 5001, port 5002 is not tried.
					for (int port = portFrom; port <= portTo && !testSocket.isClosed() && !exist; port++) {
						try {
							InetAddress address = InetAddress.getByName(ip);
							byte[] request = MessageUtil.generateHeader(vendor, params).getBytes("UTF-8");
							testSocket.send(new DatagramPacket(request, request.length, address, port));
							// Each receive call waits up to timeout milliseconds; a timeout ends
							// the attempt on this port.
							testSocket.setSoTimeout(timeout);
							DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
							long end = System.currentTimeMillis() + timeout;
							while (!exist && System.currentTimeMillis() < end) {
								testSocket.receive(answer);
								// Answers from other addresses are ignored, and listening goes on
								// until the deadline.
								if (address.equals(answer.getAddress())) {
									info = MessageUtil.parseHeader(new JSONObject(new String(
											answer.getData(), 0, answer.getLength(), "UTF-8")));
									exist = true;
								}
							}
						} catch (SocketTimeoutException e) {
						} catch (Exception e) {
							LogUtil.e("IpTester", "test " + ip + " fail : " + e.toString());
						}
					}
					if (!testSocket.isClosed() && listener != null) {
						// info stays null and exist stays false when no port answered.
						listener.onTestResult(ip, info, exist);
					}
				}
				// Also closes the socket when every IP has been tested, so a later stop only
				// closes it again and clears the field.
				testSocket.close();
				if (listener != null) {
					// Sent also after stop, so the listener learns that the test is over.
					listener.onTestEnd();
				}
			}
		}).start();
	}

	public void stop() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
}
