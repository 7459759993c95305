/*
 * Receives location updates as a LocationInfo and address results as a raw List, each paired with
 * an ErrorUtil value.
 */
package cn.gardario.vui.interfaces;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.vui.modes.LocationInfo;

import java.util.List;

public interface ILocationListener {
	void onLocationChanged(LocationInfo location, ErrorUtil error);
	void onLocationResult(List address, ErrorUtil error);
}
