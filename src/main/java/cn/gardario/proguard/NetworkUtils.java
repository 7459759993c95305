/*
 * Finds an IPv4 address for the device: first the address Wi-Fi reports, then a scan of every
 * network interface. Any exception is logged, and the result is then the empty string.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.net.wifi.WifiManager;

import cn.gardario.common.util.LogUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's own address on the local network, as the LAN server and the scanner announce it.
 */
public class NetworkUtils {

	/**
	 * The Wi-Fi address when Wi-Fi has one, else the first non-loopback IPv4 address of any
	 * interface, else "".
	 */
	public static String getLocalIpAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			int ip = wifi == null || wifi.getConnectionInfo() == null ? 0 : wifi.getConnectionInfo().getIpAddress();
			if (ip != 0) {
				// getIpAddress keeps the first octet in the low byte, so shifting by 0, 8, 16 and
				// 24 gives the octets in order; for example 0x04030201 gives 1.2.3.4.
				return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
			}
			// Reached when there is no Wi-Fi manager, no connection info or a zero address;
			// loopback and IPv6 addresses are skipped.
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e("NetworkUtils", "getLocalIpAddress: " + e.getMessage());
		}
		return "";
	}
}
