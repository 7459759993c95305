/*
 * Two-step activation contract; the listener parameter is typed as Object, not IActivateListener.
 */
package cn.gardario.vui.activate;

/**
 * 激活操作接口:先设置激活监听,再调用activate进行激活
 */
public interface IActivateOperate {
	public void setActivateListener(Object object);
	public void activate();
}
