/*
 * Classifies the active network through the ConnectivityManager that init stores; init must run
 * first, because without it every call answers 1.
 */
package cn.gardario.asr.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The current network: 1 on Wi-Fi or without network, 2 on mobile data (the idle and
 * recording states of RateSwitch, which picks the upload sample rate from it).
 */
public class NetworkUtil {
	private static ConnectivityManager manager;

	public static void init(Context context) {
		manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static int getNetworkType() {
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		// Only a mobile active network gives 2; Wi-Fi, any other type, or no active network gives
		// 1.
		if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return 2;
		}
		return 1;
	}
}
