package cn.gardario.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Dianping business search (v1/business/find_businesses). Answers `limit`
 * businesses (default 2) named after the keyword (or, without one, the region), in the asked city
 * or at the asked point (each one 100 m further, within the radius); sort 2 orders by rating,
 * otherwise by distance.
 */
public class PoiRoute implements StubServer.Route {
	public static final String PATH = "/v1/business/find_businesses";

	public StubServer.Response answer(StubServer.Request request) throws Exception {
		String keyword = request.query.get("keyword");
		if (keyword == null || keyword.isEmpty()) {
			// without a keyword the service finds the businesses of the region
			keyword = request.query.get("region");
		}
		if (keyword == null || keyword.isEmpty()) {
			return StubServer.Response.json("{\"status\":\"ERROR\",\"businesses\":[]}");
		}
		String city = request.query.containsKey("city") ? request.query.get("city") : "";
		boolean nearby = request.query.containsKey("latitude") && request.query.containsKey("longitude");
		double lat = nearby ? Double.parseDouble(request.query.get("latitude")) : 0;
		double lng = nearby ? Double.parseDouble(request.query.get("longitude")) : 0;
		int limit = request.query.containsKey("limit") ? Integer.parseInt(request.query.get("limit")) : 2;
		boolean byRating = "2".equals(request.query.get("sort"));
		JSONArray businesses = new JSONArray();
		for (int i = 1; i <= limit; i++) {
			// by rating: the first has the best rating; by distance: the first is the nearest
			int rank = byRating ? limit - i + 1 : i;
			JSONObject b = new JSONObject();
			b.put("business_id", Math.abs((keyword + city + i).hashCode()));
			b.put("name", keyword);
			b.put("branch_name", (nearby ? "附近" : city) + i + "店");
			b.put("distance", nearby ? 100 * rank : -1);
			b.put("categories", new JSONArray().put(keyword));
			b.put("regions", new JSONArray().put(city));
			b.put("avg_rating", String.valueOf(byRating ? 5.0 - 0.5 * (i - 1) : 3.0 + 0.5 * (i - 1)));
			b.put("address", (nearby ? "" : city) + keyword + "路" + i + "号");
			b.put("telephone", "010-" + (10000000 + i));
			b.put("business_url", "http://127.0.0.1/shop/" + b.get("business_id"));
			b.put("latitude", lat + 0.001 * rank);
			b.put("longitude", lng);
			b.put("city", city);
			businesses.put(b);
		}
		return StubServer.Response.json(new JSONObject().put("status", "OK").put("count", limit)
				.put("businesses", businesses).toString());
	}
}
