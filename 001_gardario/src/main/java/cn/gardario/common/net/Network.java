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
		connected = info != null && info.isConnected();
		return connected;
	}

	/**
	 * "WIFI", "MOBILE" (the type names of the platform) or "NONE" when nothing is connected.
	 */
	public static String judgeCurrentNetTpe(Context context) {
		NetworkInfo info = activeInfo(context);
		connected = info != null && info.isConnected();
		return connected ? info.getTypeName().toUpperCase() : "NONE";
	}

	private static NetworkInfo activeInfo(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
