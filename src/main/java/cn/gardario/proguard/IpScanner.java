/*
 * Only one scan runs at a time: startScan closes any previous socket first, and the worker thread
 * keeps its own reference to the new one. stopScan ends the scan by closing the socket, which
 * makes the blocking send or receive throw. A scan stopped this way reports no error. All
 * callbacks come from the worker thread.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the servers of the local network: sends the signed scan request to the broadcast address
 * of the local IP's subnet, every second until stopScan; each server (UdpCommandServer) that
 * answers is reported once with onScanResult(6, ip, {UUID, NAME}).
 */
public class IpScanner {

	private String vendor;
	/**
	 * Extra header fields, read by the worker when it builds the request.
	 */
	private HashMap params;
	private SocketClientListener listener;
	/**
	 * Socket of the current scan; stopScan closes it and clears the field.
	 */
	private DatagramSocket socket;

	public IpScanner(String vendor) {
		this.vendor = vendor;
	}

	public void setListener(SocketClientListener listener) {
		this.listener = listener;
	}

	public void setParams(HashMap params) {
		this.params = params;
	}

	public void startScan(final String localIp, final int port) {
		// A second start first ends the running scan.
		stopScan();
		try {
			socket = new DatagramSocket();
		} catch (SocketException e) {
			LogUtil.e("IpScanner", "scan fail : " + e.toString());
			if (listener != null) {
				listener.onScanResult(-130006, null, null);
			}
			return;
		}
		// The thread keeps its own reference because stopScan sets the field to null.
		final DatagramSocket scanSocket = socket;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// IPs already reported in this scan, so the answers that repeat every second are
				// not reported again.
				Set found = new HashSet();
				try {
					// Only the last octet is replaced: a.b.c.d becomes a.b.c.255.
					String broadcast = localIp.substring(0, localIp.lastIndexOf('.')) + ".255";
					byte[] request = MessageUtil.generateHeader(vendor, params).getBytes("UTF-8");
					DatagramPacket packet = new DatagramPacket(request, request.length,
							InetAddress.getByName(broadcast), port);
					scanSocket.setBroadcast(true);
					// receive waits at most one second; after that the inner loop ends and the
					// request is sent again.
					scanSocket.setSoTimeout(1000);
					DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
					while (!scanSocket.isClosed()) {
						scanSocket.send(packet);
						// Each round lasts about one second, and several answers can be read
						// before the next broadcast.
						long end = System.currentTimeMillis() + 1000;
						while (System.currentTimeMillis() < end) {
							try {
								scanSocket.receive(answer);
							} catch (SocketTimeoutException e) {
								break;
							}
							String ip = answer.getAddress().getHostAddress();
							String data = new String(answer.getData(), 0, answer.getLength(), "UTF-8");
							LogUtil.d("IpScanner", "scan answer from " + ip + " : " + data);
							try {
								HashMap info = MessageUtil.parseHeader(new JSONObject(data));
								// add returns false for a known IP, so each server is reported
								// once.
								if (found.add(ip) && listener != null) {
									listener.onScanResult(6, ip, info);
								}
							} catch (JSONException e) {
								// A reply that is not JSON is skipped and listening goes on.
								e.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
					LogUtil.e("IpScanner", "scan fail : " + e.toString());
					// When stopScan closed the socket, the exception is expected, so no error is
					// reported.
					if (!scanSocket.isClosed() && listener != null) {
						listener.onScanResult(-130006, null, null);
					}
				} finally {
					scanSocket.close();
				}
			}
		}).start();
	}

	public void stopScan() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
}
