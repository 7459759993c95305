/*
 * Callback for a location search keyed by poiName and mdName, with an ILocationListener.
 */
package cn.gardario.vui.custom;

import cn.gardario.vui.interfaces.ILocationListener;

public interface ILocationSearchByKeyListener {

	public void onSearchResultBy(String poiName, String mdName, ILocationListener listener);
	
}
