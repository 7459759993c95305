// Stand-in for the AMap (Gaode) Android SDK class of this name (not served); only the members the SDK calls.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Locates through the platform LocationManager: "lbs" asks the network provider, or GPS when GPS
 * is enabled with setGpsEnable(true); each platform fix goes to the listener as an AMapLocation.
 */
public class LocationManagerProxy {
	private final LocationManager manager;
	private boolean gpsEnable = false;
	private final Map<AMapLocationListener, LocationListener> registered = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		String platformProvider = LocationManager.NETWORK_PROVIDER;
		if (!"lbs".equals(provider)) {
			platformProvider = provider;
		} else if (gpsEnable && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			platformProvider = LocationManager.GPS_PROVIDER;
		}
		LocationListener platformListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				// Each fix goes out with no city set and empty extras, so getCity gives null and
				// no address extra is present, unlike the AMap locator, which fills in city and
				// address on its "lbs" fixes.
				listener.onLocationChanged(new AMapLocation(location));
			}

			public void onStatusChanged(String p, int status, Bundle extras) {
				listener.onStatusChanged(p, status, extras);
			}

			public void onProviderEnabled(String p) {
				listener.onProviderEnabled(p);
			}

			public void onProviderDisabled(String p) {
				listener.onProviderDisabled(p);
			}
		};
		registered.put(listener, platformListener);
		manager.requestLocationUpdates(platformProvider, minTime, minDistance, platformListener,
				Looper.getMainLooper());
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener platformListener = registered.remove(listener);
		if (platformListener != null) {
			manager.removeUpdates(platformListener);
		}
	}

	public void destory() {
		for (LocationListener l : registered.values()) {
			manager.removeUpdates(l);
		}
		registered.clear();
	}
}
