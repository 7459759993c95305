/*
 * Keeps the listener in the base class's poiListener and answers every search at once, on the
 * caller's thread, with null and -102000.
 */
package cn.gardario.proguard;

import android.content.Context;

import cn.gardario.vui.interfaces.IPoiListener;

/**
 * POI search through the Mapbar SDK, which this build does not carry: every search reports no
 * result (-102000).
 */
public class MapbarSearcher extends BaseMapSearch {

    public MapbarSearcher(Context context) {
        super(context);
    }

    public void search(String city, String poi, IPoiListener listener) {
        poiListener = listener;
        if (poiListener != null) {
            poiListener.onPoiSearchResult(null, ErrorResult.fromCode(-102000));
        }
    }

    public void destroy() {
        // destroy only passes cleanup on to the base class's release.
        release();
    }
}
