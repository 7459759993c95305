/*
 * Receives a POI search result as a raw List together with an ErrorUtil value.
 */
package cn.gardario.vui.interfaces;

import cn.gardario.common.util.ErrorUtil;

import java.util.List;

public interface IPoiListener {
	void onPoiSearchResult(List results, ErrorUtil error);
}
