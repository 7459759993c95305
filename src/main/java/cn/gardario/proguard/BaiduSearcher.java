/*
 * Runs POI searches through one lazily created Baidu PoiSearch shared by the nearby and in-city
 * overloads. Both overloads report to the same resultListener. That listener converts each hit
 * into a PoiInfo and hands the list to whatever poiListener the last call stored. destroy frees
 * the SDK object and clears it, so a later search builds a new one.
 */
package cn.gardario.proguard;

import android.content.Context;

import cn.gardario.vui.interfaces.IPoiListener;
import cn.gardario.vui.modes.LocationInfo;
import cn.gardario.vui.modes.PoiInfo;

import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * POI search through the Baidu search SDK, around a point or in a city; the places found go to the
 * listener, none found is reported as no result (-102000).
 */
public class BaiduSearcher extends BaseMapSearch {

    private PoiSearch poiSearch = null;

    /**
     * Created once per searcher and reused for every search, so results go to the current
     * poiListener, not necessarily the one passed with that search.
     */
    private OnGetPoiSearchResultListener resultListener = new OnGetPoiSearchResultListener() {
        public void onGetPoiResult(PoiResult result) {
            List<PoiInfo> poiList = new ArrayList<PoiInfo>();
            if (result != null && result.getAllPoi() != null) {
                for (com.baidu.mapapi.search.core.PoiInfo poi : result.getAllPoi()) {
                    PoiInfo poiInfo = new PoiInfo();
                    poiInfo.setId(poi.uid);
                    poiInfo.setName(poi.name);
                    poiInfo.setTel(poi.phoneNum);
                    poiInfo.setAddress(poi.address);
                    // Baidu hits carry no branch name here, so it is set to an empty string
                    // instead of left null.
                    poiInfo.setBranchName("");
                    LocationInfo locationInfo = new LocationInfo();
                    // Without a location, latitude and longitude keep whatever defaults
                    // LocationInfo has.
                    if (poi.location != null) {
                        locationInfo.setLatitude(poi.location.latitude);
                        locationInfo.setLongitude(poi.location.longitude);
                    }
                    locationInfo.setCity(poi.city);
                    locationInfo.setType(4);
                    poiInfo.setLocationInfo(locationInfo);
                    poiList.add(poiInfo);
                }
            }
            if (poiListener == null) {
                return;
            }
            if (poiList.size() > 0) {
                poiListener.onPoiSearchResult(poiList, ErrorResult.fromCode(0));
            } else {
                // Empty results are sent as a null list with -102000, as in AmapSearcher.
                poiListener.onPoiSearchResult(null, ErrorResult.fromCode(-102000));
            }
        }
    };

    public BaiduSearcher(Context context) {
        super(context);
    }

    public void search(PoiNearbySearchOption option, IPoiListener listener) {
        poiListener = listener;
        getPoiSearch().searchNearby(option);
    }

    public void search(PoiCitySearchOption option, IPoiListener listener) {
        poiListener = listener;
        getPoiSearch().searchInCity(option);
    }

    /**
     * Created on first use, with the result listener attached once, so later searches reuse the
     * same instance.
     */
    private PoiSearch getPoiSearch() {
        if (poiSearch == null) {
            poiSearch = PoiSearch.newInstance();
            poiSearch.setOnGetPoiSearchResultListener(resultListener);
        }
        return poiSearch;
    }

    public void destroy() {
        if (poiSearch != null) {
            poiSearch.destroy();
            // Cleared so that a search after destroy creates a fresh instance instead of using a
            // destroyed one.
            poiSearch = null;
        }
        release();
    }
}
