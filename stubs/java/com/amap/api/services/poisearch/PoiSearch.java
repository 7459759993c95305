// Stand-in for the AMap (Gaode) Android SDK class of this name (not served); only the members the SDK calls.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

/**
 * Searches places from the query: a page of places named after the query string (or the category
 * when it is empty), in the query's city, or, with a bound, one every 100 m from its centre within
 * its range. The answer comes later on the main thread with result code 0, as the SDK gives it.
 */
public class PoiSearch {
	private static final int PAGE_SIZE = 20;

	private final Query query;
	private SearchBound bound;
	private OnPoiSearchListener listener;

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int resultCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int resultCode);
	}

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void searchPOIAsyn() {
		final OnPoiSearchListener l = listener;
		final PoiResult result = new PoiResult(query, search());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (l != null) {
					l.onPoiSearched(result, 0);
				}
			}
		});
	}

	/**
	 * Places are made up here from the keyword, city and bound, not fetched from the AMap service,
	 * so the same input always gives the same ids, names and points. The search also runs on the
	 * calling thread and only the callback is posted, whereas the AMap class searches on a worker
	 * thread.
	 */
	private ArrayList<PoiItem> search() {
		ArrayList<PoiItem> pois = new ArrayList<PoiItem>();
		String keyword = query.getQueryString();
		if (keyword == null || keyword.isEmpty()) {
			keyword = query.getCategory();
		}
		if (keyword == null || keyword.isEmpty()) {
			return pois;
		}
		String city = query.getCity() == null ? "" : query.getCity();
		int count = bound == null ? PAGE_SIZE : Math.min(PAGE_SIZE, bound.getRange() / 100);
		double lat = bound == null ? 0 : bound.getCenter().getLatitude();
		double lng = bound == null ? 0 : bound.getCenter().getLongitude();
		for (int i = 1; i <= count; i++) {
			String id = "B" + Math.abs((keyword + city + lat + lng + i).hashCode());
			// 0.0009 degrees of latitude is about 100 m
			PoiItem item = new PoiItem(id, new LatLonPoint(lat + 0.0009 * i, lng),
					keyword + "(" + (bound == null ? city : "附近") + i + "店)", city + keyword + "路" + i + "号");
			item.setTel("010-" + (10000000 + i));
			item.setWebsite("http://127.0.0.1/poi/" + id);
			if (bound != null) {
				item.setDistance(100 * i);
			}
			pois.add(item);
		}
		return pois;
	}

	public static class Query {
		private final String query;
		private final String category;
		private final String city;

		public Query(String query, String category, String city) {
			this.query = query;
			this.category = category;
			this.city = city;
		}

		public String getQueryString() {
			return query;
		}

		public String getCategory() {
			return category;
		}

		public String getCity() {
			return city;
		}
	}

	public static class SearchBound {
		private final LatLonPoint center;
		private final int range;

		public SearchBound(LatLonPoint center, int range) {
			this.center = center;
			this.range = range;
		}

		public LatLonPoint getCenter() {
			return center;
		}

		public int getRange() {
			return range;
		}
	}
}
