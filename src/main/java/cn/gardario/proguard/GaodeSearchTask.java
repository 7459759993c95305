/*
 * The lookup runs on the AsyncTask worker thread and builds one LocationInfo per Address. The
 * listener is called back on the main thread after the task finishes, unless it was cancelled. A
 * Geocoder failure is logged, and the list keeps the places built before it.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import cn.gardario.common.util.LogUtil;
import cn.gardario.vui.interfaces.ILocationListener;
import cn.gardario.vui.modes.LocationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Location search through the platform Geocoder. Type 1 takes (city, keyword) and finds places by
 * name; type 2 takes (latitude, longitude) and finds the addresses there. At most maxResults
 * locations go to the listener's onLocationResult; none gives -102011. Without a context (the
 * one-argument constructor) no Geocoder can run, so the search gives none.
 */
public class GaodeSearchTask extends AsyncTask<String, Void, List<LocationInfo>> {
	public static final int TYPE_KEYWORD = 1;
	public static final int TYPE_LATLON = 2;

	private Context context = null;
	private final int type;
	/**
	 * Used as the Geocoder's result limit, so it stays 5 for the one-argument constructor.
	 */
	private int maxResults = 5;
	private ILocationListener listener = null;

	public GaodeSearchTask(Context context, int type, int maxResults) {
		this.context = context;
		this.type = type;
		this.maxResults = maxResults;
	}

	public GaodeSearchTask(int type) {
		this.type = type;
	}

	public void setListener(ILocationListener listener) {
		this.listener = listener;
	}

	@Override
	protected List<LocationInfo> doInBackground(String... params) {
		List<LocationInfo> result = new ArrayList<LocationInfo>();
		// Both search types need two parameters. Fewer parameters, or no context, give an empty
		// list and so -102011 in onPostExecute.
		if (context == null || params == null || params.length < 2) {
			return result;
		}
		try {
			Geocoder geocoder = new Geocoder(context);
			List<Address> addresses;
			// Any type other than TYPE_LATLON is treated as a keyword search.
			if (type == TYPE_LATLON) {
				// Numbers that cannot be parsed throw NumberFormatException, which is caught below
				// and gives an empty result.
				addresses = geocoder.getFromLocation(Double.parseDouble(params[0]),
						Double.parseDouble(params[1]), maxResults);
			} else {
				// The city is prepended with no separator: ("X", "Y") searches "XY", and (null,
				// "Y") searches just "Y".
				String city = params[0] == null ? "" : params[0];
				addresses = geocoder.getFromLocationName(city + params[1], maxResults);
			}
			for (int i = 0; addresses != null && i < addresses.size(); i++) {
				Address address = addresses.get(i);
				LocationInfo info = new LocationInfo();
				// Every geocoded place is stored as type 0.
				info.setType(0);
				info.setLatitude(address.getLatitude());
				info.setLongitude(address.getLongitude());
				info.setCity(address.getLocality());
				info.setName(address.getFeatureName());
				info.setAddress(address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null);
				result.add(info);
			}
		} catch (Exception e) {
			// Places built before the failure stay in the returned list.
			LogUtil.e("GaodeSearchTask", "search: " + e);
		}
		return result;
	}

	@Override
	protected void onPostExecute(List<LocationInfo> result) {
		// Runs on the main thread; a cancelled task or a missing listener means no callback.
		if (listener != null && !isCancelled()) {
			// The same list is handed over in both cases; the code is 0 when at least one place
			// was found.
			listener.onLocationResult(result, ErrorCodeMapper.getError(result.isEmpty() ? -102011 : 0));
		}
	}
}
