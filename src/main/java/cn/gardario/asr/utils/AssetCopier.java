/*
 * Copies a bundled Android asset to a file path, skipping the copy when an existing file passes
 * the checksum test. copyAssetIfNeeded decides whether to copy, and copyAssetToFile creates
 * missing parent folders and then streams the asset into the file.
 */
package cn.gardario.asr.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopier {
	private static void ensureParentDirectory(String fileName) {
		if (fileName == null) {
			return;
		}
		// Everything before the last '/' is the parent folder, and a bare name needs none; a
		// failed mkdirs only shows up when the output stream opens.
		int k = fileName.lastIndexOf('/');
		if (k >= 0) {
			File dir = new File(fileName.substring(0, k));
			dir.mkdirs();
		}
	}

	private static boolean copyAssetToFile(Context context, String assetName,
			File targetFile) {
		ensureParentDirectory(targetFile.getAbsolutePath());
		InputStream input = null;
		OutputStream output = null;
		try {
			input = context.getAssets().open(assetName);
			output = new FileOutputStream(targetFile);
			byte[] b = new byte[1024 * 10];
			int len;
			while ((len = input.read(b, 0, b.length)) != -1) {
				output.write(b, 0, len);
			}
			// Closing and nulling the streams here lets the finally block skip them, and a failed
			// close still lands in catch and returns false.
			input.close();
			input = null;
			output.close();
			output = null;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static boolean copyAssetIfNeeded(Context context, String assetsFile,
			String outputPath, String md5) {
		String srcMd5 = md5;
		File target = new File(outputPath);
		boolean copyIt = true;
		// A missing target is always copied, and an existing one only when FileChecksum.matches
		// rejects it against the given md5.
		if (target.exists()) {
			copyIt = !FileChecksum.matches(srcMd5, target);
		}
		boolean copied = false;
		if (copyIt) {
			copied = copyAssetToFile(context, assetsFile, target);
		} else {
			copied = true;
		}
		return copied;
	}

}
