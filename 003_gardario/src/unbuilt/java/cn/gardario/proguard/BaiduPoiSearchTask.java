/*
 * Runs a place search on a background thread: the first parameter is a URL fetched with GET and a
 * 30000 ms timeout, and the JSON reply becomes a list of PoiInfo. Optional latitude, longitude and
 * city parameters set the city stamped on each result. When no city is given, BaiduGeocoder
 * resolves one from the coordinates before the request. On the UI thread the list reaches the
 * listener set by setListener, together with an error from ErrorCodeMapper.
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

public class BaiduPoiSearchTask extends AsyncTask<String, Integer, List<PoiInfo>> {

	private IPoiListener listener;
	private String city;
	private String lat;
	private String lng;

	@Override
	protected List<PoiInfo> doInBackground(String... params) {
		return fetchPois(params);
	}

	protected List<PoiInfo> fetchPois(String... params) {
		if (params != null && params.length > 0) {
			String url = params[0];
			// Coordinates and city are read only when at least four parameters are given; with
			// fewer, these fields keep whatever values they already held.
			if(params.length > 3){
				lat = params[1];
				lng = params[2];
				city = params[3];
			}
			if(city == null || city.equals("")){
				city = BaiduGeocoder.reverseGeocodeCity(lat, lng);
			}

			String content;
			try {
				content = DefaultHttpRequest.getHttpResponse(url, "GET", 30000);
				
				// Any exception during the request or the parsing ends here and yields null, not
				// only a JSONException; a rating that is not a number is one example.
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
			JSONObject obj = JsonTool.parseToJSONObject(content);
			if(obj == null){
				return null;
			}
			// Only status 0 is accepted; any other status, an unparsable body or an empty results
			// array gives null rather than an empty list.
			int status = obj.getInt("status");
			if(status != 0){
				return null;
			}
			JSONArray results = JsonTool.getJsonArray(obj, "results");
			if(results == null || results.length()<= 0){
				return null;
			}
			List<PoiInfo> poiList = new ArrayList<PoiInfo>();
			for (int i = 0; i < results.length(); i++) {
				PoiInfo poiInfo = new PoiInfo();
				JSONObject business = JsonTool.getJSONObject(results, i);
				poiInfo.mId = JsonTool.getJsonValue(business, "uid", "");
				poiInfo.mName = JsonTool.getJsonValue(business, "name", "");
				poiInfo.mTel = JsonTool.getJsonValue(business, "telephone", "");
				poiInfo.mAddr = JsonTool.getJsonValue(business, "address", "");
				// Every result gets the task's city, not a city read from the reply.
				poiInfo.mCity = city;
				poiInfo.mBranchName = "";
				JSONObject loc = JsonTool.getJSONObject(business, "location");
				if (loc.has("lat") && loc.has("lng")) {
					double lan = loc.getDouble("lat");
					double lng = loc.getDouble("lng");
					LocationInfo locationInfo = new LocationInfo();
					locationInfo.setLatitude(lan);
					locationInfo.setLongitude(lng);
					locationInfo.setCity(city);
					locationInfo.setType(4);
					poiInfo.mLocationInfo = locationInfo;
				}
				JSONObject detailInfo = JsonTool.getJSONObject(business, "detail_info");
				if(detailInfo != null){
					poiInfo.mDistance = JsonTool.getJsonValue(detailInfo, "distance", -1);
					String tag = JsonTool.getJsonValue(detailInfo, "tag", "");
					// A tag such as "a,b" becomes the categories ["a", "b"]; an empty or missing
					// tag leaves mCategories unset.
					if(tag != null && !"".equals(tag)){
						String[] subTags = tag.split(",");
						poiInfo.mCategories = new String[subTags.length];
						for(int j=0;j<subTags.length;j++){
							poiInfo.mCategories[j] = subTags[j];
						}
					}
					
					
					// The rating arrives as text, defaults to "0.0" when absent, and is parsed to
					// a float.
					poiInfo.mRating = Float.parseFloat(JsonTool.getJsonValue(detailInfo, "overall_rating", "0.0"));
					poiInfo.mUrl = JsonTool.getJsonValue(detailInfo, "detail_url", "");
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

		// Nothing is delivered once the task is cancelled or while no listener is set.
		if (listener == null || this.isCancelled()) {
			return;
		}
		
		// Error code 0 goes with a non-empty list; null and empty lists both get -102000.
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
