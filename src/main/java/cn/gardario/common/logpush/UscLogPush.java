/*
 * Sends usage data to LogAgent through a single background worker. init registers the agent with a
 * key and secret decoded from PrivatePreference, records either an activation or a firing event,
 * and resets the three JSON buffers. Callers fill those buffers on their own thread with the add
 * methods; pushEventLog then nests voice and semantic data into the record and queues it as one
 * "event". A user id is built from the IMEI, then the MAC address, then a random UUID, and is kept
 * in the default shared preferences under "id".
 */
package cn.gardario.common.logpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import cn.gardario.common.DeviceTool;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.proguard.LogAgent;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects usage events in static JSON objects and forwards them through LogAgent; every public entry
 * returns at once when the "log_push" preference is "OFF".
 */
public class UscLogPush {
	public final static String TAG = "USC";
	private static final String KEY_CHANNEL = "LogPushChannelId";
	private static final String LOG_PUSH_ON = "ON";
	private static final String LOG_PUSH_OFF = "OFF";
	public static final String LogPushAgentRecCancel = "LogPushAgentRecCancel";
	public static final String LogPushConnectSucced = "LogPushConnectSucced";
	/**
	 * The three buffers are shared static state. The add methods create and fill them, init's task
	 * replaces them, and pushEventLog reads them. Nothing clears them after a push, so a later
	 * push sends the earlier keys again.
	 */
	static JSONObject mRecord = null;
	static JSONObject mVoice = null;
	static JSONObject mSematic = null;
	/**
	 * Set by init on the caller's thread before its task is queued, so it is ready when that task
	 * calls saveUserId. It stays null if init has not run or logging is OFF.
	 */
	private static SharedPreferences mSharedpreference;
	// One background thread runs the work in call order, so init is done before a page or event
	// is stored.
	private static final ExecutorService LOG_EXECUTOR = Executors.newSingleThreadExecutor();
	
	public static void init(final Context context) {
		if (context == null || LOG_PUSH_OFF.equals(getLogPushSign())) {
			return;
		}
		mSharedpreference = PreferenceManager.getDefaultSharedPreferences(context);
		// The Thread is only used as a Runnable: execute calls its run on the executor's worker,
		// and the Thread itself is never started.
		Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					String key = getAppkey();
					String secret = getAppSecret();
					String channelId = getUmengChannel(context);
					Log.d(TAG, "key : " + key);
					LogAgent.init(context, key, secret);
					LogAgent.setDebugMode(LogUtil.DEBUG);

					// On the first run, CubeId is the new saved id with the current millis
					// appended as digits; for example, id "ab12" and millis 1000 give "ab121000".
					// Later runs send the stored id under "CubuId", with no time suffix.
					if (LogAgent.isFirstRunRecorded() == false) {
						LogAgent.recordFirstRun();
						JSONObject activationObj = new JSONObject();
						activationObj.put("CubeId", saveUserId(context) + System.currentTimeMillis());
						activationObj.put("model", Build.MODEL);
						activationObj.put("Vendor", getAppVendor(context));
						LogUtil.e(TAG, "activation : "  + activationObj.toString());
						// This call queues another task on the same single worker, so the event
						// reaches LogAgent only after this init task has finished.
						setLogServiceEvent(context, "activation", activationObj.toString());
					}else {
						JSONObject firingobj = new JSONObject();
						firingobj.put("CubuId", getUserId());
						LogUtil.e(TAG, "firing : " + firingobj.toString());
						setLogServiceEvent(context, "firing", firingobj.toString());
					}
					LogAgent.setAutoLocation(false);
					LogAgent.setSendPolicy(context, 0, 0);		
					LogUtil.i(TAG, "appKey: " + key + " channelId:" + channelId);
					// Replacing the buffers here drops anything the add methods stored before this
					// task ran.
					mRecord = new JSONObject();
					mVoice = new JSONObject();
					mSematic = new JSONObject();
				} catch (Exception e) {	
				}
			}
		});
		// The work runs on the background thread, so it does not block the caller.
		LOG_EXECUTOR.execute(thread);
	}

	public static void setLogServiceActionBegin(final Context context,
			final String begin) {
		if (context == null || LOG_PUSH_OFF.equals(getLogPushSign())) {
			return;
		}
		Thread thread = new Thread(new Runnable() {	
			@Override
			public void run() {
				LogAgent.onPageStart(context, begin);
			}
		});
		LOG_EXECUTOR.execute(thread);
	}

	public static void setLogServiceActionEnd(final Context context,
			final String end) {
		if (context == null || LOG_PUSH_OFF.equals(getLogPushSign())) {
			return;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				LogAgent.onPageEnd(context, end);
			}
		});
		LOG_EXECUTOR.execute(thread);	
	}
	
	@SuppressWarnings("rawtypes")
	public static void setLogServiceActionEnd(final Context context, final String end, final HashMap map) {
		if (context == null || LOG_PUSH_OFF.equals(getLogPushSign())) {
			return;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				LogAgent.onPageEnd(context, end, map);
			}
		});
		LOG_EXECUTOR.execute(thread);
	}

	public static void setLogServiceEvent(final Context context,
			final String key, final String value) {
		if (context == null || LOG_PUSH_OFF.equals(getLogPushSign())) {
			return;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				LogAgent.onEvent(context, key, value);
			}
		});
		LOG_EXECUTOR.execute(thread);
	}
	
	/**
	 * Queues the same LogAgent.onEvent call as setLogServiceEvent.
	 */
	public static void setLogServiceEve(final Context context,
			final String key, final String value) {
		if (context == null || LOG_PUSH_OFF.equals(getLogPushSign())) {
			return;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				LogAgent.onEvent(context, key, value);
			}
		});
		LOG_EXECUTOR.execute(thread);
	}
	
	/**
	 * Records in the voice log whether the talk went on with the offline engine.
	 */
	public static void setUseOffline(boolean useOffline) {
		// Stored as the string "true" or "false", and sent only when pushEventLog runs.
		addVoiceLog("useOffline", String.valueOf(useOffline));
	}

	/**
	 * The add methods are not gated by log_push and do not use the worker. A JSONException, such
	 * as one from a null key, is printed and the value is dropped; a null value removes the key.
	 */
	public static void addEventLog(String key, String value) {
		LogUtil.d(TAG, "event log : key  :" + key+"  value  : " + value);
		try {
			if (mRecord ==  null) {
				mRecord = new JSONObject();
			}
			mRecord.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void addVoiceLog(String key, String value) {
		LogUtil.d(TAG, "Voice : key  :" + key+"  value  : " + value);
		try {
			if (mVoice ==  null) {
				mVoice = new JSONObject();
			}
			mVoice.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public static void addSematicLog(String key, String value) {
		LogUtil.d(TAG, "Semantic : key  :" + key+"  value  : " + value);
		try {
			if (mSematic ==  null) {
				mSematic = new JSONObject();
			}
			mSematic.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * With logging OFF the record is still built, but setLogServiceEvent drops the send.
	 */
	public static void pushEventLog(Context context) {
		LogUtil.d(TAG, " pushEventLog " + mRecord);
		if (mRecord == null || context == null) {
			return;
		}
		try {
			// The buffers are nested as objects, so toString serialises their current contents. If
			// a buffer is null, put removes that key instead of writing null.
			mRecord.put("voice", mVoice);
			mRecord.put("semantic", mSematic);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogUtil.e(TAG, "event : " + mRecord.toString());
		setLogServiceEvent(context, "event", mRecord.toString());
	}

	/**
	 * Returns "" if the lookup throws, and null if the metadata exists but lacks the key.
	 */
	static String getUmengChannel(Context context) {
		String channelId = "";
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);

			if (info != null && info.metaData != null) {
				channelId = info.metaData.getString(KEY_CHANNEL);
			}
		} catch (Exception e) {
		}
		return channelId;
	}

	/**
	 * The preference string is converted to an int array and decoded; the result is "" when the
	 * preference is empty or the conversion gives null. getAppSecret follows the same steps with
	 * its own key.
	 */
	static String getAppkey() {
		String appkey = "";
		String temp = PrivatePreference.getValue("pvr_service_appkey", "");
		int[] values = null;
		if (temp != null && !temp.equals("")) {
			values = PrivatePreference.str2IntArray(temp);
		}
		if (values != null) {
			appkey = PrivatePreference.DeEncrypt(values);
		}

		return appkey;
	}
	/**
	 * Requires init to have set mSharedpreference; otherwise edit() throws a NullPointerException.
	 * commit writes synchronously before the id is returned. Each call builds a fresh id, which
	 * differs from the last one when it falls back to a random UUID.
	 */
	public static String saveUserId(Context context) {
		String userIdString = createUserId(context);
		Log.d(TAG, "saveUserId  " + userIdString);
		Editor editor = mSharedpreference.edit();
		editor.putString("id", userIdString);
		editor.commit();
		return userIdString;
	}
	
	/**
	 * Returns null before init has set the preferences, and "" when no id has been saved.
	 */
	public static String getUserId() {
		String userIdString = null;
		if (mSharedpreference != null) {
			userIdString = mSharedpreference.getString("id", "");
		}
		
		Log.d(TAG, "getUserId  " + userIdString);
		return userIdString;
	}
	static String getAppSecret() {
		String appSecret = "";
		String temp = PrivatePreference.getValue("pvr_service_secret", "");
		int[] values = null;
		if (temp != null && !temp.equals("")) {
			values = PrivatePreference.str2IntArray(temp);
		}

		if (values != null) {
			appSecret = PrivatePreference.DeEncrypt(values);
		}
		return appSecret;
	}

	/**
	 * Queues device events for IMEI, operator, MAC, model and location, in that order.
	 */
	private static void firstInit(Context context) {
		getDeviceIMEI(context);
		getMacAddress(context);
		getDeviceModel(context);
		getGPS(context);
	}

	/**
	 * Falls back from IMEI to MAC address to a random id. The MAC lookup also queues a
	 * LogPushMacAddress event as a side effect.
	 */
	private static String createUserId(Context context) {
		String deviceIMEI = DeviceTool.getIMEI(context);
		if (TextUtils.isEmpty(deviceIMEI)) {
			deviceIMEI = getMacAddress(context);
			if (TextUtils.isEmpty(deviceIMEI)) {
				deviceIMEI = getUUID();
			}
		}
		Log.d(TAG, "createUserId  " + deviceIMEI);
		return deviceIMEI;
	}
	
	private static String getUUID() {
		UUID uuid = UUID.randomUUID();
		String result = uuid.toString();
		// UUID.toString has the 8-4-4-4-12 form with dashes at indexes 8, 13, 18 and 23; skipping
		// them leaves 32 hex characters. For example, "123e4567-e89b-12d3-a456-426614174000"
		// becomes "123e4567e89b12d3a456426614174000".
		return result.substring(0, 8) + result.substring(9, 13)
				+ result.substring(14, 18) + result.substring(19, 23)
				+ result.substring(24);
	}

	/**
	 * Queues network-state, package-name and app-version events; the vendor value returned here is
	 * discarded.
	 */
	private static void updateData(Context context) {
		getNetState(context);
		getAppVendor(context);
		getAppVersion(context);
	}

	private static void getGPS(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		double lng = 0;
		double lat = 0;
		// Tries the network provider first, then GPS; if both have no last location, 0 and 0 are
		// sent.
		Location location = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null) {
			lng = location.getLongitude();
			lat = location.getLatitude();
		} else {
			location = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null) {
				lng = location.getLongitude();
				lat = location.getLatitude();
			}
		}

		JSONObject object = new JSONObject();
		try {
			object.put("lat", lat);
			object.put("lng", lng);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setLogServiceEvent(context, "LogPushDeviceGPS", object.toString());
	}

	private static void getDeviceIMEI(Context context) {
		if (context == null) {
			return;
		}
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			if (tm != null) {
				setLogServiceEvent(context, "LogPushDeviceIMEI",
						tm.getDeviceId());
				// The subscriber id is compared with fixed values, and a match queues a carrier
				// label; otherwise no operator event is sent. Any exception ends the method
				// silently, possibly after the IMEI event was already queued.
				String profider = tm.getSubscriberId();
				String telepNumber = null;
				if ("46000".equals(profider) || "46002".equals(profider)) {
					telepNumber = "中国移动";
				} else if ("46001".equals(profider)) {
					telepNumber = "中国联通";
				} else if ("46003".equals(profider)) {
					telepNumber = "中国电信";
				}
				if (telepNumber != null) {
					setLogServiceEvent(context, "LogPushTelephonyOperator",
							telepNumber);
				}
			}
		} catch (Exception e) {
		}

	}

	private static String getMacAddress(Context context) {
		String macAddress = "";
		if (context == null) {
			return macAddress;
		}
		try {
			WifiManager wifiMgr = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			if (wifiMgr != null) {
				WifiInfo wifiInfo = (null == wifiMgr ? null : wifiMgr
						.getConnectionInfo());
				if (wifiInfo != null) {
					// The event is queued even when the returned address is null.
					macAddress = wifiInfo.getMacAddress();
					setLogServiceEvent(context, "LogPushMacAddress", macAddress);
				}
			}
		} catch (Exception e) {
		}
		return macAddress;
	}

	private static void getNetState(Context context) {		
		if (context == null) {
			return;
		}
		try {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager != null) {
				State mobileState = null;
				State wifiState = null;
				NetworkInfo netinfo = manager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (netinfo != null) {
					mobileState = netinfo.getState();
				}
				netinfo = manager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (netinfo != null) {
					wifiState = netinfo.getState();
				}
				// Reports only when exactly one network is connected. Mobile connected with Wi-Fi
				// not connected gives "Mobile"; both or neither connected sends nothing.
				if (mobileState != null && wifiState != null) {
					if (mobileState == State.CONNECTED
							&& wifiState != State.CONNECTED) {
						setLogServiceEvent(context, "LogPushNetState", "Mobile");
					} else if (mobileState != State.CONNECTED
							&& wifiState == State.CONNECTED) {
						setLogServiceEvent(context, "LogPushNetState", "Wifi");
					}
				}
			}
		} catch (Exception e) {
		}
	}

	private static void getDeviceModel(Context context) {
		if (context == null) {
			return;
		}
		String model = android.os.Build.MODEL;
		// Build.DEVICE is sent under the "version" key; PRODUCT and MANUFACTURER are only logged.
		String version = android.os.Build.DEVICE;
		String product = android.os.Build.PRODUCT;
		String mext = android.os.Build.MANUFACTURER;
		LogUtil.i(TAG, "model:" + model + " version: " + version + " product:"
				+ product + " manufacture : " + mext);
		setLogServiceEvent(context, "LogPushDeviceModel", model);
		setLogServiceEvent(context, "LogPushDeviceVersion", version);
	}

	static String getAppVendor(Context context) {
		if (context == null) {
			return "";
		}
		return PrivatePreference.getValue("project_vendor", "");
	}

	private static void getAppVersion(Context context) {
		if (context == null) {
			return;
		}
		try {
			PackageManager pkManager = context.getPackageManager();
			String pkName = context.getPackageName();
			// The package name is queued before the version lookup, so it is sent even if that
			// lookup fails.
			setLogServiceEvent(context, "LogPushPackageName", pkName);
			try {
				PackageInfo info = pkManager.getPackageInfo(pkName, 0);
				if (info != null) {
					String versionName = info.versionName;
					setLogServiceEvent(context, "LogPushAppVersion",
							versionName);
				}
			} catch (NameNotFoundException e) {
			}
		} catch (Exception e) {
		}

	}

	private static String getLogPushSign() {
		// The default is ON, so a missing preference enables logging. Only the exact string "OFF"
		// disables it; "off" or any other value leaves it on.
		return PrivatePreference.getValue("log_push", LOG_PUSH_ON);
	}
}
