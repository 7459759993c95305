/*
 * Delivers a raw List paired with an ErrorUtil in one callback.
 */
package cn.gardario.vui.interfaces;

import cn.gardario.common.util.ErrorUtil;

import java.util.List;

public interface ListResultCallback {
	public void onListResult(List list, ErrorUtil error);
}
