/*
 * Looks up device identifiers from the telephony, Wi-Fi and settings services; getDeviceId tries
 * them in turn and keeps the first non-empty one.
 */
package cn.gardario.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device identifiers. Each returns "" where the platform gives none or denies it.
 */
public class DeviceTool {

	public static String getIMEI(Context context) {
		// A RuntimeException, such as the SecurityException thrown without phone-state permission,
		// gives "".
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String id = tm == null ? null : tm.getDeviceId();
			return id == null ? "" : id;
		} catch (RuntimeException e) {
			return "";
		}
	}

	public static String getMac(Context context) {
		try {
			// The application context is used, so the Wi-Fi service is not tied to a shorter-lived
			// context.
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
			String mac = info == null ? null : info.getMacAddress();
			return mac == null ? "" : mac;
		} catch (RuntimeException e) {
			return "";
		}
	}

	/**
	 * The IMEI, else the MAC address, else the Android id.
	 */
	public static String getDeviceId(Context context) {
		String id = getIMEI(context);
		// Each step runs only when the previous one gave "", so a device with an IMEI never asks
		// for the MAC.
		if (id.length() == 0) {
			id = getMac(context);
		}
		if (id.length() == 0) {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// A null Android id ends up as "", so the result is never null.
			id = androidId == null ? "" : androidId;
		}
		return id;
	}
}
