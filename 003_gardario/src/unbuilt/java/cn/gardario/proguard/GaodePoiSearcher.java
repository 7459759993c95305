/*
 * Finds nearby places through the map search library and hands them to a ListCallback. searchPois
 * stores the query in fields and picks a route. Without a city it converts the GPS coordinates and
 * reverse-geocodes them. Without a latitude it geocodes the city. With both it searches at once.
 * The geocoder answers through onLocationFound or onLocationError, which run the search from the
 * stored fields, and each failure branch here ends in onListLoaded(null).
 */
package cn.gardario.proguard;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.vui.interfaces.LocationCallback;
import cn.gardario.vui.interfaces.ListCallback;
import cn.gardario.vui.modes.LocationInfo;
import cn.gardario.vui.modes.PoiInfo;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import java.util.ArrayList;
import java.util.List;

public class GaodePoiSearcher implements LocationCallback {

	private Context context;
	private ListCallback callback;
	private String keyword = "";
	private String city = "";
	private String latitude = "";
	private String longitude = "";
	private String type = "";
	private String radius;

	public GaodePoiSearcher(Context context, ListCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void searchPois(String keyword, String type, String latitude, String longitude, String city, String radius, String region) {
		this.keyword = keyword;
		this.type = type;
		this.latitude = latitude;
		this.longitude = longitude;
		this.city = city;
		this.radius = radius;
		LogUtil.i("GaodePOISearch", "--city--" + city + "-lan-" + latitude + "-lng-" + longitude);
		if (TextUtils.isEmpty(city)) {
			LogUtil.i("GaodePOISearch", "--city-null-");
			// The converted point replaces the stored coordinates only when the conversion returns
			// one, so the later search uses the converted values.
			LatLonPoint latLonPoint = GaodeGeocoder.convertGps(latitude, longitude);
			if (null != latLonPoint) {
				this.latitude = latLonPoint.getLatitude() + "";
				this.longitude = latLonPoint.getLongitude() + "";
			}
			GaodeGeocoder coder = new GaodeGeocoder(context, this);
			coder.reverseGeocodeAsync(this.latitude, this.longitude);
		} else {
			// Only latitude is tested here; a set latitude with an empty longitude still goes
			// straight to doSearch.
			if (TextUtils.isEmpty(latitude)) {
				LogUtil.i("GaodePOISearch", "--lat-null-" + city + " " + region);
				(new GaodeGeocoder(context, this)).geocodeAsync(city, region);
			} else {
				doSearch(keyword, type, latitude, longitude, city, radius);
			}
		}

	}

	private void doSearch(String keyword, String type, String latitude, String longitude, String city, String radius) {
		Log.d("GaodePOISearch", "keyword :　" + keyword + " type : " + type + " city : " + city + " radius : " + radius + " lat: " + latitude+" lng:"+longitude);
		int limit = 10;
		PoiSearch.Query query = new PoiSearch.Query(type, keyword, city);
		query.setPageNum(1);
		query.setPageSize(limit);
		PoiSearch search = new PoiSearch(context, query);
		int searchRadius = TextUtils.isEmpty(radius) ? 1000 : Integer.parseInt(radius);

		Log.d("GaodePOISearch", "Lat : " + latitude + " Lng : " + longitude);
		// Defaults apply when either latitude or longitude is empty.
		if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {

		} else {
			latitude = "31.22932";
			longitude = "121.481443"; // 上海
		}

		// Results are limited to a circle of the given radius (1000 m when none is given) around the
		// point, ten per page, first page only.
		search.setBound(new PoiSearch.SearchBound(new LatLonPoint(Double.parseDouble(latitude), Double.parseDouble(longitude)), searchRadius));
		search.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
			public void onPoiSearched(PoiResult poiResult, int resultCode) {
				Log.d("GaodePOISearch", "onPoiSearched");
				// A list is built only for result code 0 with a non-null result that carries its
				// query; any other code, a null result or a missing query gives null.
				if (resultCode == 0) {
					if (null != poiResult && poiResult.getQuery() != null) {
						List<PoiInfo> poiInfoList = new ArrayList<PoiInfo>();
						List<PoiItem> poiItems = poiResult.getPois();
						Object suggestionCities = null;
						Log.d("GaodePOISearch", "poi size:  " + poiItems.size());

						for (PoiItem poiItem : poiItems) {
							PoiInfo poiInfo = new PoiInfo();
							poiInfo.mId = poiItem.getPoiId();
							poiInfo.mName = poiItem.getTitle();
							poiInfo.mAddr = poiItem.getSnippet();
							poiInfo.mTel = poiItem.getTel();
							// The city comes from the searcher's field, which onLocationFound may
							// have filled from the reverse geocode, not from the item.
							poiInfo.mCity = GaodePoiSearcher.this.city;
							poiInfo.mLocationInfo = new LocationInfo();
							poiInfo.mLocationInfo.setLatitude(poiItem.getLatLonPoint().getLatitude());
							poiInfo.mLocationInfo.setLongitude(poiItem.getLatLonPoint().getLongitude());
							// Distance and website are copied as the library returns them;
							// categories, rating and branch name stay unset for these results.
							poiInfo.mDistance = poiItem.getDistance();
							poiInfo.mUrl = poiItem.getWebsite();
							poiInfoList.add(poiInfo);
						}

						callback.onListLoaded(poiInfoList);
					} else {
						callback.onListLoaded(null);
					}
				} else {
					Log.d("GaodePOISearch", "not network!!");
					callback.onListLoaded(null);
				}
			}

			@Override
			public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int errCode) {

			}

		});
		// Returns at once; onPoiSearched runs later when the library answers.
		search.searchPOIAsyn();
	}

	@Override
	public void onLocationFound(LocationInfo locationInfo, ErrorUtil error) {
		Log.d("GaodePOISearch", "onSearchResultByGPS");
		if (null != locationInfo) {
			// Takes the city from the geocoded location, then searches around the stored
			// coordinates, which searchPois may already have converted.
			city = locationInfo.getCity();
			doSearch(keyword, type, latitude, longitude, city, radius);
		} else {
			callback.onListLoaded(null);
		}
	}

	@Override
	public void onLocationError(LocationInfo locationInfo, ErrorUtil error) {
		Log.d("GaodePOISearch", "onSearchResultByPOI");
		if (null != locationInfo) {
			// Searches around the coordinates this location carries while keeping the stored city.
			doSearch(keyword, type, locationInfo.getLatitude() + "", locationInfo.getLongitude() + "", city, radius);
		} else {
			callback.onListLoaded(null);
		}
	}
}
