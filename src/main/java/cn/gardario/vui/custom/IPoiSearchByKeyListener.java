/*
 * Searches points of interest by poiName and mdName, paged by offSet and maxRow, and sends the
 * results to an IPoiListener.
 */
package cn.gardario.vui.custom;

import cn.gardario.vui.interfaces.IPoiListener;

public interface IPoiSearchByKeyListener {

	/**
	 * Values accepted for the type and sort arguments.
	 */
	public static String TYPE_DIANPING = "DIANPING";
	public static String TYPE_NEARBY_SEARCH = "NEARBY_SEARCH";
	public static String TYPE_INCITY_SEARCH = "INCITY_SEARCH";
	public static String SORT_DEFAULT = "SORT_DEFAULT";
	public static String SORT_RATING = "SORT_RATING";
	public static String SORT_DISTANCE = "SORT_DISTANCE";

	public void searchPoiByKey(String poiName, String mdName, String type, String sort, int offSet, int maxRow,
			IPoiListener listener);
}
