/*
 * Screen side of a scene. It receives entry with the command and type lists, exit, free-text mode
 * and display messages, plus the result callback.
 */
package cn.gardario.proguard;

import java.util.ArrayList;

public interface FullVoiceSceneView {

	public void setFullVoiceCenterListener(Object callback);

	public void inScene(String udid, ArrayList list1, ArrayList list2, boolean flag1, boolean flag2);

	public void setSceneFreeText();

	public void exitScene();

	public void onFullVoiceSceneMessage(String protocal);

}
