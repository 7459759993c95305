/*
 * Callback that receives a GPS LocationInfo along with an ILocationListener.
 */
package cn.gardario.vui.custom;

import cn.gardario.vui.interfaces.ILocationListener;
import cn.gardario.vui.modes.LocationInfo;

public interface ILocationGPSListener {

	public void onLocationGPSResult(LocationInfo locationInfo, ILocationListener listener);
	
}
