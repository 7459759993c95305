/*
 * Builds a signed GET URL. The parameters are signed with SHA-1 over the app key, the sorted
 * key-value pairs and the secret. The app key and signature are then added, and everything is
 * appended as a query string. buildSignedUrl is the entry point, and it changes the map it is
 * given.
 */
package cn.gardario.proguard;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

public class RequestSigner {
	private String baseUrl;
	private String appKey;
	private String secret;

	public RequestSigner(String baseUrl, String appKey, String secret) {
		this.baseUrl = baseUrl;
		this.appKey = appKey;
		this.secret = secret;
	}

	private String computeSignature(Map<String, String> params) {
		final String[] array = params.keySet().toArray(new String[0]);
		// Keys are sorted so the signature does not depend on map order; for b=2 and a=1 the
		// hashed text is the app key, then "a1b2", then the secret.
		Arrays.sort(array);
		final StringBuilder sb = new StringBuilder();
		sb.append(appKey);
		for (String s : array)
			sb.append(s).append(params.get(s));
		sb.append(this.secret);

		byte[] sha1 = null;
		try {
			sha1 = sha1Bytes(sb.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A digest failure is printed and gives a null signature.
		return sha1 != null ? toHexString(sha1) : null;

	}

	public String buildSignedUrl(Map<String, String> params) {
		// The signature is computed before appkey and sign are added, so neither is part of the
		// signed text.
		String sign = computeSignature(params);

		params.put("appkey", appKey);
		params.put("sign", sign);

		return appendQuery(baseUrl, params);

	}

	private static byte[] sha1Bytes(String text) throws IOException {
		  Object obj = null;
		  MessageDigest algorithm;
		try {
			algorithm = MessageDigest.getInstance("SHA-1");
			byte[] bytes = text.getBytes("UTF-8");
		    byte[] digest = algorithm.digest(bytes);
		    return digest;
		} catch (GeneralSecurityException e) {
			throw new IOException(e.getMessage());
		} 
	  }
	private static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			String hex = Integer.toHexString(0xFF & bytes[i]);
			// Single-digit bytes get a leading zero, so 0x0A becomes "0A", and a 20-byte SHA-1
			// digest always yields 40 upper-case characters.
			if (hex.length() == 1)
				sb.append("0");
			sb.append(hex.toUpperCase());
		}
		return sb.toString();
	}

	private static String appendQuery(String url, Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		sb.append("?");
		String delim = "";
		for (Map.Entry<String, String> param : params.entrySet()) {
			sb.append(delim);
			// Keys are written unencoded and values URL-encoded as UTF-8; a null value, or one
			// that fails to encode, becomes empty, and pairs follow the map's own iteration order.
			sb.append(param.getKey());
			sb.append("=");
			String value;
			try {
				value = param.getValue() != null ? URLEncoder.encode(param.getValue(), "UTF-8") : "";
			} catch (Exception e) {
				value = "";
			}
			sb.append(value);
			delim = "&";
		}

		return sb.toString();
	}
}
