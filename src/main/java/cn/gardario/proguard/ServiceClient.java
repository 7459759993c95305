/*
 * Client API built from a context and URL with callback, start and stop; the shown methods do
 * nothing.
 */
package cn.gardario.proguard;

import android.content.Context;

public class ServiceClient{

	public ServiceClient(Context context, String url) {
	}

	public void setCallback(RequestCallback callback) {
	}

	public void start() {
	}

	public void stop() {
	}
	
}
