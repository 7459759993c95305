/*
 * Signs request parameters and assembles the URL that carries them. The signature is the uppercase
 * hex SHA-1 of the secret-wrapped, name-sorted parameter string, computed over raw values, while
 * buildUrl URL-encodes each value separately.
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

public class UrlSigner {

    /** 
      * 签名算法<br/>
      * appSig = HEX(SHA1("${appSecret}&${sortedParamList}&${appSecret}"))<br/>
      * 拼装sortedParamList：将参数名按字符串排序，拼成字符串 ${param1}=${value1}&${param2}=${value2}&...
      * @param params 参数列表
      * @param secret 秘钥
      * @return 签名算法签出的sign
    */
    public static String sign(Map<String,String> params, String secret) {
        return signExcluding(params, null, secret);
    }
    
    /** 
      * 签名算法<br/>
      * appSig = HEX(SHA1("${appSecret}&${sortedParamList}&${appSecret}"))<br/>
      * 拼装sortedParamList：将参数名按字符串排序，拼成字符串 ${param1}=${value1}&${param2}=${value2}&...
      * @param params 参数列表
      * @param excludeParams 不参与签名的参数名
      * @param secret 秘钥
      * @return 签名算法签出的sign
    */
    public static String signExcluding(Map<String,String> params,List<String> excludeParams, String secret) {
        try {
            StringBuilder sb = new StringBuilder();
            // The keys are copied, so removing excluded names leaves the caller's map untouched.
            List<String> keys = new ArrayList<String>(params.size());
            keys.addAll(params.keySet());
            // 去掉不参与签名的参数
            if (excludeParams != null && excludeParams.size()>0) {
                for(String s : excludeParams) {
                    keys.remove(s);
                }
            }
            // 按字段名排序
            Collections.sort(keys);
            sb.append(secret).append("&");
            for(String key : keys) {
                // Values are appended unencoded, and a null value is written as the text "null".
                // With params v=1 and appKey=k and secret S, this builds "S&appKey=k&v=1&S".
                sb.append(key).append("=").append(params.get(key)).append("&");
            }
            sb.append(secret);
            
            // HEX(SHA1("${appSecret}&${sortedParamList}&${appSecret}"))
            byte[] bytes = sha1(sb.toString());
            String value = toHex(bytes);
            return value;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
    
    /** 
      * SHA1计算
      */
    public static byte[] sha1(String value) throws IOException {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (GeneralSecurityException e) {
            // A missing algorithm surfaces as IOException, which signExcluding turns into an empty
            // result.
            throw new IOException(e.getMessage());
        }
        return md.digest(value.getBytes("UTF-8"));
    }
    
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<bytes.length;i++) {
            // Masking with 0xFF maps a negative byte into 0 to 255: -1 becomes "ff", and 10
            // becomes "a", padded to "0A". SHA-1's 20 bytes therefore give 40 uppercase
            // characters.
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                sb.append("0");
            }
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }

    /** 
      * 按定义参数，生成完整的URL串
     * @param url 基础URL
     * @param params 请求参数键值对
     * @return 完整的URL串
      */
    public static String buildUrl(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        sb.append(url).append("?");
        // Empty before the first pair, so no separator follows the question mark.
        String delime = "";
        // Parameters follow the map's own iteration order, not the sorted order used for signing,
        // and keys are written unencoded.
        for(Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(delime).append(entry.getKey()).append("=");
            String value = "";
            try {
                value = URLEncoder.encode(entry.getValue(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            sb.append(value);
            delime = "&";
        }
        return sb.toString();
    }
}
