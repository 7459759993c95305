/*
 * Streams the file through MD5 in 10 KB blocks and compares the resulting hex digest with the
 * expected string.
 */
package cn.gardario.asr.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 check of a file against an expected hex digest (model and asset files).
 */
public class FileChecksum {

	/**
	 * True when the file's MD5 equals md5 (hex, any case); a missing or unreadable file is false.
	 */
	public static boolean matches(String md5, File file) {
		if (md5 == null || file == null || !file.isFile()) {
			return false;
		}
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[1024 * 10];
			int len;
			// Reads until the end of the stream, so an empty file is compared against the digest
			// of no data.
			while ((len = in.read(buffer)) > 0) {
				digest.update(buffer, 0, len);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// The mask keeps a byte such as 0xF0 from widening to a negative int, which %02x
				// would print as fffffff0; each byte becomes exactly two lowercase hex digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return md5.equalsIgnoreCase(hex.toString());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		} finally {
			// The stream is closed on every path; a failure to close is ignored because the result
			// is already decided.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
