/*
 * The background step only stores the fix in the static LocationDataModel.lastLocation and passes
 * it through. The listener calls happen in onPostExecute on the main thread.
 */
package cn.gardario.proguard;

import android.os.AsyncTask;

import cn.gardario.vui.custom.ILocationGPSListener;
import cn.gardario.vui.interfaces.ILocationListener;
import cn.gardario.vui.modes.LocationInfo;

/**
 * Hands a platform fix on: it becomes LocationDataModel's last location, and goes to the
 * app-supplied GPS listener when one is set (the app fills in the place and answers the listener),
 * else to the listener with code 0.
 */
public class LocationLookupTask extends AsyncTask<Void, Void, LocationInfo> {
	private final LocationInfo location;
	private final ILocationListener listener;
	private final ILocationGPSListener gpsListener;

	public LocationLookupTask(LocationInfo location, ILocationListener listener,
			ILocationGPSListener gpsListener) {
		this.location = location;
		this.listener = listener;
		this.gpsListener = gpsListener;
	}

	@Override
	protected LocationInfo doInBackground(Void... params) {
		// Shared static field, written from the worker thread.
		LocationDataModel.lastLocation = location;
		return location;
	}

	@Override
	protected void onPostExecute(LocationInfo result) {
		// The GPS listener needs the location listener in order to answer, so it is used only when
		// both are set. With no listener, nothing is called.
		if (gpsListener != null && listener != null) {
			gpsListener.onLocationGPSResult(result, listener);
		} else if (listener != null) {
			listener.onLocationChanged(result, ErrorCodeMapper.getError(0));
		}
	}
}
