/*
 * Voice assistant event callbacks: init and data readiness, session and recording start/stop,
 * cancel, text results, protocol strings and volume updates.
 */
package cn.gardario.vui.assistant;

public interface IVoiceAssistantListener {
    void onInitDone();
	void onDataDone();
    void onStart();
    void onRecordingStart();
    void onStop();
    void onRecordingStop();
    void onCancel();
    void onResult(String result);
    void onProtocal(String protocal);
    void onSessionProtocal(String protocal);
    void onVolumeUpdate(int volume);
}
