/*
 * Location service set up with a Context, a GPS listener and a key-search listener, on top of the
 * BaseService lifecycle.
 */
package cn.gardario.vui.interfaces;

import android.content.Context;

import cn.gardario.vui.custom.ILocationGPSListener;
import cn.gardario.vui.custom.ILocationSearchByKeyListener;

/**
 * Location Service interface,服务类接口:包括初始化,提供回调接口,服务类本身需要实现基类接口
 *
 */
public interface LocationService extends BaseService{

	public void initLocation(Context context, ILocationGPSListener ILocationGPSListener, ILocationSearchByKeyListener localSearchByKeyListener);
}
