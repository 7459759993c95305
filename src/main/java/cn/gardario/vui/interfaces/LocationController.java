/*
 * Holder-side location entry point: startLocation takes a Context, one listener for GPS
 * positioning and one for searches by key.
 */
package cn.gardario.vui.interfaces;

import android.content.Context;

import cn.gardario.vui.custom.ILocationGPSListener;
import cn.gardario.vui.custom.ILocationSearchByKeyListener;

public interface LocationController extends ServiceHolder {
    void startLocation(Context context, ILocationGPSListener gpsListener, ILocationSearchByKeyListener searchByKeyListener);
}
