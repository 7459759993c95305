/*
 * Base map-search service that holds location and POI listeners for subclasses and clears both
 * after BaseService's release.
 */
package cn.gardario.proguard;

import android.content.Context;

import cn.gardario.common.util.LogUtil;
import cn.gardario.vui.interfaces.ILocationListener;
import cn.gardario.vui.interfaces.IPoiListener;

public class BaseMapSearch extends BaseService {

    protected ILocationListener locationListener;

    protected IPoiListener poiListener;

    public BaseMapSearch(Context context) {
        super(context);
    }

    @Override
    public void release() {
        LogUtil.d("BaseMapSearch", "release");
        super.release();
        poiListener = null;
        locationListener = null;
    }

}
