/*
 * Location operations whose results are reported to an ILocationListener; getLastLocation instead
 * returns a LocationInfo directly.
 */
package cn.gardario.vui.interfaces;

import cn.gardario.vui.modes.LocationInfo;

/**
 * 定位Service操作接口,包含定位,定位取消,定位搜索等
 *
 */
public interface LocationOperate extends ServiceOperate{

	public void requestLocation(ILocationListener locationListener);

	public LocationInfo getLastLocation();

	public void searchLocationByKey(ILocationListener locationListener,String city,String key);

	public void cancelLocation();
	
	/**
	 * Argument order is latitude first, then longitude.
	 */
	public void searchLocationByGps(ILocationListener locationListener,
			double gpsExtCurrentLatitude,double gpsExtCurrentLongitude);
}
