// Stand-in for the AMap (Gaode) Android SDK class of this name (not served); only the members the SDK calls.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
