// Stand-in for the AMap (Gaode) Android SDK class of this name (not served); only the members the SDK calls.
package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

/**
 * A fix as the AMap locator reports it: the platform fix plus city and a "desc" extra (address).
 */
public class AMapLocation extends Location {
	private String city;

	public AMapLocation(Location location) {
		super(location);
		if (getExtras() == null) {
			setExtras(new Bundle());
		}
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
