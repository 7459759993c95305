/*
 * Callbacks from SocketServer and its connections. onStartResult gives 0 on success, 1 when the
 * port cannot be bound, 2 on a socket option failure and 3 on a failed accept.
 */
package cn.gardario.proguard;

import java.net.InetAddress;
import java.util.HashMap;

/**
 * Server-side listener of the LAN server: start result, scans answered, clients and their data.
 */
public interface SocketServerListener {

	void onDisconnect(ClientConnection client, String reason);

	void onAcceptedClient(ClientConnection client);

	void onStartResult(int result, String msg);

	void onScannedByDevice(InetAddress address, HashMap dataHashMap);

	void onReceived(ClientConnection client, HashMap dataHashMap, String msg);
}
