/*
 * Callbacks from the LAN client; its codes come from SocketClient, for example -130004 after
 * retries run out and -130005 on an invalid signature.
 */
package cn.gardario.proguard;

import java.util.HashMap;

/**
 * Control-side listener of the LAN client: connection, received data, scan and IP-test results.
 */
public interface SocketClientListener {

	void onConnectResult(int result, String msg);

	void onReceived(String msg);

	void onDisconnect(int reason);

	void onScanResult(int result, String ip, HashMap dataHashMap);

	void onInitTestError();

	void onTestResult(String fromHost, HashMap dataHashMap, boolean exist);

	void onTestEnd();

	void onReceiveHeartBeatTime(long time);
}
