/*
 * Registered by RecognizerPreference.init(); onUpdate re-reads recognizer fields through load().
 */
package cn.gardario.preference;

final class RecognizerPreferenceListener implements IUpdatePreferenceListener {
	public void onUpdate() {
		RecognizerPreference.load();
	}
}
