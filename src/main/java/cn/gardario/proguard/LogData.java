/*
 * Builds one upload batch: request metadata copied from LogDeviceInfo and LogAppInfo, plus log
 * text compressed into a single in-memory zip entry. The payload is then encrypted with the app
 * secret. The call order is startEntry, then writes until isFull, then closeZip, then getPayload.
 */
package cn.gardario.proguard;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogData extends RequestInfo{
	/**
	 * Read by LogPostThread after a successful send, which deletes stored rows up to this value.
	 */
	public long resumeOffset = 0;
	
	ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
	ZipEntry zipEntry;
	ZipOutputStream zipStream;
	int entryBytes = 0;

	public LogData() {
		this.deviceId = LogDeviceInfo.deviceId;
		this.appKey = LogAppInfo.appKey;
		this.secretKey = LogAppInfo.secretKey;
		this.osName = LogDeviceInfo.osName;
		this.packageName = LogAppInfo.packageName;
		this.sdkVersion = "1.6";
		this.appVersion = LogAppInfo.versionName;
	}
	
	/**
	 * Closes any open archive and empties the buffer, so bytes written before this call are
	 * dropped from the payload.
	 */
	public void startEntry() {
		closeZip();

		byteArrayStream.reset();
        zipStream = new ZipOutputStream(byteArrayStream);
        zipEntry = new ZipEntry("log");
        entryBytes = 0;
        
        try {
			zipStream.putNextEntry(zipEntry);
		} catch (IOException e) {
			e.printStackTrace();
			closeZip();
		}
	}
	
	/**
	 * Closing the ZipOutputStream writes the zip trailer. The buffer holds a complete archive only
	 * after this has run.
	 */
	public void closeZip(){
		if (zipStream != null){
			try {
				zipStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			zipStream = null;
		}
	}

	public int writeString(String s) {
		if (TextUtils.isEmpty(s))
			return 0;

		byte[] bytes = s.getBytes();
		return writeBytes(bytes);
	}

	/**
	 * Returns -1 when no entry is open, for example before startEntry or after closeZip.
	 */
	public int writeBytes(byte[] bytes) {
		if (zipStream == null)
			return -1;
		
		try {
			zipStream.write(bytes, 0, bytes.length);
			// Counts uncompressed bytes, which is what isFull compares against.
			entryBytes += bytes.length;
			
			return bytes.length;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	public boolean isFull() {
		// The limit is 131072 bytes: a count of exactly 131072 is not full, while 131073 is.
		if (entryBytes > 128 * 1024)// limit on uncompressed bytes written
			return true;
		else
			return false;
	}
	
	public byte[] getPayload() {
		return DesCipher.encryptBytesWithKey(byteArrayStream.toByteArray(), this.secretKey);
	}

}
