/*
 * Reports whether the device has an active network connection, read from ConnectivityManager's
 * active network info. The cached flag is written by both checkNetworkConnected and
 * judgeCurrentNetTpe and read by hasNetWorkConnect, so it reflects only the last of those calls
 * and stays false until one of them runs.
 */
package cn.gardario.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state. checkNetworkConnected refreshes the state that hasNetWorkConnect returns.
 */
public class Network {

	private static boolean connected = false;

	public static boolean hasNetWorkConnect() {
		return connected;
	}

	public static boolean checkNetworkConnected(Context context) {
		NetworkInfo info = activeInfo(context);
		// A null context or a missing ConnectivityManager gives null info here, which stores
		// false.
		connected = info != null && info.isConnected();
		return connected;
	}

	/**
	 * "TYPE_WIFI", "TYPE_MOBILE" (other connections "TYPE_" and the platform's type name) or
	 * "TYPE_NONE" when nothing is connected.
	 */
	public static String judgeCurrentNetTpe(Context context) {
		NetworkInfo info = activeInfo(context);
		connected = info != null && info.isConnected();
		if (!connected) {
			return "TYPE_NONE";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "TYPE_WIFI";
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return "TYPE_MOBILE";
		}
		// Any other type is uppercased, so a type name "bluetooth" would give "TYPE_BLUETOOTH".
		return "TYPE_" + info.getTypeName().toUpperCase();
	}

	private static NetworkInfo activeInfo(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
