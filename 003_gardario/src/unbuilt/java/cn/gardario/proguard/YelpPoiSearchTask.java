/*
 * Fetches a place list from the URL given as the first parameter, using GET with a 30000 ms
 * timeout on a background thread, and parses the JSON reply into PoiInfo objects. The task takes
 * no coordinates or city; each result carries the city from its own record. The list reaches the
 * listener set by setListener on the UI thread, with an error from ErrorCodeMapper, and null
 * stands for any failure.
 */
package cn.gardario.proguard;

import android.os.AsyncTask;

import cn.gardario.common.JsonTool;
import cn.gardario.common.net.DefaultHttpRequest;
import cn.gardario.vui.interfaces.IPoiListener;
import cn.gardario.vui.modes.LocationInfo;
import cn.gardario.vui.modes.PoiInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YelpPoiSearchTask extends AsyncTask<String, Integer, List<PoiInfo>> {

	private IPoiListener listener;

	@Override
	protected List<PoiInfo> doInBackground(String... params) {
		return fetchPois(params);
	}

	protected List<PoiInfo> fetchPois(String... params) {
		if (params != null && params.length > 0) {
			String url = params[0];
			String content;
			try {
				content = DefaultHttpRequest.getHttpResponse(url, "GET", 30000);
				
				// Exceptions thrown while parsing, such as a rating that is not a number, are
				// caught here too and give null.
				return parseResponse(content);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

		}
		return null;
	}

	private List<PoiInfo> parseResponse(String content) {
		try {
			JSONObject object = JsonTool.parseToJSONObject(content);
			String status = object.getString("status");
			// The status must be exactly the string "OK"; any other value gives null.
			if (!"OK".equals(status)) {
				return null;
			}

			JSONArray array = JsonTool.getJsonArray(object, "businesses");
			// An empty businesses array produces an empty list, which deliverResult still reports
			// with -102000.
			List<PoiInfo> poiList = new ArrayList<PoiInfo>();
			for (int i = 0; i < array.length(); i++) {
				PoiInfo poiInfo = new PoiInfo();
				JSONObject business = JsonTool.getJSONObject(array, i);
				poiInfo.mId = JsonTool.getJsonValue(business, "business_id", "");
				poiInfo.mName = JsonTool.getJsonValue(business, "name", "");
				poiInfo.mBranchName = JsonTool.getJsonValue(business, "branch_name", "");
				poiInfo.mDistance = JsonTool.getJsonValue(business, "distance", -1);

				JSONArray categories = JsonTool.getJsonArray(business, "categories");
				if (null != categories) {
					// Category and region entries are copied in order into new arrays; when a key
					// is absent, its field stays unset.
					String[] cs = new String[categories.length()];
					for (int j = 0; j < categories.length(); j++) {
						String c = categories.getString(j);
						cs[j] = c;
					}
					poiInfo.mCategories = cs;

				}
				JSONArray regions = JsonTool.getJsonArray(business, "regions");
				if (null != regions) {
					String[] rs = new String[regions.length()];
					for (int k = 0; k < regions.length(); k++) {
						String r = regions.getString(k);
						rs[k] = r;
					}
					poiInfo.mRegions = rs;
				}
				
				// The rating is read as text, defaults to "0.0" when absent, and is parsed to a
				// float.
				poiInfo.mRating = Float.parseFloat(JsonTool.getJsonValue(business, "avg_rating", "0.0"));
				poiInfo.mAddr = JsonTool.getJsonValue(business, "address", "");
				poiInfo.mTel = JsonTool.getJsonValue(business, "telephone", "");
				poiInfo.mUrl = JsonTool.getJsonValue(business, "business_url", "");
				poiInfo.mCity = JsonTool.getJsonValue(business, "city", "");

				// A location is attached only when both coordinates are present, and it reuses the
				// city read above.
				if (business.has("latitude") && business.has("longitude")) {
					double lan = business.getDouble("latitude");
					double lng = business.getDouble("longitude");
					LocationInfo locationInfo = new LocationInfo();
					locationInfo.setLatitude(lan);
					locationInfo.setLongitude(lng);
					locationInfo.setCity(poiInfo.mCity);
					locationInfo.setType(0);
					poiInfo.mLocationInfo = locationInfo;
				}
				poiList.add(poiInfo);
			}

			return poiList;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	protected void deliverResult(List<PoiInfo> list) {
		super.onPostExecute(list);

		if (listener == null || this.isCancelled()) {
			return;
		}

		// Only a non-empty list is sent with code 0; null and empty lists share -102000.
		if (list != null && list.size() > 0) {
			listener.onPoiSearchResult(list, ErrorCodeMapper.getError(0));
		} else {
			listener.onPoiSearchResult(list, ErrorCodeMapper.getError(-102000));
		}
	}

	public void setListener(IPoiListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(List<PoiInfo> result) {
		deliverResult(result);
	}

	

}
