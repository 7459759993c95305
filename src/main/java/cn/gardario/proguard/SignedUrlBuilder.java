/*
 * Signs a parameter map with an app key and secret and turns it into a query URL. buildSignedUrl
 * computes the signature first, then adds appkey and sign to the same map and renders it with
 * buildUrl. The signed text joins names and values with no separators, unlike SignUtils.sign.
 */
package cn.gardario.proguard;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class SignedUrlBuilder {
	private String url;
	private String appKey;
	private String secret;
	
	public SignedUrlBuilder(String url, String appKey, String secret) {
		this.url = url;
		this.appKey = appKey;
		this.secret = secret;
	}

	/**
	 * The signature is taken before appkey and sign are inserted, so neither is part of the signed
	 * text; the caller's map is changed in place.
	 */
	public String buildSignedUrl(Map params) {
		String sign = computeSign(params);
		
		params.put("appkey", this.appKey);
		params.put("sign", sign);
		
		return buildUrl(this.url, params);
	}
	
	// SHA-1 over appKey, the key/value pairs sorted by key, and the secret
	private String computeSign(Map params) {
		String retStr = null;
		byte[] digest = null;
		
		String[] strings = new String[0];
		strings = (String[]) params.keySet().toArray(strings);
		
		// For appKey K, secret S and params {q=x, a=y}, the hashed text is KayqxS.
		Arrays.sort(strings);
		
		StringBuilder builder = new StringBuilder();
		builder.append(this.appKey);
		for (String s : strings) {
			builder.append(s).append(params.get(s));
		}
		builder.append(this.secret);
		
		try {
			digest = sha1(builder.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (digest != null) {
			retStr = toHex(digest);
		}

		// Null when hashing fails.
		return retStr;
	}
	
	private static byte[] sha1(String data) throws IOException {
		byte[] bytes = null;

		try {
			MessageDigest messageDigest = MessageDigest
					.getInstance("SHA-1");
			bytes = messageDigest.digest(data.getBytes("UTF-8"));
		} catch (GeneralSecurityException gse) {
			throw new IOException(gse.getMessage());
		}

		return bytes;
	}
	
	private static String toHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			String s = Integer.toHexString(bytes[i] & 0xFF);

			if (s.length() == 1) {
				builder.append("0");
			}

			builder.append(s.toUpperCase());
		}

		return builder.toString();
	}
	
	private static String buildUrl(String url, Map params) {
		StringBuilder builder = new StringBuilder();
		builder.append(url);
		builder.append("?");

		String paramsSpan = "";

		for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
			Map.Entry mapEntry = (Map.Entry) i.next();

			builder.append(paramsSpan);
			builder.append((String) mapEntry.getKey());
			builder.append("=");

			String value = "";
			// Any exception while encoding, including one from a null value, leaves the value
			// empty, so the pair renders as key=.
			try {
				value = URLEncoder.encode((String) mapEntry.getValue(),
						"UTF-8");
			} catch (Exception e) {
			}

			builder.append(value);

			paramsSpan = "&";
		}

		return builder.toString();
	}
}
