// Stand-in for the Baidu map/location Android SDK class of this name (not served); only the members the SDK calls.
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/**
	 * These setters ignore their argument, unlike Baidu's, which apply it.
	 */
	public void setAddrType(String addrType) {
	}

	public void setCoorType(String coorType) {
	}

	public void disableCache(boolean disable) {
	}

	public void setPriority(int priority) {
	}
}
