/*
 * Builds the signed iss.getTalk request URL for a text, or returns an empty string when the text
 * is null or empty.
 */
package cn.gardario.proguard;

import java.util.HashMap;
import java.util.Map;

public class TalkRequestBuilder {
    public static String buildTalkUrl(String baseUrl, String appKey, String secrect,String udid, String version, String gps, 
            String v, String talk, String history) {
        if(null == talk || talk.equals("")) {
            return "";
        }
        
        Map<String,String> params = new HashMap<String,String>();
        
        params.put("appKey", appKey);
        params.put("method", "iss.getTalk");
        params.put("v", v);
        params.put("udid", udid);
        params.put("gps", gps);
        params.put("version", version);
        params.put("text", talk);
        params.put("history", history);
        String appSign = UrlSigner.sign(params, secrect);
        // appSig is added only after signing, so it is not one of the signed parameters but does
        // appear in the URL.
        params.put("appSig", appSign);
        // 拼装URL
        String url = UrlSigner.buildUrl(baseUrl, params);
        return url;
    }
}
