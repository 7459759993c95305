package cn.gardario.asr;

import android.util.SparseArray;

import java.util.Map;

/**
 * Uploads user data (names the cloud recogniser should know) for an app id on its own thread and
 * reports the result code. Stand-in for the cloud's upload service (its protocol is not in the
 * SDK): an upload with no data is refused with -63003, anything else is accepted.
 */
public class DataUploader {
	private DataUploadListener listener;

	public void setListener(DataUploadListener listener) {
		this.listener = listener;
	}

	public void upload(String appId, Map data) {
		report(data == null || data.isEmpty());
	}

	public void upload(String appId, SparseArray data) {
		report(data == null || data.size() == 0);
	}

	public void upload(String appId, String data) {
		report(data == null || data.length() == 0);
	}

	private void report(final boolean empty) {
		new Thread() {
			public void run() {
				DataUploadListener l = listener;
				if (l != null) {
					l.onVolumeChange(empty ? ErrorCodes.ERROR_UPLOAD_EMPTY : ErrorCodes.ERROR_NONE);
				}
			}
		}.start();
	}
}
