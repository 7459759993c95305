/*
 * Holder API whose getters return null and whose setHost has no effect.
 */
package cn.gardario.proguard;

import java.net.Socket;
import java.util.HashMap;

public class SocketHolder {
	public HashMap<String, Object> getParams(){
		return null;
	}
	public void setHost(String host){
		
	}
	public Socket getSocket() {
		return null;
	}
}
