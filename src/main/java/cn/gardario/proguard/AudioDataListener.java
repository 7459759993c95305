/*
 * Callback that receives a slice of an audio byte buffer.
 */
package cn.gardario.proguard;

public interface AudioDataListener {
	public void onAudioData(byte [] audio, int offset, int length);
}
