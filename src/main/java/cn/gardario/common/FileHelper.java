/*
 * Wraps one path: checkFileExist tests for a regular file, the read methods load the whole file
 * into memory and decode it, and the write methods create the parent folders and then replace or
 * append.
 */
package cn.gardario.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import cn.gardario.common.util.LogUtil;

/**
 * Reads and writes one file by path; parent folders are made on writing.
 */
public class FileHelper {

	private static final String TAG = "FileHelper";
	private final String path;

	public FileHelper(String path) {
		this.path = path;
	}

	public boolean checkFileExist() {
		return path != null && new File(path).isFile();
	}

	/**
	 * Decodes with the platform default charset; getFileContentUtf decodes the bytes as UTF-8.
	 */
	public String getFileContent() throws FileNotFoundException {
		return new String(readAll());
	}

	public String getFileContentUtf() throws FileNotFoundException {
		try {
			return new String(readAll(), "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			// Reached only if UTF-8 is unsupported; the file is then read a second time with the
			// default charset.
			return new String(readAll());
		}
	}

	private byte[] readAll() throws FileNotFoundException {
		// A missing file throws FileNotFoundException to the caller; later read errors are only
		// logged.
		InputStream in = new FileInputStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			// On a read error, the bytes read so far are returned, so a partial file gives a
			// shorter string rather than an exception.
			LogUtil.e(TAG, "read " + path + ": " + e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// closed
			}
		}
		return out.toByteArray();
	}

	public boolean writeToFile(byte[] data, boolean append) {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			// If the folders cannot be made, opening the stream below fails and the method returns
			// false.
			parent.mkdirs();
		}
		FileOutputStream out = null;
		try {
			// With append false, an existing file is truncated first.
			out = new FileOutputStream(file, append);
			out.write(data);
			return true;
		} catch (IOException e) {
			LogUtil.e(TAG, "write " + path + ": " + e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// closed
				}
			}
		}
	}

	public boolean writeToFile(String content, boolean append) {
		try {
			// The text is written as UTF-8, matching getFileContentUtf.
			return writeToFile(content.getBytes("UTF-8"), append);
		} catch (java.io.UnsupportedEncodingException e) {
			return false;
		}
	}
}
