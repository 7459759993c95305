/*
 * Registered by VuiPreference.init(); onUpdate re-reads VUI fields through load().
 */
package cn.gardario.preference;

final class VuiPreferenceListener implements IUpdatePreferenceListener {
	public void onUpdate() {
		VuiPreference.load();
	}
}
