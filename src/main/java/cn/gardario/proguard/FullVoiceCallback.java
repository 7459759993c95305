/*
 * Receives a recognized text with its protocol, scene completion, and cancellation.
 */
package cn.gardario.proguard;

public interface FullVoiceCallback {

	public void onTalkResult(String text, String protocal);

	public void onSceneDone(String protocal);

	public void onCancel();

}
