/*
 * Delivers one StockInfo result together with an ErrorUtil value; Reloader reports through it.
 */
package cn.gardario.vui.interfaces;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.vui.modes.StockInfo;

public interface StockCallback {
	
	void onStockResult(StockInfo stockInfo, ErrorUtil error);

}
