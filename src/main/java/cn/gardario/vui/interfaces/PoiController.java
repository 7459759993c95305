/*
 * Holder-side POI entry point: startPoiSearch takes a Context, one listener for GPS-based searches
 * and one for searches by key.
 */
package cn.gardario.vui.interfaces;

import android.content.Context;

import cn.gardario.vui.custom.IPoiSearchByGPSListener;
import cn.gardario.vui.custom.IPoiSearchByKeyListener;

public interface PoiController extends ServiceHolder {
    void startPoiSearch(Context context, IPoiSearchByGPSListener gpsListener, IPoiSearchByKeyListener searchByKeyListener);
}
