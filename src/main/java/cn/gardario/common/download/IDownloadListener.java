package cn.gardario.common.download;

import cn.gardario.common.util.ErrorUtil;

/**
 * Callback for a download: start, progress as the total bytes and the bytes downloaded so far,
 * completion with a result string, or an error.
 */
public interface IDownloadListener {
	public void onDownloadStart();

	public void onProgress(long totalSize, long downloadedSize);

	public void onDownloadComplete(String result);

	public void onError(ErrorUtil error);
}
