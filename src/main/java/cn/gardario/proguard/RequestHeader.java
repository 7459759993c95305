/*
 * Builds the header values for a log upload. The device and app fields are DES-encrypted with the
 * secret key into hex, then that hex is signed.
 */
package cn.gardario.proguard;

public class RequestHeader {
	public String encodedParams = "";
	public String signature = "";
	
	private static String buildParams(RequestInfo info){
		// Values are concatenated without URL encoding, and a null field becomes the text "null".
		String rawParams = "id=" + info.deviceId
				+ "&os="+info.osName
				+ "&sv="+info.sdkVersion
				+ "&an="+info.packageName
				+ "&av="+info.appVersion
				+ "&net="+info.netType;
		
		return DesCipher.encryptText(rawParams, info.secretKey);
	}
	
	private static String sign(String param,String mac,String appKey){
		// The mac argument receives the secret key, so the signed string is secretKey, then
		// encodedParams, then appKey.
		String sn = SignatureUtil.sign(mac + param + appKey);
		return sn;
	}
	
	public RequestHeader(RequestInfo info){
		// Must run before sign, which reads encodedParams.
		this.encodedParams = buildParams(info);
		this.signature = sign(encodedParams, info.secretKey, info.appKey);
	}
}
