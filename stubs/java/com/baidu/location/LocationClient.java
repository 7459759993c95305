// Stand-in for the Baidu map/location Android SDK class of this name (not served); only the members the SDK calls.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Locates through the platform LocationManager (GPS when the option opens it and it is enabled,
 * else the network provider); the next platform fix goes to the listeners as a BDLocation.
 */
public class LocationClient {
	private final LocationManager manager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started = false;

	private final LocationListener platformListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			manager.removeUpdates(this);
			// The fix keeps the platform's coordinates and has no city or address, whereas Baidu
			// converts to the option's coordinate type and fills in the address when asked.
			BDLocation bd = new BDLocation();
			bd.setLatitude(location.getLatitude());
			bd.setLongitude(location.getLongitude());
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
				l.onReceiveLocation(bd);
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
		manager.removeUpdates(platformListener);
	}

	public int requestLocation() {
		if (!started) {
			return 1;
		}
		String provider = option.openGps && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		manager.requestLocationUpdates(provider, 0, 0, platformListener, Looper.getMainLooper());
		return 0;
	}
}
