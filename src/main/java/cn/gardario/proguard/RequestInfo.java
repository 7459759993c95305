/*
 * Plain holder whose fields all start as empty strings, so an unset field is "" rather than null.
 */
package cn.gardario.proguard;

/**
 * What a log-server request says about the device and the app (sent in the request header).
 */
public class RequestInfo {
	public String deviceId = "";
	public String osName = "";
	public String sdkVersion = "";
	public String packageName = "";
	public String appVersion = "";
	public String netType = "";
	public String appKey = "";
	public String secretKey = "";
}
