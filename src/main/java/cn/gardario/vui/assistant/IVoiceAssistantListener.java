/*
 * Callbacks a voice assistant reports through: initialization and data readiness, session and
 * recording start and stop, cancel, results and protocol strings, volume levels and active status.
 */
package cn.gardario.vui.assistant;

public interface IVoiceAssistantListener {
	
	public void onInitDone();
	
	public void onDataDone();

	public void onStart();

	public void onRecordingStart();
	
	public void onStop();
	
	public void onRecordingStop();

	public void onCancel();

	public void onResult(String result);
	
	public void onProtocal(String protocal);

	public void onSessionProtocal(String sessionProtocal);
	
	public void onVolumeUpdate(int volume);
	
	public void onActiveStatusChanged(int errorCode);
	
	public void isActive(boolean isActive);
}
