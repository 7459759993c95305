/*
 * Each call starts one asynchronous AMap POI search and stores its listener in the shared
 * poiListener field. A later call therefore replaces the listener, and a still-running earlier
 * search delivers to the newer one. Each hit becomes a PoiInfo with a LocationInfo.
 */
package cn.gardario.proguard;

import android.content.Context;

import cn.gardario.vui.interfaces.IPoiListener;
import cn.gardario.vui.modes.LocationInfo;
import cn.gardario.vui.modes.PoiInfo;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * POI search through the AMap search SDK: the query, within the bound when one is given; the
 * places found go to the listener, none found is reported as no result (-102000).
 */
public class AmapSearcher extends BaseMapSearch {

    public AmapSearcher(Context context) {
        super(context);
    }

    /**
     * query is final because the callback reads its city after this method has returned.
     */
    public void search(final PoiSearch.Query query, PoiSearch.SearchBound bound, IPoiListener listener) {
        poiListener = listener;
        PoiSearch search = new PoiSearch(context, query);
        if (bound != null) {
            search.setBound(bound);
        }
        search.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            public void onPoiSearched(PoiResult poiResult, int resultCode) {
                List<PoiInfo> poiInfoList = new ArrayList<PoiInfo>();
                // Only result code 0 counts as success.
                if (resultCode == 0 && null != poiResult && poiResult.getQuery() != null) {
                    for (PoiItem poiItem : poiResult.getPois()) {
                        PoiInfo poiInfo = new PoiInfo();
                        poiInfo.setId(poiItem.getPoiId());
                        poiInfo.setName(poiItem.getTitle());
                        poiInfo.setAddress(poiItem.getSnippet());
                        poiInfo.setTel(poiItem.getTel());
                        LocationInfo locationInfo = new LocationInfo();
                        // The city comes from the query, not the hit, so every PoiInfo from one
                        // search carries the same city.
                        locationInfo.setCity(query.getCity());
                        locationInfo.setLatitude(poiItem.getLatLonPoint().getLatitude());
                        locationInfo.setLongitude(poiItem.getLatLonPoint().getLongitude());
                        poiInfo.setLocationInfo(locationInfo);
                        poiInfo.setDistance(poiItem.getDistance());
                        poiInfo.setUrl(poiItem.getWebsite());
                        poiInfoList.add(poiInfo);
                    }
                }
                // The conversion has already run; a null listener only drops the list.
                if (poiListener == null) {
                    return;
                }
                if (poiInfoList.size() > 0) {
                    poiListener.onPoiSearchResult(poiInfoList, ErrorResult.fromCode(0));
                } else {
                    // No hits gives a null list instead of an empty one, so listeners must check
                    // for null.
                    poiListener.onPoiSearchResult(null, ErrorResult.fromCode(-102000));
                }
            }

            // Detail results are not handled.
            public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int errCode) {
            }
        });
        // Returns at once; the result arrives later through onPoiSearched.
        search.searchPOIAsyn();
    }

    public void destroy() {
        release();
    }
}
