/*
 * Wraps the AMap search SDK for asynchronous reverse geocoding and forward geocoding, plus a
 * blocking HTTP call that converts a coordinate pair through an external service. Each async
 * method creates a new GeocodeSearch bound to the stored Context. It registers an anonymous
 * listener that fills in only the callback it needs, then starts the query, and results arrive
 * later through the LocationCallback passed to the constructor. The reverse path reports through
 * onLocationFound and the forward path through onLocationError, each passing a filled LocationInfo
 * on success or null otherwise. convertGps is static and does not use any instance state.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.util.Log;

import cn.gardario.common.util.LogUtil;
import cn.gardario.vui.interfaces.LocationCallback;
import cn.gardario.vui.modes.LocationInfo;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiSearch;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 高德地图反地址编译、地址编译
 * 
 */
public class GaodeGeocoder {

	PoiSearch.Query query = null;

	private Context context;
	/**
	 * Both async callbacks call this without a null check, so the constructor needs a non-null
	 * callback.
	 */
	private LocationCallback listener = null;
	
	/**
	 * This is the endpoint used by convertGps, which appends the query string directly without URL
	 * encoding.
	 */
	private static String gpsConvertUrl = "http://api.zdoz.net/transgps.aspx";
	
	public GaodeGeocoder(Context context, LocationCallback listener) {
		this.context = context;
		this.listener = listener;
	}
	
	// 经纬度反编译
    public void reverseGeocodeAsync(final String strLat, final String strLon) {
        // The guarded parses below fill info. The LatLonPoint built later parses the same strings
        // with no guard, so a non-numeric string throws NumberFormatException from this method
        // before any search starts.
        LogUtil.i("GaodeGeocoding", "lat:" + strLat + "lng" + strLon);
        final LocationInfo info = new LocationInfo();
        try {
            info.setLatitude(Double.parseDouble(strLat));
        } catch (Exception e) {

        }
        try {
            info.setLongitude(Double.parseDouble(strLon));
        } catch (Exception e) {

        }
        // Type 5 matches what GaodeLocator sets, while the Baidu classes use 4.
        info.setType(5);
        GeocodeSearch search = new GeocodeSearch(context);
        search.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                Log.d("GaodeGeocoding", "onRegeocodeSearched");
                // Only rCode 0 counts as success; any other code is reported as a null result.
                if (rCode == 0) {
                    if (result != null && result.getRegeocodeAddress() != null
                            && result.getRegeocodeAddress().getFormatAddress() != null) {
                        RegeocodeAddress regeocodeAddress = result.getRegeocodeAddress();
                        // When the province name itself contains 市, as in "上海市", the province is
                        // used as the city; otherwise the SDK's city field is used.
                        if (regeocodeAddress.getProvince().contains("市")) {
                            info.setCity(regeocodeAddress.getProvince());
                        } else {
                            info.setCity(regeocodeAddress.getCity());
                        }
                        info.setAddress(regeocodeAddress.getFormatAddress());
                        listener.onLocationFound(info, null);
                    } else {
                        listener.onLocationFound(null, null);
                    }
                } else {
                    Log.d("GaodeGeocoding", "no network");
                    listener.onLocationFound(null, null);
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int rCode) {

            }
        });
        // The query uses a radius of 100 and the AMAP coordinate type, and its answer arrives in
        // onRegeocodeSearched above.
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(Double
                .parseDouble(strLat), Double.parseDouble(strLon)), 100,
                GeocodeSearch.AMAP);
        search.getFromLocationAsyn(query);
    }

    // 地址编译
    public void geocodeAsync(String city, String address) {
        LogUtil.i("GaodeGeocoding", "-GaodeGeocoding-searchLocation-" + city
                + " " + address);
        // Null inputs become empty strings so GeocodeQuery gets non-null text; nothing is
        // URL-encoded here.
        String cityStr = city;
        String addr = address;
        if (cityStr == null) {
            cityStr = "";
        }
        if (addr == null) {
            addr = "";
        }
        GeocodeSearch search = new GeocodeSearch(context);
        search.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {

            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int rCode) {
                LogUtil.i("GaodeGeocoding", "--onGeocodeSearched- " + rCode);
                if (rCode == 0) {
                    if (result != null && result.getGeocodeAddressList() != null
                            && result.getGeocodeAddressList().size() > 0) {
                        // Only the first match is used, and any further candidates are ignored.
                        GeocodeAddress address = result.getGeocodeAddressList()
                                .get(0);
                        LocationInfo info = new LocationInfo();
                        info.setType(5);
                        info.setLatitude(address.getLatLonPoint().getLatitude());
                        info.setLongitude(address.getLatLonPoint()
                                .getLongitude());
                        String strCity = "";
                        // This is the same province-versus-city rule as the reverse path, with the
                        // chosen name also copied into strCity for the log line.
                        if (address.getProvince().contains("市")) {
                            info.setCity(address.getProvince());
                            strCity = address.getProvince();
                        } else {
                            info.setCity(address.getCity());
                            strCity = address.getCity();
                        }
                        LogUtil.i("GaodeGeocoding", "lat: "
                                + address.getLatLonPoint().getLatitude()
                                + " lon: "
                                + address.getLatLonPoint().getLongitude()
                                + " city:" + strCity);
                        info.setAddress(address.getFormatAddress());
                        // A filled info is delivered through onLocationError, and the failure
                        // branches below call the same method with null.
                        listener.onLocationError(info, null);
                    } else {
                        Log.d("GaodeGeocoding", "no network1");
                        listener.onLocationError(null, null);
                    }
                } else {
                    Log.d("GaodeGeocoding", "no network2");
                    listener.onLocationError(null, null);
                }
            }
        });

        // cityStr narrows the search, and an empty one is passed through unchanged.
        GeocodeQuery query = new GeocodeQuery(addr, cityStr);
        search.getFromLocationNameAsyn(query);
    }
    
    /**
     * Makes a blocking GET and returns the converted point. It returns null on a non-200 status or
     * on any exception, and each exception is only printed.
     */
    public static LatLonPoint convertGps(String lat, String lon) {
    	LatLonPoint point = null;
        String url = gpsConvertUrl;
        // lat and lon are joined in raw, so "39.9" and "116.4" give ?lat=39.9&lng=116.4.
        url += "?lat=" + lat + "&lng=" + lon;

        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);

        HttpResponse httpResponse;
        try {
            httpResponse = httpClient.execute(httpGet);

            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                JSONObject jsonObject = new JSONObject(resultString);
                // The response carries Lat and Lng as strings, which are read with getString and
                // then parsed to double. A missing key throws JSONException, which is caught
                // below.
                point = new LatLonPoint(Double.parseDouble(jsonObject.getString("Lat")), Double.parseDouble(jsonObject.getString("Lng")));
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return point;
	}

}
