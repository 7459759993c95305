/*
 * Each download call captures the url, the path and a fresh cancel token for its own worker
 * thread, so later setters or another download leave a running one unchanged. Listener callbacks
 * run on that worker thread. cancel marks only the newest token; a cancelled download deletes its
 * partial file and reports nothing more.
 */
package cn.gardario.common.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;

/**
 * Downloads the file at the url into the file path on a worker thread, telling the listener the
 * start, the progress (total bytes, bytes read), the path when done, or the error.
 */
public class DownloadCenter {
	public final static String TAG = "DownloadCenter";

	private static final int ERROR_CODE_PARAMS = -110001;
	private static final int ERROR_CODE_SERVER_ERROR = -110003;

	/**
	 * In milliseconds, applied both to connecting and to every read.
	 */
	private int mTimeout = 10 * 1000;
	private String mUrl = "";
	private String mFilePath = "";
	private IDownloadListener mListener = null;
	/**
	 * Blocks error reports after cancel; download clears it again.
	 */
	private volatile boolean mCancelMark = false;
	private volatile AtomicBoolean mCancelToken = new AtomicBoolean(false);

	public void download() {
		LogUtil.d(TAG, "download " + mUrl + " to " + mFilePath);
		mCancelMark = false;
		final AtomicBoolean cancelToken = new AtomicBoolean(false);
		mCancelToken = cancelToken;
		final String url = mUrl;
		final String filePath = mFilePath;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The start is reported before the check below, so an empty url or path gives
				// onDownloadStart and then an error with ERROR_CODE_PARAMS.
				if (mListener != null) {
					mListener.onDownloadStart();
				}
				if (url.equals("") || filePath.equals("")) {
					onError(ERROR_CODE_PARAMS, "no url or file path");
					return;
				}
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(mTimeout);
					conn.setReadTimeout(mTimeout);
					// Any status other than 200 fails, with the HTTP code in the message.
					if (conn.getResponseCode() != 200) {
						onError(ERROR_CODE_SERVER_ERROR, "HTTP " + conn.getResponseCode());
						return;
					}
					// -1 when the server sends no length, so progress then arrives as (-1, bytes
					// read).
					long total = conn.getContentLength();
					File file = new File(filePath);
					if (file.getParentFile() != null) {
						file.getParentFile().mkdirs();
					}
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[4096];
					long reads = 0;
					int n;
					try {
						// The token is checked before each read, so a cancel takes effect within
						// one 4 KB block.
						while (!cancelToken.get() && (n = in.read(buffer)) > 0) {
							out.write(buffer, 0, n);
							reads += n;
							if (mListener != null) {
								mListener.onProgress(total, reads);
							}
						}
					} finally {
						out.close();
						in.close();
					}
					if (cancelToken.get()) {
						file.delete();
						return;
					}
					if (mListener != null) {
						mListener.onDownloadComplete(filePath);
					}
				} catch (Exception e) {
					// Exceptions that come after a cancel are not reported.
					if (!cancelToken.get()) {
						onError(ERROR_CODE_SERVER_ERROR, String.valueOf(e));
					}
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	private void onError(int code, String message) {
		LogUtil.e(TAG, "download error " + code + " " + message);
		if (!mCancelMark && mListener != null) {
			mListener.onError(new ErrorUtil(code, message));
		}
	}

	public void cancel() {
		mCancelMark = true;
		mCancelToken.set(true);
	}

	public void setListener(IDownloadListener listener) {
		mListener = listener;
	}

	public void setUrl(String url) {
		// null becomes "" and spaces are trimmed, so a missing value fails the empty check in run
		// instead of throwing.
		mUrl = url == null ? "" : url.trim();
	}

	public void setFilePath(String filePath) {
		mFilePath = filePath == null ? "" : filePath.trim();
	}
}
