/*
 * Called once per upload, on the uploader's own thread, with that upload's code.
 */
package cn.gardario.asr;

/**
 * Result code of a user-data upload (0 on success).
 */
public interface DataUploadListener {
	void onVolumeChange(int code);
}
