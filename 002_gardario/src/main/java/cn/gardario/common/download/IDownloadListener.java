package cn.gardario.common.download;

import cn.gardario.common.util.ErrorUtil;

/**
 * Callback for a download: start, progress in bytes downloaded against the total, completion with
 * a result string, or an error.
 */
public interface IDownloadListener {
	public void onDownloadStart();

	public void onProgress(long downloadedSize, long totalSize);

	public void onDownloadComplete(String result);

	public void onError(ErrorUtil error);
}
