/*
 * Runs a query tagged with a source string, answers through StringResultCallback, and can be
 * cancelled.
 */
package cn.gardario.vui.interfaces;

public interface QueryOperate extends ServiceOperate{

	public void queryWithCallback(String query,String source, StringResultCallback stringResultCallback);

	public void cancelQuery();
}
