/*
 * Keeps recognizer settings as static fields that other code reads directly: type, recording
 * folder and sample rates, mute flag, NLU version and timeouts, VAD and network result timeouts.
 * init() runs load() and then registers a listener that reruns load() on a preference update.
 * load() overwrites each field from PrivatePreference, passing the field's current value as the
 * fallback for every key except recording_mute.
 */
package cn.gardario.preference;

public class RecognizerPreference {
	/**
	 * 识别时的Recognizer类型
	 */
	public static String recognizerType = "RECOGNIZER_TYPE_MIX";

	/**
	 * 识别过程中录音文件的保存目录，字符串。
	 */
	public static String recordingFolder = "";

	/**
	 * 识别领域。
	 */
	public static String recognizerDomain = "";
	
	/**
	 * 语义解析服务版本。
	 */
	public static String nluVersion = "2.0";
	
	public static int nluConnectTimeout = 3000; 
	
	public static int nluReadTimeout = 1000;

	/**
	 * 用户说话前的vad超时，单位ms。
	 */
	public static int vadTimeoutBeforeTalk = 3000;

	/**
	 * 用户说话后的vad超时，单位ms。
	 */
	public static int vadTimeoutAfterTalk = 1000;
	
	/**
	 * 网络结果超时
	 */
	public static int netGetResultTimeout = 30000;

	/**
	 * 识别过程中录音文件的录音的采样率。
	 */
	public static int recordingSampleRate = 16000;

	/**
	 * 识别过程中录音文件的上传时的采样率。
	 */
	public static int uploadSampleRate = 16000;

	/**
	 * 录音过程是否静音的设置
	 */
	public static boolean recordingMute = false;

	public static void init() {
		load();
		PrivatePreference.addUpdateListener(new RecognizerPreferenceListener());
	}

	static void load() {
		recognizerType = PrivatePreference.getValue("recognizer_type",
				recognizerType);
		recordingFolder = PrivatePreference.getValue("recording_folder",
				recordingFolder);
		// The fallback here is the literal false rather than the field's current value.
		recordingMute = PrivatePreference.getBooleanValue("recording_mute",
				false);
		nluVersion = PrivatePreference.getValue("nlu_version",
				nluVersion);
		recognizerDomain = PrivatePreference.getValue("recognizer_domain",
				recognizerDomain);
		String value = PrivatePreference.getValue("vad_timeout_before_talk",
				String.valueOf(vadTimeoutBeforeTalk));
		// Integer settings are fetched as strings and parsed; any exception is swallowed and the
		// field keeps its previous value, e.g. "3s" leaves vadTimeoutBeforeTalk at 3000 on first
		// load, and null or empty strings also fail Integer.parseInt and are ignored.
		try {
			vadTimeoutBeforeTalk = Integer.parseInt(value);
		} catch (Exception ex) {
		}
		value = PrivatePreference.getValue("vad_timeout_after_talk",
				String.valueOf(vadTimeoutAfterTalk));
		try {
			vadTimeoutAfterTalk = Integer.parseInt(value);
		} catch (Exception ex) {
		}
		value = PrivatePreference.getValue("recording_sample_rate",
				String.valueOf(recordingSampleRate));
		try {
			recordingSampleRate = Integer.parseInt(value);
		} catch (Exception ex) {
		}
		value = PrivatePreference.getValue("upload_sample_rate",
				String.valueOf(uploadSampleRate));
		try {
			uploadSampleRate = Integer.parseInt(value);
		} catch (Exception ex) {
		}
		value = PrivatePreference.getValue("net_get_result_timeout",
				String.valueOf(netGetResultTimeout));
		try {
			netGetResultTimeout = Integer.parseInt(value);
		} catch (Exception ex) {
		}
		// These two use getIntegerValue instead; if it throws NumberFormatException the trace is
		// printed and the field keeps its value, while any other exception leaves load() early.
		try {
			nluConnectTimeout = PrivatePreference.getIntegerValue("nlu_connect_timeout",
					nluConnectTimeout);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		try {
			nluReadTimeout = PrivatePreference.getIntegerValue("nlu_read_timeout",
					nluReadTimeout);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
}
