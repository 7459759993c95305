/*
 * Static helper that gates each reporting call on a non-null Context and the "log_push"
 * preference, and hands action begin/end and key/value events to the o class. Any value other than
 * "OFF" enables it, and so does a missing value. init() decodes the app key and secret from
 * PrivatePreference and configures o. It then sends either an "activation" event with a newly
 * stored user id or a "firing" event with the stored one, chosen by o.b(). Event, voice and
 * semantic fields collect in three static JSON objects, which pushEventLog nests and sends as one
 * "event". The device helpers report IMEI, MAC, model, network, app and location values as
 * separate events.
 */
package cn.gardario.common.logpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import cn.gardario.proguard.o;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UscLogPush {
	
	public static final String TAG = "USC";
	private static final String KEY_CHANNEL = "LogPushChannelId";
	/**
	 * Assigned only by init when reporting is enabled. saveUserId dereferences it directly, while
	 * getUserId returns null if it is unset.
	 */
	private static SharedPreferences mSharedpreference;
	private static final String LOG_PUSH_ON = "ON";
	private static final String LOG_PUSH_OFF = "OFF";
	/**
	 * Accumulators filled by the add*Log methods. init replaces all three with empty objects,
	 * discarding anything added earlier.
	 */
	private static JSONObject mRecord = null;
	private static JSONObject mVoice = null;
	private static JSONObject mSematic = null;
	
	public static void init(final Context context){
		if(context != null && !LOG_PUSH_OFF.equals(getLogPushSign())){
			mSharedpreference = PreferenceManager.getDefaultSharedPreferences(context);
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Each value is "" when its preference is missing or empty.
						String key = getAppkey();
						String secrect = getAppSecret();
						String channelId = getUmengChannel(context);
						Log.d(TAG,"key : " + key);
						// o is configured with the context, key and secret before o.b() is queried
						// below.
						o.a(context, key, secrect);
						o.a(LogUtil.DEBUG);
						if(false == o.b()){
							o.c();
							JSONObject json = new JSONObject();
							// The stored id has the current millisecond time appended, e.g. id
							// "abc" at 1000 ms gives "abc1000". saveUserId persists only "abc".
							json.put("CubeId", saveUserId(context)+System.currentTimeMillis());
							json.put("model", Build.MODEL);
							json.put("Vendor", getAppVendor(context));
							LogUtil.e(TAG, "activation : " + json.toString());
							setLogServiceEvent(context, "activation", json.toString());
						}else{
							JSONObject json = new JSONObject();
							// Reads the id saved by an earlier activation. It is "" if none was
							// saved.
							json.put("CubuId", getUserId());
							LogUtil.e(TAG, "firing : " + json.toString());
							setLogServiceEvent(context, "firing", json.toString());
						}
						o.b(false);
						o.a(context, 0, 0);
						LogUtil.i(TAG, "appKey: "+key+" channelId:" + channelId);
						mRecord = new JSONObject();
						mVoice = new JSONObject();
						mSematic = new JSONObject();
					} catch (Exception e) {
					}
				}
			});
			t.run();
		}
	}
	
	public static void setLogServiceActionBegin(final Context context,final String actionName){
		if(context != null && !LOG_PUSH_OFF.equals(getLogPushSign())){
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					o.a(context, actionName);
				}
			});
			t.run();
		}
	}
	
	public static void setLogServiceActionEnd(final Context context,final String actionName){
		if(context != null && !LOG_PUSH_OFF.equals(getLogPushSign())){
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					o.b(context, actionName);
				}
			});
			t.run();
		}
	}
	
	/**
	 * Same gate as the two-argument overload, but the extra map is passed on to o.a.
	 */
	public static void setLogServiceActionEnd(final Context context,final String actionName, final HashMap<String, String> map){
		if(context != null && !LOG_PUSH_OFF.equals(getLogPushSign())){
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					o.a(context, actionName, map);
				}
			});
			t.run();
		}
	}
	
	public static void setLogServiceEvent(final Context context,
			final String key, final String value) {
		if (context != null && !LOG_PUSH_OFF.equals(getLogPushSign())) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					o.b(context, key, value);
				}
			});
			t.run();
		}
	}
	
	public static void setLogServiceEve(final Context context,
			final String key, final String value) {
		if (context != null && !LOG_PUSH_OFF.equals(getLogPushSign())) {
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					o.b(context, key, value);
				}
			});
			t.run();
		}
	}
	
	/**
	 * Creates the accumulator on first use. JSONObject.put replaces any earlier value under the
	 * same key, and JSONException is only printed.
	 */
	public static void addEventLog(String key, String value){
		LogUtil.d(TAG,"event log : key  :" + key + "  value  : " + value);
		try {
			if(mRecord == null){
				mRecord = new JSONObject();
			}
			mRecord.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void addVoiceLog(String key, String value){
		LogUtil.d(TAG,"Voice : key  :" + key + "  value  : " + value);
		try {
			if(mVoice == null){
				mVoice = new JSONObject();
			}
			mVoice.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void addSematicLog(String key, String value){
		LogUtil.d(TAG,"Semantic : key  :" + key + "  value  : " + value);
		try {
			if(mSematic == null){
				mSematic = new JSONObject();
			}
			mSematic.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The voice and semantic objects are nested under "voice" and "semantic", giving for example
	 * {"k":"v","voice":{...},"semantic":{...}}. Nothing is cleared afterwards, so a later push
	 * resends earlier entries unless init has reset them.
	 */
	public static void pushEventLog(Context context){
		LogUtil.d(TAG," pushEventLog " + mRecord);
		if(mRecord != null && context != null){
			try {
				mRecord.put("voice", mVoice);
				mRecord.put("semantic", mSematic);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LogUtil.e(TAG, "event : " + mRecord.toString());
            setLogServiceEvent(context, "event", mRecord.toString());
		}
	}

	/**
	 * Returns "" when lookup fails. It returns null when the metadata exists but lacks the
	 * LogPushChannelId key, since Bundle.getString returns null for a missing key.
	 */
	private static String getUmengChannel(Context context) {
		String channel = "";
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null && appInfo.metaData != null) {
				channel = appInfo.metaData.getString(KEY_CHANNEL);
			}
		} catch (Exception e) {
		}
		return channel;
	}
	
	/**
	 * The preference string is turned into an int array by PrivatePreference.str2IntArray and then
	 * decoded by DeEncrypt. Missing data yields "".
	 */
	private static String getAppkey(){
		String appkey = "";
		String key = null;
		key = PrivatePreference.getValue("pvr_service_appkey", "");
		int[] ikey = null;
		if (key != null && !key.equals("")) {
			 ikey = PrivatePreference.str2IntArray(key);
		}
		if (ikey != null) {
			appkey = DeEncrypt(ikey);
		}
		return appkey;
	}
	
	/**
	 * Needs init to have set mSharedpreference first. Each call overwrites "id" and writes it
	 * synchronously with commit().
	 */
	public static String saveUserId(Context context){
		String id = createUserId(context);
		Log.d(TAG,"saveUserId  " + id);
		SharedPreferences.Editor e = mSharedpreference.edit();
		e.putString("id", id);
		e.commit();
		return id;
	}
	
	public static String getUserId(){
		String id = null;
		if(mSharedpreference != null){
			id = mSharedpreference.getString("id", "");
		}
		Log.d(TAG,"getUserId  " + id);
		return id;
	}
    
    /**
     * Same steps as getAppkey, reading the "pvr_service_secret" preference instead.
     */
    private static String getAppSecret() {
		String secret = "";
		String key = null;
		key = PrivatePreference.getValue("pvr_service_secret", "");
		int[] ikey = null;
        if (key != null && !key.equals("")) {
        	ikey = PrivatePreference.str2IntArray(key);
        }
        if (ikey != null) {
        	secret = DeEncrypt(ikey);
        }
        return secret;
    }
    
    /**
     * Each char is the bitwise complement of its int minus twice its index. For example, at index
     * 1 the value ~67 becomes 67 - 2 = 65, which is 'A'.
     */
    private static String DeEncrypt(int[] data) {
        if (data == null)
            return "";

        char[] temp = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            temp[i] = (char) (~data[i] - i - i);
        }
        return new String(temp);
    }
    
    /**
     * Sends IMEI (plus operator when matched), MAC, model and location events in that order.
     */
    private static void firstInit(Context context){
    	getDeviceIMEI(context);
      	getMacAddress(context);
      	getDeviceModel(context);
      	getGPS(context);
    }
    
    /**
     * The fallback order is IMEI, then the Wi-Fi MAC, then a random UUID. getMacAddress also sends
     * a LogPushMacAddress event as a side effect.
     */
    private static String createUserId(Context context){
    	String id = DeviceTool.getIMEI(context);
    	if(TextUtils.isEmpty(id)){
    		id = getMacAddress(context);
    		if(TextUtils.isEmpty(id)){
    			id = getUUID();
    		}
    	}
    	Log.d(TAG,"createUserId  " + id);
    	return id;
    }
    
    private static String getUUID(){
    	UUID uuid=UUID.randomUUID();
    	String str = uuid.toString(); 
    	// Drops the four hyphens of the 36-char canonical form, keeping 8+4+4+4+12 = 32 hex chars.
    	String uuidStr=str.substring(0, 8)+str.substring(9, 13)+str.substring(14, 18)+str.substring(19, 23)+str.substring(24);
    	return uuidStr;
    }
    
    private static void updateData(Context context){
    	getNetState(context);
    	getAppVendor(context);
    	getAppVersion(context);
    }
    
    /**
     * Tries the network provider first, then GPS. If neither has a last known fix, it reports lat
     * 0 and lng 0.
     */
    private static void getGPS(Context context){
		double geoLongitude = 0;
		double geoLatitude = 0;
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null) {
			geoLongitude = location.getLongitude();
			geoLatitude = location.getLatitude();
		} else {
			location = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(null != location){
				geoLongitude = location.getLongitude();
				geoLatitude = location.getLatitude();
			}
		}
		JSONObject json = new JSONObject();
		try {
			json.put("lat", geoLatitude);
			json.put("lng", geoLongitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setLogServiceEvent(context, "LogPushDeviceGPS", json.toString());
	}
    
    private static void getDeviceIMEI(Context context){
    	if(null == context){
    		return;
    	}
		try {
			TelephonyManager phone = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if(null != phone){
				String IMEI = phone.getDeviceId();
				setLogServiceEvent(context, "LogPushDeviceIMEI", IMEI);
				String operators = phone.getSubscriberId();
				String Operator = null;
		        // The operator event is sent only when the subscriber id equals one of these
		        // strings exactly. Any other value sends no operator event.
		        if ("46000".equals(operators) || "46002".equals(operators)) {
		        	Operator = "中国移动";
		        } else if ("46001".equals(operators)) {
		        	Operator = "中国联通";
		        } else if ("46003".equals(operators)) {
		        	Operator = "中国电信";
		        }
		        if(null != Operator){
		        	setLogServiceEvent(context, "LogPushTelephonyOperator", Operator);
		        	return ;
		        }
			}
		} catch (Exception e) {
		}
    }
	
	/**
	 * Returns "" for a null context or on any exception. The MAC event is sent whenever WifiInfo
	 * is available.
	 */
	private static String getMacAddress(Context context){
		if(null == context){
			return "";
		}
		WifiManager wifi;
		String MAC = "";
		try {
			wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if(wifi != null){
				WifiInfo wifiInfo = wifi.getConnectionInfo();
				if(null != wifiInfo){
					MAC = wifiInfo.getMacAddress();
					setLogServiceEvent(context, "LogPushMacAddress", MAC);
				}
			}
		} catch (Exception e) {
		}
		return MAC;
	}
	
	private static void getNetState(Context context){
		if(null == context){
    		return;
    	}
		try {
			ConnectivityManager mConnMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo.State mobile = null;
			NetworkInfo.State wifi = null;
	         //获取移动网络信息
			if(null != mConnMgr){
				NetworkInfo nets = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if(null != nets){
					mobile = nets.getState();
				}
				nets = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if(null != nets){
					wifi = nets.getState();
				}
				// Reports "Mobile" only when mobile is connected and Wi-Fi is not, and "Wifi" only
				// for the reverse. Both or neither connected, or either info missing, sends
				// nothing.
				if(null != mobile && null != wifi){
					if(mobile == NetworkInfo.State.CONNECTED && wifi != NetworkInfo.State.CONNECTED){
						setLogServiceEvent(context, "LogPushNetState", "Mobile");
					}else if(mobile != NetworkInfo.State.CONNECTED && wifi == NetworkInfo.State.CONNECTED){
						setLogServiceEvent(context, "LogPushNetState", "Wifi");
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	private static void getDeviceModel(Context context){
		if(null == context){
    		return;
    	}
		String model = Build.MODEL;
        String version = Build.DEVICE;
        String product = Build.PRODUCT;
        String manufacturers = Build.MANUFACTURER;
		LogUtil.i(TAG, "model:" + model + " version: " + version + " product:" + product
				+ " manufacture : " + manufacturers);
		// Only the model and Build.DEVICE (sent as the version) are reported. Product and
		// manufacturer are just logged.
		setLogServiceEvent(context, "LogPushDeviceModel", model);
		setLogServiceEvent(context, "LogPushDeviceVersion", version);
	}
	
	private static String getAppVendor(Context context) {
		if(null == context){
    		return "";
    	}
		// The context is only null-checked. The vendor comes from the "project_vendor" preference,
		// defaulting to "".
		return PrivatePreference.getValue("project_vendor", "");
	}
	
	private static void getAppVersion(Context context) {
		if(null == context){
    		return;
    	}
		try {
			PackageManager pm = context.getPackageManager();
			String packageName = context.getPackageName();
			setLogServiceEvent(context, "LogPushPackageName", packageName);
			// The package name event is already sent, so an unknown package skips only the version
			// event.
			try {
				setLogServiceEvent(context, "LogPushAppVersion",
						pm.getPackageInfo(packageName, 0).versionName);
			} catch (PackageManager.NameNotFoundException e) {
			}
		} catch (Exception e) {
		}
	}
	
	private static String getLogPushSign(){
		// Defaults to "ON" when the preference is unset, so reporting is enabled unless explicitly
		// set to "OFF".
		return PrivatePreference.getValue("log_push", LOG_PUSH_ON);
	}
}
