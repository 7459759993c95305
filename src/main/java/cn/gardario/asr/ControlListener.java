package cn.gardario.asr;

/**
 * Receives requests to toggle far-field mode and to start or stop.
 */
public interface ControlListener extends BaseCallback {
	void setFarField(boolean isFarField);

	void onStart();

	void onStop();
}
