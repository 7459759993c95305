/*
 * Service operation exposing a single argument-free refresh trigger.
 */
package cn.gardario.vui.interfaces;

public interface RefreshOperate extends ServiceOperate{

	public void refresh();
}
