/*
 * Builds SHA-1 request signatures and query URLs from parameter maps. signExcluding sorts the keys
 * that are not excluded and joins them as key=value pairs between two copies of the secret. It
 * then hashes the UTF-8 bytes with sha1 and renders the digest as uppercase hex with toHex.
 * buildUrl appends the map's entries to a base URI, URL-encoding each value but keeping commas as
 * separators.
 */
package cn.gardario.proguard;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SignUtil {
    public static String sign(Map dict, String secretKey) {
        return signExcluding(dict, null, secretKey);
    }

    public static String signExcluding(Map dict, List excludeKeys, String secretKey) {
        try {
            StringBuilder sb = new StringBuilder();
            // The keys are copied into a new list, so removing excluded keys leaves the caller's
            // map unchanged.
            List keys = new ArrayList<String>(dict.size());
            keys.addAll(dict.keySet());
            if (excludeKeys != null && excludeKeys.size() > 0) {
                for (String key : (List<String>) excludeKeys) {
                    keys.remove(key);
                }
            }
            // Sorting makes the signature independent of the map's iteration order. Keys and
            // values are cast to String, so any other type throws ClassCastException.
            Collections.sort(keys);
            sb.append(secretKey).append("&");
            for (String key : (List<String>)keys) {
                String value = (String) dict.get(key);
                // Secret S and the map {b=2, a=1} give S&a=1&b=2&S before hashing.
                sb.append(key).append("=").append(value).append("&");
            }
            sb.append(secretKey);
            return toHex(sha1(sb.toString()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The empty result is returned only when SHA-1 or UTF-8 is unavailable.
        return "";
    }

    public static byte[] sha1(String text) throws IOException {
        MessageDigest msgDigest = null;
        try {
            msgDigest = MessageDigest.getInstance("SHA-1");
            return msgDigest.digest(text.getBytes("UTF-8"));
        } catch (GeneralSecurityException e) {
            // The missing-algorithm error is wrapped as an IOException, so callers catch a single
            // exception type.
            throw new IOException(e.getMessage());
        }
    }

    public static String toHex(byte[] buffer) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buffer.length; i++) {
            // Masking with 0xFF keeps negative bytes from sign-extending, and a leading zero pads
            // single digits, so every byte becomes two characters, for example 0x0a becomes 0A.
            String shex = Integer.toHexString(buffer[i] & 0xFF);
            if (shex.length() == 1) sb.append("0");
            sb.append(shex.toUpperCase());
        }
        return sb.toString();
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String encodeValue(String value) {
        StringBuilder sb = new StringBuilder();
        // Each element is encoded on its own and rejoined with literal commas, so "a b,c" becomes
        // a+b,c rather than a+b%2Cc. split drops trailing empty elements, so "a," becomes a.
        if (value.contains(",")) {
            String[] array = value.split(",");
            String sep = "";
            for (String element : array) {
                sb.append(sep + urlEncode(element));
                sep = ",";
            }
        } else {
            sb.append(urlEncode(value));
        }
        return sb.toString();
    }

    public static String buildUrl(String baseUri, Map params) {
        StringBuilder sb = new StringBuilder();
        sb.append(baseUri).append("?");
        String sep = "";
        // Keys are not encoded and follow the map's iteration order. An empty map yields the base
        // URI followed by a bare "?".
        for (String key : (Set<String>)params.keySet()) {
            sb.append(sep).append(key).append("=");
            String value = encodeValue((String) params.get(key));
            sb.append(value);
            sep = "&";
        }
        return sb.toString();
    }
}
