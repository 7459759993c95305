/*
 * Provides location lookup through the LocationService in locationApi, choosing a provider on each
 * call from VendorPreference.locationVendor: one of two vendor locators, or the platform
 * LocationManager for any other value. startLocation must set the context and listeners before
 * initialize builds the locators, since requests use both. The platform path registers
 * locationListener and arms timeoutHandler, which falls back from GPS to network and then reports
 * a timeout. On a fix, it hands the position to LocationLookupTask. Keyword and coordinate
 * searches run GaodeSearchTask and block the caller until it finishes or
 * TimeoutConfig.requestTimeout passes; cancelAll detaches and stops all of these.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.VendorPreference;
import cn.gardario.preference.TimeoutConfig;
import cn.gardario.vui.custom.ILocationGPSListener;
import cn.gardario.vui.custom.ILocationSearchByKeyListener;
import cn.gardario.vui.interfaces.ActionCallback;
import cn.gardario.vui.interfaces.ILocationListener;
import cn.gardario.vui.interfaces.LocationService;
import cn.gardario.vui.interfaces.LocationController;
import cn.gardario.vui.interfaces.ServiceBase;
import cn.gardario.vui.modes.LocationInfo;
import cn.gardario.vui.util.MathUtil;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LocationDataModel implements LocationController {
	private ActionCallback callback = null;
	private Context context = null;
	private BaiduLocator baiduLocator = null;
	private GaodeLocator gaodeLocator = null;
	private GaodeSearchTask gaodeSearchTask = null;
	
	/**
	 * Static and never assigned in this class, so getLastGpsLocation returns whatever other code
	 * stores here, or null.
	 */
	public static LocationInfo lastLocation = null;
	/**
	 * Set on each platform fix in locationListener and passed to the lookup task.
	 */
	public LocationInfo currentLocation = null;

	
	private ILocationListener serviceOperateListener = null;
	private LocationManager locationManager = null;
	private ILocationGPSListener locationGpsListener = null;
	private ILocationSearchByKeyListener locationSearchByKeyListener = null;
	
	private LocationService locationApi = new LocationService() {
		public void requestLocation(ILocationListener listener) {
			LogUtil.i("LocationDataModel","getCurrentLocation vendoe  "+VendorPreference.locationVendor);
			// locationVendor is matched exactly and case-sensitively. The second and third
			// literals select the same locator, and any other value, including an empty one, falls
			// through to the platform LocationManager path.
			if(VendorPreference.locationVendor.equals("BAIDU"))
				locateWithBaidu(listener);
			else if(VendorPreference.locationVendor.equals("GAODE") || VendorPreference.locationVendor.equals("AMAP"))
				locateWithGaode(listener);
			else 
				requestGpsLocation(listener);
		}	
		public LocationInfo getLastLocation(){
			LogUtil.i("LocationDataModel","getLastLocationGPS vendoe  "+VendorPreference.locationVendor);
			if(VendorPreference.locationVendor.equals("BAIDU"))
				return getBaiduLocation();
			else if(VendorPreference.locationVendor.equals("GAODE") || VendorPreference.locationVendor.equals("AMAP"))
				return getGaodeLocation();
			else
				return getLastGpsLocation();
		};
		public void searchLocation(ILocationListener locationListener, String keyword, String city) {
			// A registered keyword listener takes over the search entirely; otherwise the built-in
			// search runs on the calling thread and blocks it.
			if(locationSearchByKeyListener == null) 
				searchByCityName(city, keyword, locationListener);
			else 
				locationSearchByKeyListener.onSearchResultBy(city, keyword, locationListener);
		};
		public void stopLocation() {
			cancelAll();
		};
		// Only the coordinates are passed on; searchGaodeByLatLon reports -102011 unless the
		// vendor is one of the two literals it accepts.
		public void searchNearby(	ILocationListener listener,
			double updatedLat,
			double updatedLon) {
			LogUtil.i("LocationDataModel","-LocationDataModel-searchCityWithLantitudeLontitude-lat:"
					+ updatedLat + " lon:" + updatedLon);
			searchGaodeByLatLon(String.valueOf(updatedLat),
					String.valueOf(updatedLon),
					listener);
		}
		
		
	};

	/*
	 * 初始化<br/> 加载地图厂商与超时配置，创建百度/高德定位器，并通知回调
	 */
	public void initialize() {
		LogUtil.d("LocationDataModel", "loaction startTime:" + MathUtil.getNowTime());
		// Keys and timeouts are loaded before the locators are built and before any request reads
		// TimeoutConfig.
		VendorPreference.loadKeys();
		TimeoutConfig.load();
		// Both locators use the context stored by startLocation, so startLocation must run first.
		baiduLocator = new BaiduLocator(context);
		gaodeLocator = new GaodeLocator(context);
		if(callback != null) callback.onSuccess();
		if(callback != null) callback.onFailure();
		LogUtil.d("LocationDataModel", "location endTime:" + MathUtil.getNowTime());
	}

	public void release() {
		
	}

	public void setCallback(ActionCallback callback) {
		this.callback = callback;
		
	}

	public ServiceBase getService() {
		return locationApi;
	}

	/**
	 * Stops pending work through cancelAll, then drops the first locator and the search task so
	 * later cancelAll calls skip them; the second locator is kept.
	 */
	public void release2() {
		cancelAll();
		if(baiduLocator != null)
			baiduLocator = null;
		
		if(gaodeSearchTask != null)
			gaodeSearchTask = null;
	}

	public void resume() {
		
	}

	/**
	 * Runs when the app's screen starts (VoiceAssistant.onStart), so it halts nothing; release2
	 * cancels the pending requests.
	 */
	public void stop() {
		
	}
	
	/**
	 * Only stores the context and listeners; no request starts here.
	 */
	public void startLocation(Context context,ILocationGPSListener gpsListener,ILocationSearchByKeyListener listener){
		this.context = context;
		this.locationGpsListener = gpsListener;
		this.locationSearchByKeyListener = listener;
	}
	
	/**
	 * Reads the locator class's static last location, so no locator instance is needed.
	 */
	private LocationInfo getBaiduLocation(){
		LocationInfo locationInfo = BaiduLocator.getLastLocation();
		return locationInfo;
	}
	private LocationInfo getGaodeLocation(){
		LocationInfo locationInfo = GaodeLocator.getLastLocation();
		return locationInfo;
	}
	
	private LocationInfo getLastGpsLocation(){
		return lastLocation;
	}
	
	/**
	 * Passes both the per-request listener and the stored GPS listener; initialize must have built
	 * the locator first.
	 */
	private void locateWithBaidu(ILocationListener listener) {
		baiduLocator.setListeners(listener, locationGpsListener);
		baiduLocator.requestLocation();
	}
	
	private void locateWithGaode(ILocationListener listener) {
		gaodeLocator.setListeners(listener, locationGpsListener);
		gaodeLocator.requestLocation();
	}
	
	/**
	 * With GPS enabled, it arms message 0, which after gpsTimeout switches to the network provider
	 * and arms message 1. With GPS off, it starts on the network provider and arms message 1
	 * directly. The wait before a timeout report is therefore two gpsTimeout spans with GPS on and
	 * one with it off.
	 */
	private void requestGpsLocation(ILocationListener listener) {
		serviceOperateListener = listener;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (isEnabled) {
			// Requests updates at most every 500 ms and 1 m of movement; the listener removes
			// itself on the first non-null fix.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 1, locationListener);
			timeoutHandler.sendEmptyMessageDelayed(0, TimeoutConfig.gpsTimeout);
		} else {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 1, locationListener);
			timeoutHandler.sendEmptyMessageDelayed(1, TimeoutConfig.gpsTimeout);
		}
	}
	
	private void searchGaodeByLatLon(String latitude, String longitude,
			ILocationListener listener) {
		LogUtil.i("LocationDataModel", "searchGaodeLocationWithLatLon  "
				+ VendorPreference.locationVendor + "lat:" + latitude + " lon:" + longitude);
		if (VendorPreference.locationVendor.equals("GAODE")
				|| VendorPreference.locationVendor.equals("AMAP")) {
			gaodeSearchTask = new GaodeSearchTask(context, 2, 5);
			gaodeSearchTask.setListener(listener);
			// get blocks this thread until the task finishes or requestTimeout ms pass. Only the
			// timeout reports -102010 to the listener; interrupt and execution errors are only
			// printed.
			try {
				gaodeSearchTask.execute(latitude, longitude).get(TimeoutConfig.requestTimeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				if (listener != null)
					listener.onLocationResult(null, ErrorCodeMapper
							.getError(-102010));
			}

		} else {
			// Any other vendor gets -102011 immediately, with no search.
			if (listener != null)
				listener.onLocationResult(null, ErrorCodeMapper
						.getError(-102011));
		}
	}
	
	/**
	 * Only the matching vendor gets a task built with the context. City then keyword are the two
	 * execute arguments, and the blocking wait and timeout report match searchGaodeByLatLon.
	 */
	private void searchByCityName(String city,String keyword,ILocationListener locationListener){
		LogUtil.i("LocationDataModel","searchLocation vendoe  "+VendorPreference.locationVendor);
		if(VendorPreference.locationVendor.equals("GAODE") || VendorPreference.locationVendor.equals("AMAP")){
			gaodeSearchTask = new GaodeSearchTask(context, 1, 5);
		} else {
			gaodeSearchTask = new GaodeSearchTask(1);
		}
		gaodeSearchTask.setListener(locationListener);
		try {
			gaodeSearchTask.execute(city,keyword).get(TimeoutConfig.requestTimeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			if(locationListener != null)
				locationListener.onLocationResult(null, ErrorCodeMapper.getError(-102010));
		}
	}
	
	/**
	 * Listeners are detached before each stop, so late results from a stopped request reach no
	 * one. Both timeout messages are removed, so no fallback or timeout fires afterwards.
	 */
	private void cancelAll(){
		if(baiduLocator != null){
			baiduLocator.setListeners(null, null);
			baiduLocator.stopLocation();
		}
		if(gaodeLocator != null)
		{
			gaodeLocator.setListeners(null, null);
			gaodeLocator.stopLocation();
		}
		if(gaodeSearchTask != null){
			gaodeSearchTask.setListener((ILocationListener) null);
			gaodeSearchTask.cancel(true);
		}
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		timeoutHandler.removeMessages(0);
		timeoutHandler.removeMessages(1);
	}
	
	// 0: GPS timed out, fall back to network provider; 1: locating timed out
	private Handler timeoutHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 1, locationListener);
				// Arms message 1, so the network attempt gets its own gpsTimeout window before
				// failing.
				timeoutHandler.sendEmptyMessageDelayed(1, TimeoutConfig.gpsTimeout);
				break;
			case 1:
				// Removes any still-queued message 0 and the updates, then reports -102002 through
				// onLocationChanged.
				timeoutHandler.removeMessages(0);
				locationManager.removeUpdates(locationListener);
				if (serviceOperateListener != null) {
					serviceOperateListener.onLocationChanged(null, ErrorCodeMapper
							.getError(-102002));
				}
				break;
			}
		};
	};

	private LocationListener locationListener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			// Any provider being disabled ends the request: both timeouts and the updates are
			// removed, and -102001 is reported.
			timeoutHandler.removeMessages(0);
			timeoutHandler.removeMessages(1);
			locationManager.removeUpdates(locationListener);
			if (serviceOperateListener != null) {
				serviceOperateListener.onLocationChanged(null, ErrorCodeMapper
						.getError(-102001));
			}
		}
		
		@Override
		public void onLocationChanged(Location location) {
			LogUtil.i("LocationDataModel", "onLocationChanged");
			// A null location is ignored and leaves the timeouts armed.
			if (location != null) {
				timeoutHandler.removeMessages(0);
				timeoutHandler.removeMessages(1);
				locationManager.removeUpdates(locationListener);
				currentLocation = new LocationInfo();
				currentLocation.setLatitude(location.getLatitude());
				currentLocation.setLongitude(location.getLongitude());
				// This runs on the callback thread and waits for the lookup, which runs on the
				// pool so that it queues behind no other task. A location fix cancels both
				// pending timeouts, so only one result path fires.
				LocationLookupTask searchTask = new LocationLookupTask(currentLocation, serviceOperateListener, locationGpsListener);
				try {
					searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(TimeoutConfig.requestTimeout, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				} catch (TimeoutException e) {
					e.printStackTrace();
					// Only a lookup timeout reports -102004; interrupt and execution failures are
					// printed and report nothing.
					if (serviceOperateListener != null) {
						serviceOperateListener.onLocationChanged(null, ErrorCodeMapper.getError(-102004));
					}
				}
			}
		}
	};

}
