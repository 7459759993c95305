/*
 * Runs a POI search off the main thread. doInBackground fetches the URL given as the first
 * parameter with an HTTP GET and parses the JSON into PoiInfo objects. onPostExecute then passes
 * the list to the IPoiListener on the main thread. A network or parse failure gives null, which is
 * reported with the same error code as an empty list.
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

/**
 * 搜索任务
 */
public class DianpingSearchTask extends AsyncTask<String, Void, List<PoiInfo>> {

	private IPoiListener listener;

	/**
	 * Sends a request to search POIs.
	 * 
	 * @param params
	 *            the first element is the URL of the POI search request.
	 * @return List of POIs.
	 */
	protected List<PoiInfo> requestPois(String... params) {
		List<PoiInfo> list = null;

		// Returns null when no URL is given or when any exception is thrown. This includes a
		// NumberFormatException from parsing the rating, which escapes parsePoiResponse.
		if (params != null && params.length > 0) {
			String url = params[0];
			try {
				String response = DefaultHttpRequest.getHttpResponse(url,
						"GET", 30000);
				list = parsePoiResponse(response);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * Parses response of a POI search and extracts results.
	 * 
	 * @param response
	 *            a response from Dianping for the result
	 * @return List of POIs.
	 */
	private List<PoiInfo> parsePoiResponse(String response) {
		JSONObject result;
		try {
			result = JsonTool.parseToJSONObject(response);
			
			String status = result.getString("status");
			// Any status other than "OK" yields null rather than an empty list.
			if (!"OK".equals(status)) { // fail
				return null;
			}

			JSONArray pieces = JsonTool.getJsonArray(result, "businesses");
			List<PoiInfo> list = new ArrayList<PoiInfo>();
			for (int i = 0; i < pieces.length(); i++) {
				PoiInfo info = new PoiInfo();

				JSONObject piece = JsonTool.getJSONObject(pieces, i);
				info.setId(JsonTool.getJsonValue(piece, "business_id"));
				info.setName(JsonTool.getJsonValue(piece, "name"));
				info.setBranchName(JsonTool.getJsonValue(piece, "branch_name"));
				// Distance defaults to -1 when absent.
				info.setDistance(JsonTool.getJsonValue(piece, "distance", -1));

				JSONArray jsonArray = JsonTool.getJsonArray(piece, "categories");
                if(jsonArray!=null){
                    String[] categories = new String[jsonArray.length()];
                    for (int j = 0; j < jsonArray.length(); j++) {
                        categories[j] = jsonArray.getString(j);
                    }
                    info.setCategories(categories);
                }

				jsonArray = JsonTool.getJsonArray(piece, "regions");
                if(jsonArray!=null){
                    String[] regions = new String[jsonArray.length()];
                    for (int j = 0; j < jsonArray.length(); j++) {
                        regions[j] = jsonArray.getString(j);
                    }
                    info.setRegions(regions);
                }
				

				// The rating defaults to "0.0", and Float.parseFloat throws on a non-numeric
				// value; requestPois catches that.
				info.setRating(Float.parseFloat(JsonTool.getJsonValue(piece, "avg_rating", "0.0")));
				info.setAddress(JsonTool.getJsonValue(piece, "address"));
				info.setTel(JsonTool.getJsonValue(piece, "telephone"));
				info.setUrl(JsonTool.getJsonValue(piece, "business_url"));
				
				// A location is attached only when both coordinates are present.
				if (piece.has("latitude") && piece.has("longitude")) {
					double latitude = piece.getDouble("latitude");
					double longitude = piece.getDouble("longitude");
					LocationInfo location = new LocationInfo();
					location.setLatitude(latitude);
					location.setLongitude(longitude);
					location.setCity(JsonTool.getJsonValue(piece, "city"));
					location.setType(0);
					info.setLocationInfo(location);
				}

				list.add(info);
			}

			return list;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Invokes listener with result.
	 * 
	 * @param list
	 *            List of POIs.
	 */
	protected void deliverResult(List<PoiInfo> list) {
		super.onPostExecute(list);

		// A listener set after the task finishes, or a cancelled task, gets nothing.
		if (listener == null || isCancelled()) {
			return;
		}

		// A null or empty list reports code -102000, and a non-empty list reports code 0.
		if (list == null || list.size() <= 0) {
			listener.onPoiSearchResult(list, ErrorResult.fromCode(-102000));
		} else {
			listener.onPoiSearchResult(list, ErrorResult.fromCode(0));
		}
	}

	public void setListener(IPoiListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(List<PoiInfo> result) {
		deliverResult(result);
	}

	@Override
	protected List<PoiInfo> doInBackground(String... params) {
		return requestPois(params);
	}

}
