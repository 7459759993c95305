/*
 * Session API taking a context and URL plus params and an error callback; the shown methods
 * perform no work.
 */
package cn.gardario.proguard;

import android.content.Context;

import java.util.HashMap;

public class ClientSession{
	
	public ClientSession(Context context, String url) {
	}
	
	public void setParams(HashMap<String, String> params){
	}
	
	public void setErrorCallback(ErrorCallback callback){
	}
	
	public void start() {
	}
}
