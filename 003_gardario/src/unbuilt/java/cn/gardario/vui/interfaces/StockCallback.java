/*
 * Delivers a StockInfo together with an ErrorUtil in one callback.
 */
package cn.gardario.vui.interfaces;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.vui.modes.StockInfo;

public interface StockCallback {
	public void onStockResult(StockInfo stockInfo, ErrorUtil error);
}
