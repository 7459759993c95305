/*
 * Request-style API for audio: construct with a URL, set params, callback and server, then send;
 * none of the shown bodies keep state.
 */
package cn.gardario.proguard;

import java.util.HashMap;

public class AudioRequest{

	public AudioRequest(String url) {
		super();
	}
	
	public void setParams(HashMap<String, String> params){
		
	}
	
	public void setCallback(RequestCallback recoCallback){
		
	}

	public void setServerInfo(String ip, int port) {
		
	}
	
	public void send() {
	
	}

}
