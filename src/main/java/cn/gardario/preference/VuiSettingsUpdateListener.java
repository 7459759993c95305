/*
 * Every onUpdate call rereads all of VuiSettings through loadFromPreferences, because the callback
 * does not say which key changed.
 */
package cn.gardario.preference;

/**
 * Reloads VuiSettings whenever PrivatePreference reports an update.
 */
final class VuiSettingsUpdateListener implements IUpdatePreferenceListener {
	public void onUpdate() {
		VuiSettings.loadFromPreferences();
	}
}
