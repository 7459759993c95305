/*
 * Callbacks for talk results, the scene going idle and a finished scene command.
 */
package cn.gardario.proguard;

public interface FullVoiceCenterListener {
	void onTalkResult(String talkResult, String protocal);
	
	void onSceneIdle();
	
	void onSceneCommandDone(String tag);

}
