/*
 * Hashes the text with SignUtils.sha1 and formats the hash with SignUtils.toHex; exceptions are
 * logged through AppLog, not thrown.
 */
package cn.gardario.proguard;

/**
 * Signature of a log-server request: SHA-1 of the text, in upper-case hex; "" on failure.
 */
public class SignatureUtil {

	public static String sign(String text) {
		try {
			return SignUtils.toHex(SignUtils.sha1(text));
		} catch (Exception e) {
			AppLog.logException(e);
			return "";
		}
	}
}
