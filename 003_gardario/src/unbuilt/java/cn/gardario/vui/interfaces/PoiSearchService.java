package cn.gardario.vui.interfaces;

import android.content.Context;

import cn.gardario.vui.custom.IPoiSearchByGPSListener;
import cn.gardario.vui.custom.IPoiSearchByKeyListener;

public interface PoiSearchService extends BaseService {
	
	/**
	 * 初始化
	 * @param context	上下文环境
	 * @param poiListener	按GPS查询的监听器
	 * @param poiKeyListener	按关键字查询的监听器
	 */
	public void initPoiSearch(Context context,IPoiSearchByGPSListener poiListener,IPoiSearchByKeyListener poiKeyListener);
	
}
