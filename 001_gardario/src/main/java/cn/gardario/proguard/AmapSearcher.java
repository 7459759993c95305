package cn.gardario.proguard;

import android.content.Context;

import cn.gardario.vui.interfaces.IPoiListener;

import com.amap.api.services.poisearch.PoiSearch;

/**
 * POI search through the AMap search SDK, which this build does not carry: every search reports
 * no result (-102000).
 */
public class AmapSearcher extends BaseMapSearch {

    public AmapSearcher(Context context) {
        super(context);
    }

    public void search(PoiSearch.Query query, PoiSearch.SearchBound bound, IPoiListener listener) {
        poiListener = listener;
        if (poiListener != null) {
            poiListener.onPoiSearchResult(null, ErrorResult.fromCode(-102000));
        }
    }

    public void destroy() {
        release();
    }
}
