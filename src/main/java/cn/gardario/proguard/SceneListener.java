/*
 * Receives scene entry, exit and messages passed on by the broadcast receiver.
 */
package cn.gardario.proguard;

public interface SceneListener {

	public void inScene(String text);

	public void exitScene(String text);
	
	public void onSceneMessage(String protocal);

}
