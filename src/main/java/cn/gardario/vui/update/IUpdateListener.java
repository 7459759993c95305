/*
 * Callbacks for an update flow: check start, result with URL and version, download start,
 * progress, completion with path, cancel, error.
 */
package cn.gardario.vui.update;

import cn.gardario.common.util.ErrorUtil;

public interface IUpdateListener {
	
	void onUpdateStart();
	
	void onUpdateResult(String updateUrl, String version);
	
	void onDownloadStart();
	
	void onDownloadProgress(long total,long reads);
	
	void onDownloadComplete(String path);
	
	void onCancel();
	
	void onError(ErrorUtil error);
}
