/*
 * Converts coordinates into a city and address, and an address into coordinates, by a synchronous
 * GET to the Baidu geocoder web service with JSON output and the key from
 * PrivatePreference.DeEncrypt(MapConfig.BAIDU_MAP_KEY). Each public method builds its query URL
 * and fetches the body through DefaultHttpRequest.getHttpResponse. It then walks the status,
 * result and nested objects, and fills a field only when its key is present. Exceptions from the
 * request and from parsing are caught and dropped, so a caller may get back a LocationInfo or city
 * string with only some fields filled.
 */
package cn.gardario.proguard;

import cn.gardario.common.JsonTool;
import cn.gardario.common.net.DefaultHttpRequest;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.preference.MapConfig;
import cn.gardario.vui.modes.LocationInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class BaiduGeocoder {
	// 经纬度反编译
	public static LocationInfo reverseGeocode(String strLat, String strLon) {
		// Each coordinate string is parsed in its own try, so a bad latitude still lets a good
		// longitude through. A field whose parse fails stays unset, and the lookup below still
		// runs with the raw text.
		LogUtil.i("BaiduGeocoding", "lat:" + strLat + "lng" + strLon);
		LocationInfo info = new LocationInfo();
		try {
			info.setLatitude(Double.parseDouble(strLat));
		} catch (Exception e) {
		}
		try {
			info.setLongitude(Double.parseDouble(strLon));
		} catch (Exception e) {
		}

		// The pair is sent as "lat,lng", and URL encoding turns the comma into %2C, so
		// "39.9,116.4" becomes "39.9%2C116.4".
		String result = strLat + "," + strLon;
		try {
			result = URLEncoder.encode(result, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String strAddress = "";
		String url = "http://api.map.baidu.com/geocoder?location=" + result
				+ "&output=json&key="
				+ PrivatePreference.DeEncrypt(MapConfig.BAIDU_MAP_KEY);

		String strResult = null;
		try {
			strResult = DefaultHttpRequest.getHttpResponse(url, "GET",
					300000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any exception thrown while parsing or reading the response goes to the empty catch at
		// the end, so info keeps only what was already set.
		try {

			JSONObject jsonObject = JsonTool.parseToJSONObject(strResult);
			String strStatus = "";
			if (jsonObject.has("status")) {
				strStatus = jsonObject.getString("status");
			}
			JSONObject result2 = null;
			// Only a status of OK, in any letter case, is read further; any other status leaves
			// city and address unset.
			if (strStatus != null && strStatus.equalsIgnoreCase("OK")) {
				if (jsonObject.has("result")) {
					result2 = jsonObject.getJSONObject("result");
					if (result2 != null) {
						if (result2.has("addressComponent")) {
							JSONObject addressComponent = null;
							addressComponent = result2
									.getJSONObject("addressComponent");
							if (addressComponent != null) {
								String strCity = "";
								if (addressComponent.has("city")) {
									strCity = addressComponent.getString("city");
									if (strCity == null)
										strCity = "";
									// A trailing 市 is cut only when it is not the first character:
									// "北京市" has it at index 2 and becomes "北京", while a lone "市"
									// (index 0) is kept as it is.
									if (strCity != null
											&& strCity.lastIndexOf("市") > 0) {
										strCity = strCity.substring(0,
												strCity.lastIndexOf("市"));
									}
									info.setCity(strCity);
								}
							}
							addressComponent = null;
						}
						if (result2.has("formatted_address")) {
							strAddress = result2.getString("formatted_address");
							info.setAddress(strAddress);
						}
					}
					result2 = null;
				}
				jsonObject = null;
			}
			jsonObject = null;
			result2 = null;
			strResult = null;
			url = null;
			result = null;
			strAddress = null;
			strLat = null;
			strLon = null;
			strStatus = null;
		} catch (Exception e) {
		}

		return info;
	}

	/**
	 * Runs the same lookup as reverseGeocode but returns only the city name, or an empty string
	 * when the request, status check or parsing yields none; no coordinates are parsed.
	 */
	public static String reverseGeocodeCity(String strLat, String strLon) {
		String result = strLat + "," + strLon;
		try {
			result = URLEncoder.encode(result, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String city = "";
		String url = "http://api.map.baidu.com/geocoder?location=" + result
				+ "&output=json&key="
				+ PrivatePreference.DeEncrypt(MapConfig.BAIDU_MAP_KEY);

		String strResult = null;
		try {
			strResult = DefaultHttpRequest.getHttpResponse(url, "GET",
					300000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			JSONObject jsonObject = JsonTool.parseToJSONObject(strResult);
			String strStatus = "";
			if (jsonObject.has("status")) {
				strStatus = jsonObject.getString("status");
			}
			JSONObject result2 = null;
			if (strStatus != null && strStatus.equalsIgnoreCase("OK")) {
				if (jsonObject.has("result")) {
					result2 = jsonObject.getJSONObject("result");
					if (result2 != null) {
						if (result2.has("addressComponent")) {
							JSONObject addressComponent = null;
							addressComponent = result2
									.getJSONObject("addressComponent");
							if (addressComponent != null) {
								String strCity = "";
								if (addressComponent.has("city")) {
									strCity = addressComponent.getString("city");
									if (strCity == null)
										strCity = "";
									city = strCity;
								}
							}
							addressComponent = null;
						}
					}
					result2 = null;
				}
				jsonObject = null;
			}
			jsonObject = null;
			result2 = null;
			strResult = null;
			url = null;
			result = null;
			strLat = null;
			strLon = null;
			strStatus = null;
		} catch (Exception e) {
		}

		// Here the trim runs after the try block, so it applies to whatever city was captured,
		// with the same index-above-0 rule as reverseGeocode.
		if (city != null && city.lastIndexOf("市") > 0) {
			city = city.substring(0, city.lastIndexOf("市"));
		}
		return city;
	}

	// 地址编译
	public static LocationInfo geocodeAddress(String city, String address) {
		// A null city or address becomes an empty string before encoding. The raw arguments are
		// still used later for the fallback address and for setCity.
		String cityStr = city;
		String addr = address;
		if (cityStr == null)
			cityStr = "";
		if (addr == null)
			addr = "";
		// 将城市名和地址转义成UTF-8格式
		try {
			cityStr = URLEncoder.encode(cityStr, "utf-8");
			addr = URLEncoder.encode(addr, "utf-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// 初始化位置信息
		LocationInfo info = new LocationInfo();
		// Type 4 is the same value BaiduLocator sets on its fixes.
		info.setType(4);

		String url = "";
		// An empty city leaves out the &city= parameter; a non-empty one is added in its
		// URL-encoded form.
		if (cityStr == null || cityStr.equals("")) {
			url = "http://api.map.baidu.com/geocoder?address=" + addr
					+ "&output=json&key="
					+ PrivatePreference.DeEncrypt(MapConfig.BAIDU_MAP_KEY);
		} else {
			url = "http://api.map.baidu.com/geocoder?address=" + addr
					+ "&output=json&key="
					+ PrivatePreference.DeEncrypt(MapConfig.BAIDU_MAP_KEY) + "&city="
					+ cityStr;
		}
		String strResult = null;
		try {
			strResult = DefaultHttpRequest.getHttpResponse(url, "GET",
					300000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			JSONObject jsonObject = JsonTool.parseToJSONObject(strResult);
			String strStatus = "";
			if (jsonObject.has("status")) {
				strStatus = jsonObject.getString("status");
			}
			JSONObject result = null;
			if (strStatus != null && strStatus.equalsIgnoreCase("OK")) {
				if (jsonObject.has("result")) {
					result = jsonObject.getJSONObject("result");
					if (result != null) {
						if (result.has("location")) {
							JSONObject location = null;
							location = result.getJSONObject("location");
							if (location != null) {
								double longitude = 0;
								double latitude = 0;

								// Each coordinate is set only if its key is present, so a result
								// that lacks lat leaves the latitude unset.
								if (location.has("lng")) {
									longitude = location.getDouble("lng");
									info.setLongitude(longitude);
								}
								if (location.has("lat")) {
									latitude = location.getDouble("lat");
									info.setLatitude(latitude);
								}
							}
							location = null;
						}
						if (result.has("formatted_address")) {
							String address2 = "";
							address2 = result.getString("formatted_address");
							info.setAddress(address2);
						} else {
							// 如果没有获取到地址，将输入地址作为值返回
							String address2 = city + address;
							info.setAddress(address2);
						}
					}
					result = null;
				}
				jsonObject = null;
			}
			jsonObject = null;
			result = null;
			strResult = null;
			url = null;
			cityStr = null;
			addr = null;
			strStatus = null;
		} catch (Exception e) {
		}
		// 设置城市
		info.setCity(city);

		return info;
	}
}
