/*
 * Copies one file into a single-entry zip archive, extracts a zip archive into a directory, and
 * gzip-compresses strings to and from a String that keeps every byte. The file methods stream
 * through one fixed-size buffer and pass I/O errors to the caller. The string methods return an
 * empty string on any failure, so a caller cannot tell an error from empty input.
 */
package cn.gardario.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipTool {
	public static final String TAG = "ZipTool";
	/**
	 * Used as the chunk size for every file read and write here; the string decompressor uses its
	 * own 256-byte buffer.
	 */
	private static final int BUFFER_SIZE = 4096;

	/**
	 * 压缩文件
	 * 
	 * @param sourceFileName
	 * @param targetFileName
	 * @throws IOException
	 */
	public static void zipFile(String sourceFileName, String targetFileName)
			throws IOException {
		// The entry is named with the file's simple name only, so "/data/a/log.txt" is stored as
		// "log.txt" with no directories. The source must be a readable regular file.
		File sourceFile = new File(sourceFileName);
		InputStream inStream = new FileInputStream(sourceFile);

		OutputStream outStream = new FileOutputStream(targetFileName);
		ZipOutputStream zipOutStream = new ZipOutputStream(outStream);

		ZipEntry zipEntry = new ZipEntry(sourceFile.getName());
		zipOutStream.putNextEntry(zipEntry);

		byte[] buf = new byte[BUFFER_SIZE];
		int len;
		while ((len = inStream.read(buf)) != -1) {
			zipOutStream.write(buf, 0, len);
		}

		// Closing the zip stream finishes the archive by writing its trailing directory; without
		// this the target is not a readable zip.
		zipOutStream.close();
		outStream.close();
		inStream.close();
	}

	/**
	 * 解压文件
	 * 
	 * @param zipFile
	 * @param targetPath
	 * @throws IOException
	 */
	public static void unzip(String zipFile, String targetPath)
			throws IOException {
		InputStream inputStream = null;
		ZipInputStream zipInputStream = null;

		inputStream = new FileInputStream(zipFile);
		zipInputStream = new ZipInputStream(
				new BufferedInputStream(inputStream));

		ZipEntry zipEntry = null;
		while ((zipEntry = zipInputStream.getNextEntry()) != null) {
			byte buffer[] = new byte[BUFFER_SIZE];
			String zipName = zipEntry.getName();
			// Checked before anything is written for this entry. On a match the stream is closed
			// and an IOException is thrown, but files from earlier entries stay on disk.
			if (hasParentReference(zipName)) {
				zipInputStream.close();
				throw new IOException("Invalid zip entry name: " + zipName);
			}
			// The path is joined by plain concatenation, so targetPath must end with a separator:
			// "out/" + "a/b.txt" gives "out/a/b.txt", while "out" gives "outa/b.txt".
			File outFile = new File(targetPath + zipName);
			if (zipEntry.isDirectory()) {
				outFile.mkdirs();
				continue;
			}

			// 创建不存在的目录
			File parentFile = new File(outFile.getParent());
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}

			// Each remaining entry is written as a file; directory entries were created above.
			FileOutputStream fileOutputStream = new FileOutputStream(outFile);
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
					fileOutputStream, BUFFER_SIZE);

			int len;
			// read returns -1 at the end of the current entry, not the whole archive, so this loop
			// writes exactly one entry's bytes.
			while ((len = zipInputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
				bufferedOutputStream.write(buffer, 0, len);
			}

			bufferedOutputStream.flush();
			bufferedOutputStream.close();
		}

		zipInputStream.close();
	}

	private static boolean hasParentReference(String name) {
		// Splits on both '/' and '\', so "a/../b" and "a\..\b" are both caught. Only a whole
		// segment equal to ".." counts, so "..a" or "a.." passes.
		for (String part : name.split("[/\\\\]")) {
			if ("..".equals(part)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 压缩字符串
	 * 
	 * @param text
	 * @return
	 */
	public static String compress(String text) {
		// Null or empty input returns "" at once, without producing a gzip header.
		if (text == null || text.length() == 0) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			// ISO-8859-1 maps each byte to one char and back, which lets the gzip bytes survive as
			// a String; the text itself is compressed as UTF-8.
			gzip.write(text.getBytes("UTF-8"));
			gzip.close();
			return out.toString("ISO-8859-1");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 解压缩字符串
	 * 
	 * @param zippedText
	 * @return
	 */
	public static String uncompress(String zippedText) {
		if (zippedText == null || zippedText.length() == 0) {
			return "";
		}
		// This reverses compress: ISO-8859-1 turns each char back into one byte, the bytes are
		// gunzipped, and the result is decoded as UTF-8. Input not made by compress fails the gzip
		// header check and gives "".
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayInputStream in = new ByteArrayInputStream(
					zippedText.getBytes("ISO-8859-1"));
			GZIPInputStream gunzip = new GZIPInputStream(in);
			byte[] buffer = new byte[256];
			int n;
			while ((n = gunzip.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
