/*
 * Mirrors recognizer settings from PrivatePreference into static fields: type, recording folder
 * and mute, domain, voice-activity timeouts, sample rates, NLU version, scenario and timeouts.
 * init loads them and registers a listener, so every preference update reloads the whole set.
 */
package cn.gardario.preference;

public class RecognizerPreference {
	public static String recognizerType = "RECOGNIZER_TYPE_MIX";
	public static String recordingFolder = "";
	public static boolean recordingMute = false;
	public static String asrRecognizerDomain = "";
	public static int vadTimeoutBeforeTalk = 3000;
	public static int vadTimeoutAfterTalk = 1000;
	public static int recordingSampleRate = 16000;
	public static int uploadSampleRate = 16000;
	public static String nluVersion = "2.0";
	public static int netGetResultTimeout = 30000;
	public static int nluConnectTimeout = 3000;
	public static int nluReadTimeout = 1000;
	public static String nluParamScenario = "";
	public static int frontResetCacheByteTime = 0;

	/**
	 * Most lookups fall back to the field's current value, so a missing key keeps the last loaded
	 * setting.
	 */
	private static void loadValues() {
		recognizerType = PrivatePreference
				.getValue("recognizer_type", recognizerType);
		recordingFolder = PrivatePreference.getValue("recording_folder",
				recordingFolder);
		// Unlike the lookups around it, this one falls back to the constant false rather than the
		// current value.
		recordingMute = PrivatePreference.getBooleanValue("recording_mute",
				false);
		asrRecognizerDomain = PrivatePreference.getValue(
				"asr_recognizer_domain", asrRecognizerDomain);
		String s1 = PrivatePreference.getValue("vad_timeout_before_talk",
				String.valueOf(vadTimeoutBeforeTalk));
		// A non-numeric string is ignored and the field keeps its prior number; for example, "3s"
		// leaves vadTimeoutBeforeTalk at 3000.
		try {
			vadTimeoutBeforeTalk = Integer.parseInt(s1);
		} catch (Exception e) {
		}
		String s2 = PrivatePreference.getValue("vad_timeout_after_talk",
				String.valueOf(vadTimeoutAfterTalk));
		try {
			vadTimeoutAfterTalk = Integer.parseInt(s2);
		} catch (Exception e) {
		}
		String s3 = PrivatePreference.getValue("recording_sample_rate",
				String.valueOf(recordingSampleRate));
		try {
			recordingSampleRate = Integer.parseInt(s3);
		} catch (Exception e) {
		}
		String s4 = PrivatePreference.getValue("upload_sample_rate",
				String.valueOf(uploadSampleRate));
		try {
			uploadSampleRate = Integer.parseInt(s4);
		} catch (Exception e) {
		}

		nluVersion = PrivatePreference.getValue("nlu_version", nluVersion);
		nluParamScenario = PrivatePreference.getValue("nlu_param_scenario",
				nluParamScenario);
		String s5 = PrivatePreference.getValue("net_get_result_timeout",
				String.valueOf(netGetResultTimeout));
		try {
			netGetResultTimeout = Integer.parseInt(s5);
		} catch (Exception e) {
		}

		// These three use getIntegerValue; a NumberFormatException is printed and the field keeps
		// its prior value.
		try {
			nluConnectTimeout = PrivatePreference.getIntegerValue(
					"nlu_connect_timeout", nluConnectTimeout);
		} catch (java.lang.NumberFormatException e) {
			e.printStackTrace();
		}

		try {
			nluReadTimeout = PrivatePreference.getIntegerValue(
					"nlu_read_timeout", nluReadTimeout);
		} catch (java.lang.NumberFormatException e) {
			e.printStackTrace();
		}

		try {
			// Falls back to 0, not to the current value.
			frontResetCacheByteTime = PrivatePreference.getIntegerValue(
					"front_reset_cache_byte_time", 0);
		} catch (java.lang.NumberFormatException e) {
			e.printStackTrace();
		}
	}

	public static void init() {
		loadValues();

		PrivatePreference.addUpdateListener(new IUpdatePreferenceListener() {
			public void onUpdate() {
				loadValues();
			}
		});
	}
}
