// Stand-in for the Baidu map/location Android SDK class of this name (not served); only the members the SDK calls.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

/** One place of a search result. */
public class PoiInfo {
	public String uid;
	public String name;
	public String address;
	public String city;
	public String phoneNum;
	public LatLng location;
}
