// Stand-in for the Baidu map/location Android SDK class of this name (not served); only the members the SDK calls.
package com.baidu.mapapi.search.poi;

public interface OnGetPoiSearchResultListener {
	void onGetPoiResult(PoiResult result);
}
