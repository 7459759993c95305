/*
 * Routes page starts and ends and labelled events to calls on p, and every send returns early when
 * the log_push preference reads OFF. init must run first: it sets the shared preferences that hold
 * the user id and reads the app key and secret from PrivatePreference. It then sends an activation
 * or a firing event, chosen by p.b(), and resets the three record objects. Callers fill those
 * records with addEventLog, addVoiceLog and addSematicLog. pushEventLog nests the voice and
 * semantic records into the event record and sends it as one event. The device helpers read
 * telephony, Wi-Fi, location, connectivity and package data and send each value as its own
 * labelled event.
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

import cn.gardario.common.DeviceTool;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.proguard.p;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置日志统计的入口
 * 
 */
public class USCLogPush {
    public static final String TAG = "USCLogPush";
    
    /**
     * Key of the application meta-data entry that holds the channel id.
     */
    private static final String KEY_CHANNEL = "LogPushChannelId";
    /**
     * Default of the log_push preference, so logging stays on unless the stored value is exactly
     * OFF.
     */
    private static final String LOG_PUSH_ON = "ON";
    private static final String LOG_PUSH_OFF = "OFF";
    /**
     * These three records are collected between init and pushEventLog and are never cleared after
     * a push, so each push resends everything added since init; only init replaces them with empty
     * objects.
     */
    private static JSONObject mRecord = null;
    private static JSONObject mVoice = null;
    private static JSONObject mSematic = null;
    /**
     * Set only by init. saveUserId dereferences it, so it throws a NullPointerException before
     * init has run; getUserId returns null in that case.
     */
    private static SharedPreferences mSharedpreference;

    public static void init(Context context) {
        if (context == null) {
            return;
        }
        
        // When the switch is OFF, the preferences field stays unset and the record objects are not
        // reset.
        if (LOG_PUSH_OFF.equals(getLogPushSign())) {
            return;
        }
        
        // 初始化
        mSharedpreference =  PreferenceManager.getDefaultSharedPreferences(context);
        
        // Both credentials are stored encoded in PrivatePreference; an empty entry gives an empty
        // string rather than null.
        String appKey = getAppkey();
        String appSecret = getAppSecret();
        // The channel id is only logged here and is not passed on.
        String channelId = getUmengChannel(context);
        LogUtil.d(TAG, "appKey: " + appKey+" channelId:" + channelId);
        p.a(context,appKey,appSecret);
        p.a(LogUtil.DEBUG);
        // The result of p.b() selects the branch: false sends an activation event with a newly
        // built id, otherwise a firing event carries the stored one.
        if (false == p.b()) {
            p.c();
           
            // first start
            JSONObject temp = new JSONObject();
            try {
               
                // The id is saved without the timestamp but sent with it appended. An id abc at
                // time 12345 is stored as abc and sent as abc12345, while later firing events
                // carry just abc.
                temp.put("CubeId", saveUserId(context) + System.currentTimeMillis());

                temp.put("model", android.os.Build.MODEL);
                // Comes from the project_vendor preference and is empty when that entry is absent.
                temp.put("Vendor", getAppVendor(context));
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogUtil.d(TAG, "activation : " +  temp.toString());
            setLogServiceEvent(context, "activation", temp.toString());
        } else{
            JSONObject temp = new JSONObject();
            try {
                // Reads the id saved by an earlier activation; if none was saved, the value is the
                // empty string.
                temp.put("CubeId", getUserId());
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogUtil.d(TAG, "firing : " +  temp.toString());
            setLogServiceEvent(context, "firing", temp.toString());
        }
        p.b(false);
        p.a(context, 0, 0);
        // Fresh objects drop anything added before init.
        mRecord = new JSONObject();
        mVoice = new JSONObject();
        mSematic = new JSONObject();

    }

    /**
     * 设置页面起始
     * 
     * @param context
     * @param pageId
     */
    public static void setLogServiceActionBegin(Context context, String pageId) {
        // A null context or the OFF switch makes this a no-op, and the same guard opens
        // setLogServiceActionEnd and both event senders.
        if (context == null) {
            return;
        }
        if (LOG_PUSH_OFF.equals(getLogPushSign())) {
            return;
        }
        p.a(context, pageId);

    }
    
    /**
     * 设置页面结束
     * 
     * @param context
     * @param pageId
     */
    public static void setLogServiceActionEnd(Context context, String pageId){
        if (context == null) {
            return;
        }
        if (LOG_PUSH_OFF.equals(getLogPushSign())) {
            return;
        }
        p.b(context, pageId);
        
    }
    /**
     * 设置页面事件
     * 
     * @param context
     * @param label
     * @param data
     */
    public static void setLogServiceEvent(Context context,String label,String data) {
        if (context == null) {
           return;
        }
        if (LOG_PUSH_OFF.equals(getLogPushSign())) {
            return;
        }
       // Every labelled event in this class, including pushEventLog and the device helpers, passes
       // through here and so obeys the same switch.
       p.b(context, label, data);
        
    }
    
    /**
     * Behaves like setLogServiceEvent; the third argument only has a different name and goes to
     * the same p.b overload.
     */
    public static void setLogServiceEve(Context context, String label,String key) {
        if (context == null) {
           return;
        }
        if (LOG_PUSH_OFF.equals(getLogPushSign())) {
            return;
        }
       p.b(context, label, key);
        
    } 
    
    /**
     * 收集用户日志 
     * @param key
     * @param value
     */
    public static void addEventLog(String key ,String value) {
        // Unlike the send methods, the add methods ignore the OFF switch and need no context. They
        // only collect; nothing leaves until pushEventLog.
        LogUtil.d(TAG, "event log : key  :" + key +"  value  : " + value);
        try {
            if (mRecord == null) {
                mRecord = new JSONObject();
            }
            // A repeated key overwrites the earlier value, and with org.json a null value removes
            // the key instead of storing it.
            mRecord.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    
    
    /**
     * 收集语音识别相关参数
     * @param key
     * @param value
     */
    public static void addVoiceLog(String key ,String value) {
        LogUtil.d(TAG, "voice: key:" + key + ",value: " + value);
        try {
            if (mVoice == null) {
                mVoice = new JSONObject();
            }
            // Same overwrite rule as addEventLog. These pairs reach the server only when the next
            // pushEventLog nests them under voice.
            mVoice.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * 收集语音语义相关的参数
     * @param key
     * @param value
     */
    public static void addSematicLog(String key ,String value) {
        LogUtil.d(TAG, "addSematicLog: key: " + key + ",value: " + value);
        try {
            if (mSematic == null) {
                mSematic = new JSONObject();
            }
            // Same overwrite rule; these pairs are sent only when the next pushEventLog nests them
            // under semantic.
            mSematic.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 统计事件的日志
     * @param context
     */
    public static void pushEventLog(Context context) {
        LogUtil.d(TAG, "pushEventLog " + mRecord);
        
        // Nothing is sent if context is null, or if the record was never created because neither
        // init nor addEventLog ran.
        if (mRecord != null && context != null) {
            
            try {
                 // If the voice or semantic object is still null, org.json put removes that key
                 // instead, so the sent record simply lacks it.
                 mRecord.put("voice", mVoice);
                 mRecord.put("semantic", mSematic);
            } catch (JSONException e) {
                e.printStackTrace();
            }   
            LogUtil.d(TAG, "event : " + mRecord.toString());
            // The record is serialised at this moment. The same objects stay nested, so later adds
            // to any of the three appear in the next push as well.
            setLogServiceEvent(context, "event", mRecord.toString());
        }
    }
    
    /**
     * 获取渠道Id
     * @param context
     * @return
     */
    private static String getUmengChannel(Context context) {
        // Any exception or a missing bundle leaves the empty default. If the bundle exists but
        // lacks the key, Bundle.getString returns null, so callers can see null as well as empty.
        String channelId = "";
        try {
            ApplicationInfo appInfo = context
                    .getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                channelId = appInfo.metaData.getString(KEY_CHANNEL);
            }
        } catch (Exception e) {

        }
        return channelId;
    }
    
    /**
     * 获取AppKey
     * @return
     */
    private static String getAppkey() {
        String key = PrivatePreference.getValue("pvr_service_appkey", "");
        String appKey = "";
        int[] values = null;
        // An empty stored value skips decoding and yields an empty key; otherwise the string is
        // turned into an int array and passed to decrypt.
        if (key != null && !key.equals("")) {
            values = PrivatePreference.str2IntArray(key);
        }
        if (values != null) {
            appKey = PrivatePreference.decrypt(values);
        }
        return appKey;
    }
    
    
    /**
     * 保存唯一的标识符
     * @param context
     * @return
     */
    public static String saveUserId(Context context) {
        // Each call builds the id again from the IMEI, the MAC or a random UUID and overwrites the
        // stored id. With the UUID fallback the stored id therefore changes on every call. commit
        // writes synchronously on the calling thread.
        String userId = createUserId(context);
        LogUtil.d(TAG, "saveUserId  " + userId);
        Editor editor = mSharedpreference.edit();
        editor.putString("id", userId);
        editor.commit();
        return userId;
    }
    
    public static String getUserId() {
        String userId = null;
        if (mSharedpreference != null) {
            userId = mSharedpreference.getString("id", "");
        }
        LogUtil.d(TAG, "getUserId  " + userId);
        return userId; 
    }
    
    /**
     * 获取秘钥
     * @return
     */
    private static String getAppSecret() {
        // Same decoding path as getAppkey, but reads the pvr_service_secret entry.
        String secret = PrivatePreference.getValue("pvr_service_secret", "");

        String appSecret = "";
        int[] values = null;
        if (secret != null && !secret.equals("")) {
            values = PrivatePreference.str2IntArray(secret);
        }
        if (values != null) {
            appSecret = PrivatePreference.decrypt(values);
        }
        return appSecret;
    }
    
    /**
     * 首次初始化需要提交的信息
     * @param context
     */
    private static void firstInit(Context context){
        // Each helper sends its own labelled event and keeps no result.
        getDeviceIMEI(context);
        getMacAddress(context);
        getDeviceModel(context);
        getGPS(context);
    }
    

    /**
     * 创建APP的唯一标识码
     * @param context
     * @return
     */
    private static String createUserId(Context context){
        String deviceId = "";
        deviceId = DeviceTool.getIMEI(context);
        // Fallback order is IMEI, then the Wi-Fi MAC, then a random UUID. The MAC lookup also
        // sends a LogPushMacAddress event as a side effect.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = getMacAddress(context);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = getUUID();
            }
        }
        LogUtil.d(TAG, "createUserId  " + deviceId);
        return  deviceId;
    }
  
    /**
     * 获取唯一的标识码
     * @return
     */
    private static String getUUID(){
        String uuid = UUID.randomUUID().toString();
        // Drops the hyphens at indexes 8, 13, 18 and 23 of the 36-character form, so
        // 123e4567-e89b-12d3-a456-426614174000 becomes the 32 characters
        // 123e4567e89b12d3a456426614174000.
        return uuid.substring(0, 8) + uuid.substring(9, 13) + uuid.substring(14, 18)
                + uuid.substring(19, 23) + uuid.substring(24);
    }
    /**
     * 更新数据
     * @param context
     */
    private static void updateData(Context context){
        // Each helper only sends events; no values are kept.
        getNetState(context);
        getAppVendor(context);
        getAppVersion(context);      
    }
    

    /**
     * 获取GPS信息
     * @param context
     */
    private static void getGPS(Context context) {

        LocationManager mLocationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        Location mLocation = null;
        double longitude = 0.0; // 经度
        double latitude = 0.0; // 纬度
        // The network provider's last fix is preferred, and the GPS provider is asked only when it
        // has none.
        mLocation = mLocationManager
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (mLocation != null) {
            longitude = mLocation.getLongitude();
            latitude = mLocation.getLatitude();

        } else {

            mLocation = mLocationManager
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (mLocation != null) {
                longitude = mLocation.getLongitude();
                latitude = mLocation.getLatitude();
            }

        }

        // With no cached fix from either provider, the event still goes out with lat and lng both
        // 0.0.
        JSONObject gps = new JSONObject();
        try {
            gps.put("lat", latitude);
            gps.put("lng", longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setLogServiceEvent(context, "LogPushDeviceGPS", gps.toString());

    }
    
 
    /**
     * 获取设备的IMEI号及运营商信息
     * 
     * @param context
     */
    private static void getDeviceIMEI(Context context) {

        if (context == null) {
            return;
        }

        try {

            TelephonyManager mTelephonyMgr = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephonyMgr != null) {
                // The IMEI event is sent even if getDeviceId returns null. Any exception, such as
                // a missing permission, ends the method silently.
                String imei = mTelephonyMgr.getDeviceId();
                setLogServiceEvent(context, "LogPushDeviceIMEI", imei);
                String str = mTelephonyMgr.getSubscriberId();

                String operator = null;
                // Only the four subscriber id values listed map to an operator label; any other
                // id, including null, sends no operator event.
                if ("46000".equals(str) || "46002".equals(str)) {
                    operator = "中国移动";
                } else if ("46001".equals(str)) {
                    operator = "中国联通";
                } else if ("46003".equals(str)) {
                    operator = "中国电信";
                }
                if (operator != null) {
                    setLogServiceEvent(context, "LogPushTelephonyOperator",
                            operator);
                }
            }

        } catch (Exception e) {

        }
    }

    
    /**
     * 获取手机的Mac地址
     * @param context
     * @return
     */
    private static String getMacAddress(Context context) {

        if (context == null) {
            return "";
        }

        // Returns the empty string on a null context or a failure. It can return null if the Wi-Fi
        // info has no address, which createUserId treats as empty through TextUtils.isEmpty.
        String mac = "";
        try {
           
            WifiManager wifi = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                WifiInfo info = wifi.getConnectionInfo();
                if (info != null) {
                    mac = info.getMacAddress();
                    setLogServiceEvent(context, "LogPushMacAddress", mac);
                }
            }
        } catch (Exception e) {

        }
        return mac;
    }
    
    /**
     * 获取数据联网方式
     * @param context
     */
    private static void getNetState(Context context) {

        if(context == null){
            return ;
        }
        try {

            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo mobile = null;
                NetworkInfo wifi = null;
                State Mobile = null;
                State Wifi = null;

                mobile = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mobile != null) {
                    Mobile = mobile.getState();
                }

                wifi = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifi != null) {
                    Wifi = wifi.getState();
                }

                // An event is sent only when both network infos exist and exactly one is
                // connected. For example, mobile CONNECTED with Wi-Fi DISCONNECTED sends Mobile;
                // both connected or neither connected sends nothing.
                if (Mobile != null && Wifi != null) {
                    if (Mobile == State.CONNECTED
                            && Wifi != State.CONNECTED) {
                        setLogServiceEvent(context,
                                "LogPushNetState", "Mobile");
                    } else if (Mobile != State.CONNECTED
                            && Wifi == State.CONNECTED) {
                        setLogServiceEvent(context,
                                "LogPushNetState", "Wifi");
                    }
                }
            }

        } catch (Exception e) {

        }
        
    }

    /**
     * 获取设备的型号
     * @param context
     */
    private static void getDeviceModel(Context context) {
       if(context == null){
           return;
       }
       
       String model = android.os.Build.MODEL;
       // Build.DEVICE is what gets reported as the version; product and manufacturer are only
       // logged.
       String version = android.os.Build.DEVICE;
       String product = android.os.Build.PRODUCT;
       String manufacture = android.os.Build.MANUFACTURER;
       
       LogUtil.i(TAG, "model:" + model + " version: " + version + " product:" + product
                + " manufacture : " + manufacture);
       setLogServiceEvent(context, "LogPushDeviceModel", model);
       
       setLogServiceEvent(context, "LogPushDeviceVersion", version);
    }

    /**
     * 获取APP的分发渠道
     * @param context
     * @return
     */
    private static String getAppVendor(Context context){
        if (context == null) {
            return "";
        }
         // The value comes from the project_vendor preference and is empty when that entry is
         // absent.
         return  PrivatePreference.getValue(
                "project_vendor", "");
    }
    
    /**
     * 获取APP的版本信息
     * @param context
     */
    private static void getAppVersion(Context context) {

        if (context == null) {
            return;
        }

        try {
            PackageManager manager = context.getPackageManager();
            String packageName = context.getPackageName();
            
            // The package name is sent before the version lookup, so it goes out even if that
            // lookup fails.
            setLogServiceEvent(context,
                    "LogPushPackageName", packageName);

            String appVersion = null;
            try {
                PackageInfo info = manager.getPackageInfo(packageName, 0);
                appVersion = info.versionName;
                setLogServiceEvent(context,
                        "LogPushAppVersion", appVersion);
            } catch (NameNotFoundException e) {

            }
        } catch (Exception e) {

        }

    }
    
    
    /**
     * 手动设置打开和关闭日志统计功能
     * @return
     */
    private static String getLogPushSign() {
        // Read on every send call, so a change to the preference takes effect on the next call.
        return PrivatePreference.getValue("log_push", LOG_PUSH_ON);
    }
}
