/*
 * Gets a single location fix through the Baidu location SDK and hands it to the app's listeners,
 * with a timer that reports an error if no fix arrives in time. requestLocation starts the
 * LocationClient, asks for a fix and schedules a TIMEOUT message. A received fix removes that
 * message. If the timeout fires first, it stops the client and reports -102003. The latest fix is
 * kept in a static field shared by all instances.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.TimeoutConfig;
import cn.gardario.vui.custom.ILocationGPSListener;
import cn.gardario.vui.interfaces.ILocationListener;
import cn.gardario.vui.modes.LocationInfo;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 使用百度地图SDK定位
 * 
 */
public class BaiduLocator {

    private LocationClient client = null;
    private ILocationListener listener = null;
    private ILocationGPSListener gpsListener = null;
    /**
     * Builds a type-4 LocationInfo from the SDK fix and records it as lastLocation. It passes the
     * fix to gpsListener, together with listener, when both are set, and otherwise to listener
     * with error code 0. A null fix reports -102003 to listener.
     */
    private BDLocationListener locationListener = new BDLocationListener() {

        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                LocationInfo locationInfo = new LocationInfo();
                locationInfo.setType(4);
                locationInfo.setCity(location.getCity());
                locationInfo.setAddress(location.getAddrStr());
                locationInfo.setLatitude(location.getLatitude());
                locationInfo.setLongitude(location.getLongitude());
                lastLocation = locationInfo;

                if (gpsListener != null && listener != null) {
                    // Removing TIMEOUT first keeps the timer from also reporting an error after
                    // this result.
                    timeoutHandler.removeMessages(TIMEOUT);
                    gpsListener
                            .onLocationGPSResult(locationInfo, listener);
                } else if (listener != null) {
                    timeoutHandler.removeMessages(TIMEOUT);
                    listener.onLocationChanged(locationInfo, ErrorCodeMapper
                            .getError(0));
                }
            } else {
                if (listener != null) {
                    timeoutHandler.removeMessages(TIMEOUT);
                    listener.onLocationChanged(null, ErrorCodeMapper
                            .getError(-102003));
                }
            }

            // Stopping here makes each request a single fix. This sets client to null, which is
            // why requestLocation has a branch that calls initClient.
            stopLocation();
        }

        public void onReceivePoi(BDLocation location) {

        }
    };

    private Context context = null;

    public BaiduLocator(Context context) {
        this.context = context;
        initClient();
    }

    private void initClient() {
        client = new LocationClient(context);
        client.registerLocationListener(locationListener);

        LocationClientOption option = new LocationClientOption();
        // 打开GPS
        option.setOpenGps(true);
        // 返回的定位结果包含地址、城市等信息
        option.setAddrType("all");
        // 设置返回坐标类型为百度经纬度坐标系：bd09ll
        option.setCoorType("bd09ll");
        // 禁用定位缓存
        option.disableCache(true);
        // 设置定位优先级
        option.setPriority(2);

        client.setLocOption(option);
    }

    private static final int TIMEOUT = 0;
    /**
     * Built with no Looper argument, so it runs on the looper of the thread that creates the
     * BaiduLocator. On timeout it stops the client without setting it to null, so the next
     * requestLocation takes the first branch and starts it again.
     */
    private Handler timeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtil.i("BaiduLocation", "mTimeoutHandler");
            if (client != null) {
                client.stop();
            }

            if (listener != null) {
                LogUtil.i("BaiduLocation", "mTimeoutHandler-----102003");
                listener.onLocationChanged(null, ErrorCodeMapper
                        .getError(-102003));
            }
        }
    };
    
    /**
     * This field is static, so any instance's callback writes it and getLastLocation reads it; it
     * is null until the first fix.
     */
    private static LocationInfo lastLocation = null;

    /**
     * 设置定位回调Listener
     * 
     * @param listener
     *            定位结果回调
     * @param gpsListener
     *            GPS定位结果回调
     */
    public void setListeners(ILocationListener listener,
            ILocationGPSListener gpsListener) {
        this.listener = listener;
        this.gpsListener = gpsListener;
    }

    /**
     * 百度SDK定位
     */
    public void requestLocation() {
        LogUtil.i("BaiduLocation", "requestLocation");
        if (client != null) {
            // Each call queues another TIMEOUT message, and a received fix clears all of them
            // through removeMessages.
            if (!client.isStarted()) {
                client.start();
            }
            client.requestLocation();
            timeoutHandler.sendEmptyMessageDelayed(TIMEOUT,
                    TimeoutConfig.LOCATION_RECOGNIZER_TIMEOUT);
        } else {
            initClient();
            client.start();
            client.requestLocation();
            timeoutHandler.sendEmptyMessageDelayed(TIMEOUT,
                    TimeoutConfig.LOCATION_RECOGNIZER_TIMEOUT);
        }
    }

    /**
     * Only a started client is stopped and released; a stopped but non-null client, such as the
     * timeout leaves, stays in place.
     */
    public void stopLocation() {
        if (client != null && client.isStarted()) {
            client.stop();
            client = null;
        }
    }
    
    public static LocationInfo getLastLocation() {
        return lastLocation;
    }
}
