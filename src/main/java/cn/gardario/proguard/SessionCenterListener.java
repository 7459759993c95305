/*
 * One callback per result; requestId lets the receiver match each result to its request.
 */
package cn.gardario.proguard;

/**
 * Receives a JSON result tagged with its domain and request id.
 */
public interface SessionCenterListener {
	void onResult(String jsonString, String domain, String requestId);
}
