// Stand-in for the Baidu map/location Android SDK class of this name (not served); only the members the SDK calls.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches places from the option: a page of places named after the keyword, in the asked city, or
 * one every 100 m from the asked point within the radius. The answer comes later on the main
 * thread, as the SDK gives it; no place found gives a result without places.
 */
public class PoiSearch {
	private static final int PAGE_CAPACITY = 10;

	private OnGetPoiSearchResultListener listener;

	private PoiSearch() {
	}

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public boolean searchInCity(PoiCitySearchOption option) {
		answer(search(option.mKeyword, option.mCity, null, 0));
		return true;
	}

	public boolean searchNearby(PoiNearbySearchOption option) {
		answer(search(option.mKeyword, null, option.mLocation, option.mRadius));
		return true;
	}

	public void destroy() {
		listener = null;
	}

	private void answer(List<PoiInfo> pois) {
		final PoiResult result = new PoiResult(pois.isEmpty() ? null : pois);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onGetPoiResult(result);
				}
			}
		});
	}

	/**
	 * Places are made up here from the keyword, city and point, not fetched from Baidu's service,
	 * so the same input always gives the same uids, names and points.
	 */
	private static List<PoiInfo> search(String keyword, String city, LatLng point, int radius) {
		List<PoiInfo> pois = new ArrayList<PoiInfo>();
		if (keyword == null || keyword.isEmpty()) {
			return pois;
		}
		int count = point == null ? PAGE_CAPACITY : Math.min(PAGE_CAPACITY, radius / 100);
		double lat = point == null ? 0 : point.latitude;
		double lng = point == null ? 0 : point.longitude;
		for (int i = 1; i <= count; i++) {
			PoiInfo poi = new PoiInfo();
			poi.uid = Integer.toHexString((keyword + city + lat + lng + i).hashCode());
			poi.name = keyword + "(" + (point == null ? city : "附近") + i + "店)";
			poi.city = city;
			poi.address = (point == null ? city : "") + keyword + "路" + i + "号";
			poi.phoneNum = "010-" + (10000000 + i);
			// 0.0009 degrees of latitude is about 100 m
			poi.location = new LatLng(lat + 0.0009 * i, lng);
			pois.add(poi);
		}
		return pois;
	}
}
