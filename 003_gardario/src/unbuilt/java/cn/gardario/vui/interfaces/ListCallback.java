/*
 * Delivers a loaded list through one callback; the List is raw-typed.
 */
package cn.gardario.vui.interfaces;

import java.util.List;

/**
 * list回调接口,用于回调list的相关查询等信息
 */
public interface ListCallback {
	public void onListLoaded(List list);
}
