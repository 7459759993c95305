/*
 * Gets one location fix through the AMap LocationManagerProxy and reports it, or a timeout error,
 * to the app's listeners. It follows the same pattern as BaiduLocator but uses type 5 and error
 * code -102012. requestLocation registers locationListener for updates and schedules TIMEOUT. The
 * first AMapLocation or the timeout ends the request by removing updates and destroying the proxy.
 * The last fix is kept in a static field shared across instances.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.TimeoutConfig;
import cn.gardario.vui.custom.ILocationGPSListener;
import cn.gardario.vui.interfaces.ILocationListener;
import cn.gardario.vui.modes.LocationInfo;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

public class GaodeLocator {

	private Context context = null;
	private ILocationListener listener = null;
	private ILocationGPSListener gpsListener = null;
	private LocationManagerProxy locationManager = null;
	private static LocationInfo lastLocation = null;
	private AMapLocationListener locationListener = new AMapLocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onLocationChanged(Location location) {

		}

		// Only this overload fills in a result, since the plain Location overload is empty. The
		// address is taken from the "desc" string in the fix's extras.
		@Override
		public void onLocationChanged(AMapLocation data) {
			if (data != null) {
				LocationInfo locationInfo = new LocationInfo();
				locationInfo.setProvider(data.getProvider());
				locationInfo.setType(5);
				locationInfo.setLatitude(data.getLatitude());
				locationInfo.setLongitude(data.getLongitude());
				locationInfo.setAddress(data.getExtras().getString("desc"));
				locationInfo.setCity(data.getCity());

				lastLocation = locationInfo;

				// When both are set, gpsListener gets the fix together with listener; otherwise
				// listener gets it with error code 0.
				if (gpsListener != null && listener != null) {
					timeoutHandler.removeMessages(TIMEOUT);
					gpsListener.onLocationGPSResult(locationInfo, listener);
				} else if (listener != null) {
					timeoutHandler.removeMessages(TIMEOUT);
					listener.onLocationChanged(locationInfo, ErrorCodeMapper
							.getError(0));
				}
			} else {
				if (listener != null) {
					LogUtil.i("GaoDeLocation", "--onLocationChanged--"
							+ "data is null");
					timeoutHandler.removeMessages(TIMEOUT);
					listener.onLocationChanged(null, ErrorCodeMapper
							.getError(-102012));
				}
			}

			// The request ends after the first callback, and the proxy is released here and
			// fetched again on the next request.
			stopLocation();
		}
	};

	private static final int TIMEOUT = 0;
	/**
	 * Runs on the looper of the creating thread. It stops only if a request is still active, then
	 * reports -102012 to listener.
	 */
	private Handler timeoutHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			LogUtil.d("GaoDeLocation", "mTimeoutHandler");
			if (locationManager != null) {
				stopLocation();
			}
			if (listener != null) {
				LogUtil.d("GaoDeLocation", "mTimeoutHandler-----102012");
				listener.onLocationChanged(null, ErrorCodeMapper
						.getError(-102012));
			}
		}
	};

	public GaodeLocator(Context context) {
		this.context = context;
	}

	public void setListeners(ILocationListener listener,
			ILocationGPSListener gpsListener) {
		this.listener = listener;
		this.gpsListener = gpsListener;
	}

	public void requestLocation() {
		LogUtil.d("GaoDeLocation", "requestLocation");
		// The proxy is obtained here on demand because stopLocation destroys it and sets it to
		// null after each fix or timeout.
		if (locationManager == null) {
			locationManager = LocationManagerProxy.getInstance(context);
		}
		// GPS is enabled on the proxy before the request, and updates then come from the "lbs"
		// provider with thresholds of 5000 ms and 10.
		locationManager.setGpsEnable(true);
		// 用高德端定位
		locationManager.requestLocationUpdates(
				"lbs", 5 * 1000, 10, // 5000
				locationListener);

		// As in BaiduLocator, repeated calls queue extra TIMEOUT messages, and a received fix
		// clears them all together.
		timeoutHandler.sendEmptyMessageDelayed(TIMEOUT,
				TimeoutConfig.LOCATION_RECOGNIZER_TIMEOUT);
	}

	public void stopLocation() {
		LogUtil.d("GaoDeLocation", "stop");
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			// Setting the field to null after destroying lets requestLocation fetch a fresh
			// instance and makes the timeout skip stopLocation.
			locationManager.destory();
			locationManager = null;
		}
	}

	public static LocationInfo getLastLocation() {
		return lastLocation;
	}
}
