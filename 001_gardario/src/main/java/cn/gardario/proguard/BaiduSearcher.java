package cn.gardario.proguard;

import android.content.Context;

import cn.gardario.vui.interfaces.IPoiListener;

import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;

/**
 * POI search through the Baidu search SDK, which this build does not carry: every search reports
 * no result (-102000).
 */
public class BaiduSearcher extends BaseMapSearch {

    public BaiduSearcher(Context context) {
        super(context);
    }

    public void search(PoiNearbySearchOption option, IPoiListener listener) {
        noResult(listener);
    }

    public void search(PoiCitySearchOption option, IPoiListener listener) {
        noResult(listener);
    }

    private void noResult(IPoiListener listener) {
        poiListener = listener;
        if (poiListener != null) {
            poiListener.onPoiSearchResult(null, ErrorResult.fromCode(-102000));
        }
    }

    public void destroy() {
        release();
    }
}
