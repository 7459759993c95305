/*
 * VuiSettings exposes static fields that are first loaded from PrivatePreference by initialize.
 * After that, they follow each later setValue with no further initialize call.
 */
package cn.gardario.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.gardario.preference.PrivatePreference;
import cn.gardario.preference.VuiSettings;

@RunWith(RobolectricTestRunner.class)
public class TalkSettingsTest {

	@Test
	public void settingsLoadFromPrivatePreferenceAndFollowItsUpdates() {
		PrivatePreference.init(RuntimeEnvironment.getApplication());
		// The mode is stored before initialize so the check below shows it was read at load time.
		PrivatePreference.setValue("vui_recognizer_mode", "OFFLINE_ONLY");
		VuiSettings.initialize();
		try {
			assertEquals("OFFLINE_ONLY", VuiSettings.recognizerMode);

			// No re-initialize happens between these writes and the assertions, so the fields must
			// pick up the updates themselves.
			PrivatePreference.setValue("open_multicast_lock", "false");
			PrivatePreference.setValue("full_voice_switch", "ON");
			assertFalse(VuiSettings.openMulticastLock);
			assertEquals("ON", VuiSettings.fullVoiceSwitch);
		} finally {
			// the settings are static: later tests start from the defaults again
			PrivatePreference.setValue("vui_recognizer_mode", "DEFAULT");
			PrivatePreference.setValue("open_multicast_lock", "true");
			PrivatePreference.setValue("full_voice_switch", "OFF");
		}
	}
}
