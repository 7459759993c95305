/*
 * Holds one place as a mutable bean with plain getters and setters; parse2JSONObj turns it into a
 * JSONObject for passing on.
 */
package cn.gardario.vui.modes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place: coordinates, city, address and name; type 0 is a search result.
 */
public class LocationInfo {

	/**
	 * Coordinates default to 0.0, so an object whose coordinates were never set reads as 0, 0.
	 */
	private double latitude;
	private double longitude;
	private String city;
	private String address;
	private String name;
	/**
	 * A new object already has type 0.
	 */
	private int type;
	private String provider;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	/**
	 * Builds a fresh object on each call. Null strings become "", so every key is always present;
	 * provider is never written. E.g. latitude 31.2, longitude 121.5 and city null give
	 * {"latitude":31.2,"longitude":121.5,"city":"",...}. A NaN or infinite coordinate makes put
	 * throw JSONException, and the catch then returns only the keys written before it.
	 */
	public JSONObject parse2JSONObj() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("latitude", latitude);
			obj.put("longitude", longitude);
			obj.put("city", city == null ? "" : city);
			obj.put("address", address == null ? "" : address);
			obj.put("name", name == null ? "" : name);
			obj.put("type", type);
		} catch (JSONException e) {
			// keys and values are plain
		}
		return obj;
	}

}
