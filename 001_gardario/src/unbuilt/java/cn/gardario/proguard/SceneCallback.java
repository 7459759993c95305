/*
 * Callbacks for entering and leaving a scene and for scene messages given as JSON text.
 */
package cn.gardario.proguard;

public interface SceneCallback {
	
	public void onEnterScene(String sceneProtocal);
	
	public void onExitScene(String sceneUdid);

	public void onSceneMessage(String jsonTxt);

}
