package cn.gardario.vui.custom;

import cn.gardario.vui.interfaces.IPoiListener;

/**
 * this interface is used by Client
 */
public interface IPoiSearchByGPSListener {

	/**
	 * 结果类型标识,标识search功能是何来源
	 */
	public static final String TYPE_DIANPING = "DIANPING";//大众点评
	/**
	 * Type values say which source a search came from; sort values choose result order.
	 */
	public static final String TYPE_NEARBY_SEARCH = "NEARBY_SEARCH";//附近查询
	public static final String TYPE_INCITY_SEARCH = "INCITY_SEARCH";//同城查询

	/**
	 * 排序方式
	 */
	public static final String SORT_DEFAULT = "SORT_DEFAULT";//默认排序
	public static final String SORT_RATING = "SORT_RATING";//按照评分排序
	public static final String SORT_DISTANCE = "SORT_DISTANCE";//按照距离排序

	/**
	 * The type argument takes one of the TYPE_ values above; results go to the given listener.
	 */
	public void searchPoiByGps(String type, String city, String gpsType, String key,
			int pageNum, int maxDistance, IPoiListener listener);

}
