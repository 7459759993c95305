/*
 * Searches points of interest around a latitude and longitude, paged by offSet and maxRow, and
 * delivers the results to an IPoiListener.
 */
package cn.gardario.vui.custom;

import cn.gardario.vui.interfaces.IPoiListener;

public interface IPoiSearchByGPSListener {
	
	/**
	 * Values for the type and sort arguments.
	 */
	public static String TYPE_NEARBY_SEARCH = "NEARBY_SEARCH";
	public static String TYPE_INCITY_SEARCH = "INCITY_SEARCH";
	public static String SORT_DEFAULT = "SORT_DEFAULT";
	public static String SORT_RATING = "SORT_RATING";
	public static String SORT_DISTANCE = "SORT_DISTANCE";
	
	public void searchPoiByGps(double latitude, double longitude, String type, String sort, int offSet, int maxRow, IPoiListener listener);
	 
}
