/*
 * Operations to register an update listener, check, download, install, cancel and read the update
 * URL.
 */
package cn.gardario.vui.update;

public interface IUpdateOperate {
	
	void setUpdateListener(Object mListener);
	
	void update();
	
	void download();
	
	void install();
	
	String getUpdateUrl();
	
	void cancel();

}
