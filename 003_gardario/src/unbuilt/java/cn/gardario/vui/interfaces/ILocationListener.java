package cn.gardario.vui.interfaces;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.vui.modes.LocationInfo;

/**
 * This interface is the listener interface for service to handle,not to use by developers
 * 此接口主要是供服务定位使用的专用接口,客户调用其中包装类的定位功能.该接口不单独对外,而供包装类实现专用
 *
 */
public interface ILocationListener{

	/**
	 * Gives a location together with an error object, so implementers must check both arguments.
	 */
	public void onLocationResult(LocationInfo locationInfo, ErrorUtil error);
}
