/*
 * Request-style API for streamed PCM audio, configured through setters before send; the shown
 * methods do no work and keep no state.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.HashMap;

public class AudioStreamRequest{

	public AudioStreamRequest(String url) {
	}
	
	public void setParams(HashMap<String, String> params){
	}
	
	public void setCallback(RequestCallback recoCallback){
	}

	public void setStreamConfig(int channelCount, int streamType, ArrayList<byte[]> pcmList,
			int byteCount) {
	}
	
	public void send() {
	}

}
