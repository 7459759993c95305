/*
 * Separate found and error callbacks, each passed both a LocationInfo and an ErrorUtil.
 */
package cn.gardario.vui.interfaces;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.vui.modes.LocationInfo;

public interface LocationCallback {

	public void onLocationFound(LocationInfo info,ErrorUtil error);
	public void onLocationError(LocationInfo info,ErrorUtil error);
}
