package cn.gardario.vui.interfaces;

public interface PoiSearchExtOperate extends ServiceOperate {
	
	/**
	 * 这是在大众点评中进行查询的功能接口,下面是参数说明
	 * @param listener IPoiListener 
	 * @param city 二次接口的city 
	 * @param category 二次接口的category
	 * @param district 二次接口的district
	 * @param region 二次接口的region
	 * @param pageSize 分页器上的页面大小
	 * @param pageIndex 分页器上的页面索引
	 * @param sort 排序方式
	 */
	public void searchPoiDetailed(String city,String category,
			String district,String region,int pageSize,int pageIndex,String sort,IPoiListener listener);
	/**
	 * 这是在附近搜索或者同城搜索下的查询参数接口,下面是参数说明
	 * @param listener IPoiListener 
	 * @param province 二次接口的province
	 * @param city 二次接口的city 
	 * @param category 二次接口的category
	 * @param district 二次接口的district
	 * @param region 二次接口的region
	 * @param maxDistance 搜索的范围半径
	 * @param pageNum 分页器上的页面大小
	 * @param sort 排序方式
	 */
	public void searchPoiExtended(String province,String city,String category,
			String district,String region,int maxDistance,int pageNum,String sort,IPoiListener listener);

	/**
	 * 取消当前的查询
	 */
	public void cancelPoiSearch();
	
}
