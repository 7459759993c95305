/*
 * Registered by GrammarPreference.init(); onUpdate re-reads grammar fields through load().
 */
package cn.gardario.preference;

final class GrammarPreferenceListener implements IUpdatePreferenceListener{
	public void onUpdate() {
		GrammarPreference.load();
	}
}
