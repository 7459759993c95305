package cn.gardario.vui.interfaces;

public interface PoiSearchOperate extends ServiceOperate {
	
	/**
	 * 根据上一次的查询条件,以及页码查询
	 * @param pageIndex
	 * @param callback
	 */
	public void searchPoi(int pageIndex, ListResultCallback callback);
	
	/**
	 * 按照category进行查询
	 * @param city	搜索的城市
	 * @param province	搜索的省份
	 * @param category	搜索的类别
	 * @param pageNum	每页显示的poi 个数
	 * @param callback	发起请求的应用监听器
	 */
	public void searchPoiByCategory(String city, String province, String category, int pageNum, ListResultCallback callback);
	
	/**
	 * 按照category查询附近信息
	 * @param category	搜索的内容
	 * @param distance	搜索的范围
	 * @param callback	发起请求的应用监听器
	 */
	public void searchPoiNearby(String category, int distance,ListResultCallback callback);

	/**
	 * 取消查询
	 */
	public void cancelSearch();
	
}
