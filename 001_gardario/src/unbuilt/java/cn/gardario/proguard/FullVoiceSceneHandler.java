/*
 * Contract for registering a listener and for entering, switching to free text, messaging and
 * leaving a voice scene; the listener is passed as a plain Object.
 */
package cn.gardario.proguard;

import java.util.ArrayList;

public interface FullVoiceSceneHandler {


    void setFullVoiceCenterListener(Object listener);

    void inScene(String sceneUdid,
                        ArrayList sceneCommands, ArrayList sceneType, boolean useAsr, boolean isUpload);

    void setSceneFreeText();

    void exitScene();

    void onFullVoiceSceneMessage(String jsonTxt);

}
