/*
 * Produces request signatures and query strings for signed web calls. sign sorts the parameter
 * names, wraps the name=value pairs in the secret, hashes the text with sha1 and renders the
 * digest through toHex. buildUrl then appends the parameters, URL-encoded, to a base address.
 * Signing uses the raw values while the URL carries encoded ones.
 */
package cn.gardario.proguard;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SignUtils {

	public static String sign(Map<String, String> params, String secrect) {
		return SignUtils.sign(params, null, secrect);
	}

	public static String sign(Map<String, String> params, List<String> exclude,
			String secrect) {
		// Left empty when hashing fails, since the IOException is only printed.
		String result = "";

		try {
			StringBuilder builder = new StringBuilder();

			List<String> nameList = new ArrayList<String>(params.size());
			nameList.addAll(params.keySet());

			// 如果exclude不等于null则移除这些参数
			if (exclude != null && exclude.size() > 0) {
				for (String name : exclude) {
					nameList.remove(name);
				}
			}
			// Sorting uses String natural order, which is case-sensitive, so uppercase names come
			// before lowercase ones. For params {b=2, a=1} and secret S the hashed text is
			// S&a=1&b=2&S.
			Collections.sort(nameList);

			builder.append(secrect);
			builder.append("&");
			for (String name : nameList) {
				builder.append(name).append("=").append(params.get(name))
						.append("&");
			}
			builder.append(secrect);

			result = SignUtils.toHex(SignUtils.sha1(builder.toString()));
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	public static byte[] sha1(String data) throws IOException {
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

	public static String toHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF turns negative bytes positive, and a single hex digit is padded,
			// so 0x0A becomes 0A; each byte gives two uppercase characters.
			String s = Integer.toHexString(bytes[i] & 0xFF);

			if (s.length() == 1) {
				builder.append("0");
			}

			builder.append(s.toUpperCase());
		}

		return builder.toString();
	}

	/**
	 * Parameters appear in the map's iteration order, with keys left unencoded and values
	 * URL-encoded as UTF-8.
	 */
	public static String buildUrl(String url, Map<String, String> params) {
		StringBuilder builder = new StringBuilder();
		builder.append(url);
		builder.append("?");

		String paramsSpan = "";

		for (Iterator<Map.Entry<String, String>> i = params.entrySet()
				.iterator(); i.hasNext();) {
			Map.Entry<String, String> entry = i.next();

			builder.append(paramsSpan);
			builder.append(entry.getKey());
			builder.append("=");

			String value = "";
			try {
				value = URLEncoder.encode(entry.getValue(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}

			builder.append(value);

			paramsSpan = "&";
		}

		return builder.toString();
	}
}
