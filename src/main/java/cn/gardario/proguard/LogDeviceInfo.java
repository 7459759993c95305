/*
 * A lazily created singleton. init keeps the context and system services and fixes deviceId once.
 * The network queries read the active network on every call and depend on the context set by init.
 * Both the device id and the network type are found by fallbacks tried in order.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class LogDeviceInfo {

	/**
	 * Held per instance, unlike the static deviceId that it guards.
	 */
	private boolean initialized = false;

	// device info
	public static String deviceId = "";
		
	public static String osName = "android";
	public static String deviceModel = "";
	
	private TelephonyManager telephonyManager;
	private ConnectivityManager connectivityManager;
	private Context context;
	
	static LogDeviceInfo instance;
	public static LogDeviceInfo getInstance(){
		if (instance == null){
			instance = new LogDeviceInfo();
		}
		return instance;
	}

	public void init(Context context) {
		if (initialized || context == null) {
			return;
		}

		this.context = context;
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		deviceId = resolveDeviceId(context);
		
		initialized = true;
	}

	/**
	 * Tries the telephony id (only with READ_PHONE_STATE), then ANDROID_ID, then the Wi-Fi MAC
	 * address. A null, empty or all-zero id moves on to the next source.
	 */
	public String resolveDeviceId(Context context) {
		String deviceId = "";
		
		if (telephonyManager != null
				&& PermissionUtil.hasPermission(context, "READ_PHONE_STATE")) {
			deviceId = telephonyManager.getDeviceId();
		}
		if (deviceId == null || "".equals(deviceId)
				|| deviceId.equals("000000000000000")) {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (deviceId == null || "".equals(deviceId)
				|| deviceId.equals("000000000000000")) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null){
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null){
					// Whenever Wi-Fi info exists, its MAC address is returned directly, so the
					// literal fallback below is used only without it.
					return wifiInfo.getMacAddress();
				}
			}
			deviceId = "unknow android device";
		}
		
		return deviceId;
	}
	
	public boolean hasNetwork() {
		// Without the INTERNET permission, there is no network to use.
		if (!PermissionUtil.hasPermission(context, "INTERNET")) {
			return false;
		}

		if (!PermissionUtil.hasPermission(context, "ACCESS_NETWORK_STATE")) {
			// Without ACCESS_NETWORK_STATE the state cannot be read, so a network is assumed.
			return true;
		}

		NetworkInfo info = getActiveNetworkInfo();

		if (info == null || !info.isAvailable())
			return false;
		else
			return true;
	}
	
	private NetworkInfo getActiveNetworkInfo() {
		if (connectivityManager == null
				|| !PermissionUtil.hasPermission(context, "ACCESS_NETWORK_STATE"))
			return null;
		return connectivityManager.getActiveNetworkInfo();
	}
	
	public boolean isMobile() {
		int networkType = getNetworkTypeCode();
		return networkType == ConnectivityManager.TYPE_MOBILE;
	}
	
	/**
	 * Mobile (type 0) gives the telephony network subtype, and other types add 1000. For example,
	 * Wi-Fi type 1 gives 1001, and no active network (-1) gives 999. When telephonyManager is
	 * null, mobile gives 0.
	 */
	public int getNetworkType(){
		int networkTypeCode = getNetworkTypeCode();
		if (networkTypeCode == 0){
			if (telephonyManager != null){
				return telephonyManager.getNetworkType();
			}
		}
		else {
			networkTypeCode += 1000;
		}
		return networkTypeCode;
	}
	
	public int getNetworkTypeCode() {
		// -1 means there is no readable active network.
		int networkTypeCode = -1;
		NetworkInfo info = getActiveNetworkInfo();
		if (info != null) {
			networkTypeCode = info.getType();
		}
		return networkTypeCode;
	}


}
