/*
 * Declares operations for entering, leaving and switching a voice scene to free text, plus
 * handlers for unknown and confirm messages.
 */
package cn.gardario.vui.fullvoice;

public interface IFullVoiceOperate {

	public void setFullVoiceListener(Object listener);
	
	public void inScene(String scene, String text);
	
	public void setSceneFreeText();
	
	public void exitScene(String text);
	
	public void onUnknownMessage(String key, String value);
	
	public void onConfirmMessage(String key, String value);
}
