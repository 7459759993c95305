/*
 * Routes point-of-interest searches to one of several map providers and reports results through
 * IPoiListener. The PoiSearchService returned by getService first defers to any key or GPS handler
 * installed through startPoiSearch. Otherwise it picks a provider from VendorPreference.poiVendor,
 * using Dianping when the value is empty or DEFAULT. Provider searchers are created lazily on
 * first use and kept in fields. release and cancelSearch cancel only the Dianping task, while
 * release2 also destroys the Amap and Baidu searchers and drops the service and handlers.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.text.TextUtils;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PreferenceConfig;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.preference.VendorPreference;
import cn.gardario.vui.custom.IPoiSearchByGPSListener;
import cn.gardario.vui.custom.IPoiSearchByKeyListener;
import cn.gardario.vui.interfaces.ActionCallback;
import cn.gardario.vui.interfaces.IPoiListener;
import cn.gardario.vui.interfaces.PoiController;
import cn.gardario.vui.interfaces.PoiSearchService;
import cn.gardario.vui.interfaces.ServiceBase;
import cn.gardario.vui.util.MathUtil;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.poisearch.PoiSearch;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PoiDataModel implements PoiController {

	private Context context;

	/**
	 * Set by setCallback and notified by initialize.
	 */
	private ActionCallback callback = null;

	private AmapSearcher amapSearcher;
	private BaiduSearcher baiduSearcher;
	/**
	 * The most recent Dianping request. It is replaced on each Dianping search and cleared by
	 * cancelDianping.
	 */
	private DianpingSearchTask dianpingTask = null;
	private MapbarSearcher mapbarSearcher;
	
	/**
	 * External handlers installed by startPoiSearch. When non-null, each one takes over its kind
	 * of search completely instead of the built-in providers.
	 */
	private IPoiSearchByGPSListener gpsListener = null;
	private IPoiSearchByKeyListener keyListener = null;

	private PoiSearchService searchListener = new PoiSearchService() {

		@Override
		public void searchPoi(String city, String poi, String category, String sort, int limit, int radius,
				final IPoiListener l) {
			LogUtil.d("PoiDataModel",
					String.format(
							"searchPOIByKeyword:city %s,poi %s,category %s,sort %s,limit %s,radius %s,l %s",
							city, poi, category, sort, limit, radius, l));
			// Keyword search passes zero coordinates, which makes Baidu, Amap and Dianping search
			// by city instead of by location.
			if(keyListener == null){
				if(!TextUtils.isEmpty(VendorPreference.poiVendor) && !VendorPreference.poiVendor.equals("DEFAULT")){
					if (VendorPreference.poiVendor.equals("BAIDU")) {
						searchBaidu(0, 0, city, poi, category, radius, l);
					} else if (VendorPreference.poiVendor.equals("DIANPING")) {
						searchDianping(0, 0, city, poi, category, sort, limit, radius, l);
					} else if (VendorPreference.poiVendor.equals("GAODE")
							|| VendorPreference.poiVendor.equals("AMAP")) {
						searchAmap(0, 0, city, poi, category, radius, l);
					}else if (VendorPreference.poiVendor.equals("MAPBAR")) {
						searchMapbar(0, 0, city, poi, category, radius, l);
					} else {
						// An unrecognised vendor value only logs an error, and the listener is
						// never called.
						LogUtil.e(
								"PoiDataModel",
								"searchPoiByKey:poi_vendor error,only support 'BAIDU | DIANPING | GAODE | AMAP | DEFAULT',and DIANPING as default!");
					}
				}else{
					searchDianping(0, 0, city, poi, category, sort, limit, radius, l);
				}
			}else{
				keyListener.searchPoiByKey(city, poi, category, sort, limit, radius, l);
			}
		}

		@Override
		public void searchPoiNearby(double lat, double lng, String city,
				String category, String poi, String sort, int limit, int radius,
				IPoiListener l) {
			LogUtil.d("PoiDataModel",
					String.format(
							"searchPOIByGps:lat %s,lng %s,city %s,poi %s,category %s,sort %s,limit %s,radius %s,l %s",
							lat, lng, city, poi, category, sort, limit, radius, l));
			if(gpsListener == null){
			if (!TextUtils.isEmpty(VendorPreference.poiVendor) && !VendorPreference.poiVendor.equals("DEFAULT")) {
				if (VendorPreference.poiVendor.equals("BAIDU")) {
					searchBaidu(lat, lng, city, poi, category, radius, l);
				} else if (VendorPreference.poiVendor.equals("DIANPING")) {
					// Unlike the default branch, this branch passes an empty city. If either
					// coordinate is zero, the Dianping query then carries an empty city.
					searchDianping(lat, lng, "", "", category, sort, limit, radius, l);
				} else if (VendorPreference.poiVendor.equals("GAODE")
						|| VendorPreference.poiVendor.equals("AMAP")) {
					searchAmap(lat, lng, city, poi, category, radius, l);
				}else if (VendorPreference.poiVendor.equals("MAPBAR")) {
					// Mapbar gets zero coordinates here too; its searcher receives only the city
					// and poi.
					searchMapbar(0, 0, city, poi, category, radius, l);
				} else {
					LogUtil.e(
							"PoiDataModel",
							"searchPoiByKey:poi_vendor error,only support 'BAIDU | DIANPING | GAODE | AMAP | MAPBAR |DEFAULT',and DIANPING as default!");
				}
			} else {
				searchDianping(lat, lng, city, "", category, sort, limit,
						radius, l);
			}
			}else{
				gpsListener.searchPoiByGps(lat, lng, category, sort, limit, radius, l);
			}
		}

		@Override
		public void cancelSearch() {
			// Only the Dianping request is cancelled; the Amap, Baidu and Mapbar searchers are not
			// touched.
			cancelDianping();
		}
	};

	public PoiDataModel(final Context context) {
		this.context = context;
	}

	public void initialize() {
		LogUtil.d("PoiDataModel", "poi init startTime: "
				+ MathUtil.getNowTime());
		PreferenceConfig.init();

		// When a callback is set, onSuccess and then onFailure are both invoked in sequence.
		if (callback != null) {
			callback.onSuccess();
		}

		if (callback != null) {
			callback.onFailure();
		}
		LogUtil.d("PoiDataModel", "poi init endTime: "
				+ MathUtil.getNowTime());
	}

	public void setCallback(final ActionCallback c) {
		callback = c;
	}

	public void stop() {
	}

	public void release() {
		cancelDianping();
	}

	public ServiceBase getService() {
		return searchListener;
	}

	private void searchDianping(double lat, double lng, String city,
			String region, String keyword, String sort, int limit, int radius,
			IPoiListener listener) {
		// map the sort option to Dianping's sort codes
		int dazhongSort = 1;
		// Null or unknown sort values keep code 1, the same as SORT_DEFAULT. For example,
		// SORT_DISTANCE maps to 7.
		if ("SORT_DEFAULT".equals(sort)) {
			dazhongSort = 1;
		} else if ("SORT_RATING".equals(sort)) {
			dazhongSort = 2;
		} else if ("SORT_DISTANCE".equals(sort)) {
			dazhongSort = 7;
		}
		// The app key and secret are held encrypted in VendorPreference and decrypted for every
		// request.
		SignedUrlBuilder urlBuilder = new SignedUrlBuilder(
				PreferenceConfig.dianpingUrl,
				PrivatePreference
						.decrypt(VendorPreference.dianpingAppKey),
				PrivatePreference
						.decrypt(VendorPreference.dianpingAppSecret));
		Map<String, String> params = new HashMap<String, String>();

		// Coordinates are used only when both are non-zero. Otherwise the query falls back to the
		// city and an optional region.
		if (lat != 0.0 && lng != 0.0) {
			params.put("latitude", String.valueOf(lat));
			params.put("longitude", String.valueOf(lng));
		} else {
			// A trailing 市 is cut from the city name, for example 北京市 becomes 北京.
			if (!TextUtils.isEmpty(city)
					&& city.endsWith("市")) {
				city = city.substring(0,
						city.lastIndexOf("市"));
			}
			params.put("city", city);
			if (!TextUtils.isEmpty(region)) {
				params.put("region", region);
			}
		}
		// A limit or radius of zero or less is left out of the request parameters.
		if (limit > 0) {
			params.put("limit", String.valueOf(limit));
		}
		if (radius > 0) {
			params.put("radius", String.valueOf(radius));
		}
		params.put("keyword", keyword);
		params.put("sort", String.valueOf(dazhongSort));

		String url = urlBuilder.buildSignedUrl(params);
		dianpingTask = new DianpingSearchTask();
		try {
			// The caller waits here for up to PreferenceConfig.requestTimeout milliseconds for the
			// task to finish.
			dianpingTask.execute(url).get(PreferenceConfig.requestTimeout,
					TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			// On timeout, the listener gets error code -102003 and the task is cancelled. The
			// method then returns before attaching the listener. Interrupts and execution errors
			// are only logged, and the listener is still attached.
			if (null != listener) {
				listener.onPoiSearchResult(null,ErrorResult.fromCode(-102003));
			}
			cancelDianping();
			return;
		}
		// The listener is attached after the wait, so it is set even if the task already finished.
		dianpingTask.setListener(listener);
	}

	private void searchAmap(double lat, double lng, String city, String poi,
			String category, int radius, IPoiListener listener) {
		LogUtil.d("PoiDataModel",
				String.format(
						"searchAMapPOIAsyn:lat %s,lng %s,city %s,poi %s,category %s,radius %s,l %s",
						lat, lng, city, poi, category, radius, listener));

		if (amapSearcher == null) {
			amapSearcher = new AmapSearcher(context);
		}
		// A null poi is replaced by an empty string before the query is built.
		if (poi == null) {
			poi = "";
		}

		PoiSearch.SearchBound bound = null;
		PoiSearch.Query query = null;

		// An empty city is only logged; the query is still built and sent.
		if (TextUtils.isEmpty(city)) {
			LogUtil.e("PoiDataModel", "param city can't be empty!");
		}
		query = new PoiSearch.Query(poi, category, city);

		// With both coordinates non-zero, the search is limited to radius around them. Otherwise
		// bound stays null and the search is not bounded by location.
		if (0.0 != lat && 0.0 != lng) {
			bound = new PoiSearch.SearchBound(new LatLonPoint(lat, lng), radius);
		}

		amapSearcher.search(query, bound, listener);
	}

	private void searchBaidu(double lat, double lng, String city, String poi,
			String category, int radius, IPoiListener listener) {
		LogUtil.d("PoiDataModel",
				String.format(
						"searchBaiduPOIAsyn:lat %s,lng %s,city %s,poi %s,category %s,radius %s,l %s",
						lat, lng, city, poi, category, radius, listener));
		if (baiduSearcher == null) {
			baiduSearcher = new BaiduSearcher(context);
		}

		// An empty poi falls back to the category as the keyword.
		if (TextUtils.isEmpty(poi)) {
			poi = category;
		}

		// Nearby search needs both coordinates non-zero; otherwise a non-empty city is used. With
		// neither, only an error is logged and the listener is not called.
		if (0.0 != lat && 0.0 != lng) {
			PoiNearbySearchOption nearbyOption = new PoiNearbySearchOption();
			nearbyOption.location(new LatLng(lat, lng));
			nearbyOption.keyword(poi);
			nearbyOption.radius(radius);
			baiduSearcher.search(nearbyOption, listener);
		} else if (!TextUtils.isEmpty(city)) {
			PoiCitySearchOption cityOption = new PoiCitySearchOption();
			cityOption.city(city);
			cityOption.keyword(poi);
			baiduSearcher.search(cityOption, listener);
		} else {
			LogUtil.e("PoiDataModel", "searchPoiFromBaidu:lat,lng & city empty!");
		}

	}

	private void searchMapbar(double lat, double lng, String city, String poi,
			String category, int radius, IPoiListener listener) {
		LogUtil.d("PoiDataModel",
				String.format(
						"searchBaiduPOIAsyn:lat %s,lng %s,city %s,poi %s,category %s,radius %s,l %s",
						lat, lng, city, poi, category, radius, listener));
		if (mapbarSearcher == null) {
			mapbarSearcher = new MapbarSearcher(context);
		}
		// Coordinates, category and radius are not passed to Mapbar.
		mapbarSearcher.search(city,poi, listener);
	}

	private void cancelDianping() {
		if (dianpingTask != null) {
			// The listener is cleared before cancel(true), so the cancelled task no longer holds
			// it.
			dianpingTask.setListener((IPoiListener) null);
			dianpingTask.cancel(true);
			dianpingTask = null;
		}
	}

	
	/**
	 * Installs the external GPS and keyword handlers. Passing null for either restores provider
	 * routing for that kind of search. The context argument is not stored.
	 */
	public void startPoiSearch(final Context context,final IPoiSearchByGPSListener gpsLListener,final IPoiSearchByKeyListener keyLlistener){
		this.gpsListener = gpsLListener;
		this.keyListener = keyLlistener;
	}

	/**
	 * Unlike release, this also clears the context, service and handlers, and destroys the Amap
	 * and Baidu searchers; the Mapbar searcher is not destroyed. Afterwards getService returns
	 * null.
	 */
	public void release2() {
		LogUtil.d("PoiDataModel","release");
		context = null;
		searchListener = null;
		gpsListener = null;
		keyListener = null;
		cancelDianping();

		if (dianpingTask != null) {
			dianpingTask.cancel(true);
			dianpingTask = null;
		}
		if (amapSearcher != null) {
			amapSearcher.destroy();
			amapSearcher = null;
		}
		if (baiduSearcher != null) {
			baiduSearcher.destroy();
			baiduSearcher = null;
		}
	}

}
