/*
 * Receives the results of a voice scene: finished commands, finished free text and scene
 * protocols.
 */
package cn.gardario.vui.fullvoice;

public interface IFullVoiceListener {

	public void onSceneCommandDone(String protocol);
	
	public void onSceneFreeTextDone();
	
	public void onSceneProtocol(String protocol);
}
