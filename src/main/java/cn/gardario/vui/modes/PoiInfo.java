/*
 * Holds one point of interest as a mutable bean with a nested LocationInfo that starts as an empty
 * object, so the city and coordinate shortcuts work before any setter runs. parse2JSONObj flattens
 * everything into one JSONObject and nests the location, built by LocationInfo.parse2JSONObj,
 * under "location".
 */
package cn.gardario.vui.modes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A point of interest found by the POI search.
 */
public class PoiInfo {

	private String id;
	private String name;
	private String branchName;
	/**
	 * Plain int with no unit fixed here; 0 is both the default and a valid value.
	 */
	private int distance;
	private String[] categories;
	private String[] regions;
	private float rating;
	private String address;
	private String tel;
	private String url;
	/**
	 * Non-null by default; only setLocationInfo(null) makes the shortcuts fall back to null and 0.
	 */
	private LocationInfo locationInfo = new LocationInfo();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBranchName() {
		return branchName;
	}

	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public String[] getCategories() {
		return categories;
	}

	/**
	 * Keeps the caller's array, not a copy, so later changes to it show here and in parse2JSONObj.
	 */
	public void setCategories(String[] categories) {
		this.categories = categories;
	}

	public String[] getRegions() {
		return regions;
	}

	public void setRegions(String[] regions) {
		this.regions = regions;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public LocationInfo getLocationInfo() {
		return locationInfo;
	}

	public void setLocationInfo(LocationInfo locationInfo) {
		this.locationInfo = locationInfo;
	}

	/**
	 * Shortcuts into the nested location: null or 0 when the location was set to null, otherwise
	 * its own values.
	 */
	public String getCity() {
		return locationInfo == null ? null : locationInfo.getCity();
	}

	public double getLatitude() {
		return locationInfo == null ? 0 : locationInfo.getLatitude();
	}

	public double getLongitude() {
		return locationInfo == null ? 0 : locationInfo.getLongitude();
	}

	/**
	 * Every string key is present, null written as ""; the arrays become JSONArrays, empty when
	 * null; rating is widened to double, so 4.5f is written as 4.5 but 4.1f as 4.099999904632568.
	 * A NaN rating makes put throw JSONException, and the catch keeps only id through regions.
	 */
	public JSONObject parse2JSONObj() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", id == null ? "" : id);
			obj.put("name", name == null ? "" : name);
			obj.put("branchName", branchName == null ? "" : branchName);
			obj.put("distance", distance);
			obj.put("categories", toArray(categories));
			obj.put("regions", toArray(regions));
			obj.put("rating", (double) rating);
			obj.put("address", address == null ? "" : address);
			obj.put("tel", tel == null ? "" : tel);
			obj.put("url", url == null ? "" : url);
			// A null location becomes an empty object rather than a missing key.
			obj.put("location", locationInfo == null ? new JSONObject() : locationInfo.parse2JSONObj());
		} catch (JSONException e) {
			// keys and values are plain
		}
		return obj;
	}

	/**
	 * Copies the values in order; a null array gives an empty JSONArray, never null.
	 */
	private static JSONArray toArray(String[] values) {
		JSONArray array = new JSONArray();
		if (values != null) {
			for (String value : values) {
				array.put(value);
			}
		}
		return array;
	}

}
