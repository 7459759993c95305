/*
 * Holds the voice-interface configuration as public static fields with built-in defaults, and
 * refreshes them from PrivatePreference. initialize runs loadFromPreferences once and then
 * registers a VuiSettingsUpdateListener with PrivatePreference. Each load reads one key per field,
 * mostly using the field's current value as the fallback, so an absent key keeps the default or
 * last loaded value. Numeric strings that fail to parse are dropped the same way. The fields are
 * shared mutable static state with no locking around a reload.
 */
package cn.gardario.preference;

public class VuiSettings {

	/**
	 * Loaded from the key vui_recognizer_mode, whose name does not match the field name.
	 */
	public static String recognizerMode = "DEFAULT";
	public static String wakeupSwitch = "OFF";
	public static String wakeupLogFileName = "wakeup_log.txt";
	public static String updateSwitch = "ON";
	/**
	 * The %sdcard% token is kept in the default; loadFromPreferences passes the value, stored or
	 * default, through PrivatePreference.transPath.
	 */
	public static String updateFolder = "%sdcard%/GardaRio/vui/update/";
	/**
	 * Stays null until update_server_domain holds a non-empty string, which is then converted by
	 * PrivatePreference.str2IntArray.
	 */
	public static int[] updateServerDomain = null;
	/**
	 * Not read by loadFromPreferences, so only code assigning it directly changes this value.
	 */
	public static String onlineSwitch = "ON";
	public static String netDataUpload = "ON";
	public static int netDataItemSize = 1000;
	
	public static String wakeupCommand = "";
	public static String wakeupRecordingFolder = "";
	public static String wakeupLogFolder = "";
	/**
	 * Read as text and parsed with Double.parseDouble; the fallback string is
	 * String.valueOf(-8.0), which is "-8.0" and parses back to -8.0.
	 */
	public static double wakeupBenchmark = -8.0;
	
	public static String settingDefineFile = "setting.mg";
	
	/**
	 * Like updateFolder, the %files% token is kept here and the value is passed through transPath
	 * on every load.
	 */
	public static String grammarDatFolder = "%files%/GardaRio/grammar/";
	public static String resumeFile = "resume.mg";
	public static String grammarDatExtension = "dat";
	
	public static String grammarMgFile = "";
	
	public static String projectVendor = "";
	public static String projectType = "";
	public static String vuiDistributors = "";
	public static String vuiType = "VUI_TYPE_RECOGNIZER";
	public static String vuiStatus = "VUI_STATUS_NOMAL";
	public static String vuiNewChannel = "OFF";
	
	/**
	 * Every socket value below is parsed from a string with a fallback of its own current value;
	 * vuiSocketTimeoutDefault is the only one with no preference key.
	 */
	public static int vuiSocketPort = 9999;
	public static int vuiSocketSoTimeout = 100000;
	public static int vuiSocketTimeoutDefault = 10000;
	public static int vuiSocketReconnectTimes = 3;
	public static int vuiSocketConnectTimeout = 5000;
	public static int vuiSocketServerHeartbeatTimeout = 100000;
	public static int vuiSocketClientHeartbeatTimeout = 100000;
	public static int vuiSocketHeartbeatInterval = 2000;
	/**
	 * Whether the control side holds UPnP discovery open while scanning; when on, stopping the
	 * scanner also stops discovery.
	 */
	public static boolean openMulticastLock = true;
	
	/**
	 * The rc codes differ per case: 1000 and 1001 for the two no-result replies, 1002 for the
	 * offline error and 1003 for the unreliable result. The last two put {0} into their text
	 * field.
	 */
	public static String onlineNoResultProtocol = "{\"rc\":1000,\"text\":\"\",\"service\":\"cn.gardario.error\",\"general\":{\"type\":\"T\",\"text\":\"您说的太少了，请再说一遍\"},\"history\":\"cn.gardario.error\"}";
	public static String offlineNoResultProtocol = "{\"rc\":1001,\"text\":\"\",\"service\":\"cn.gardario.error\",\"general\":{\"type\":\"T\",\"text\":\"您说的可能太少了，请再说一遍！\"},\"history\":\"cn.gardario.error\"}";
	public static String offlineErrorResultProtocol = "{\"rc\":1002,\"text\":\"{0}\",\"service\":\"cn.gardario.error\",\"general\":{\"type\":\"T\",\"text\":\"对不起，我不明白您说的意思，如果有网络的话，我会表现的比现在更好哦！\"},\"history\":\"cn.gardario.error\"}";
	public static String offlineUnreliableResult = "{\"rc\":1003,\"text\":\"{0}\",\"service\":\"cn.gardario.error\",\"general\":{\"type\":\"T\",\"text\":\"我不确定您说的是什么，如果有网络的话，我会表现的更好哦！\"},\"history\":\"cn.gardario.error\"}";
	/**
	 * Carries two placeholders, {0} for text and {1} for the general text. Neither full-voice
	 * string below is reloaded from preferences, unlike the four error strings above.
	 */
	public static String fullvoiceResultTemplate = "{\"rc\":0,\"text\":\"{0}\",\"service\":\"DOMAIN_FULLVOICE\",\"general\":{\"type\":\"DOMAIN_FULLVOICE_SHOW\",\"text\":\"{1}\"},\"history\":\"DOMAIN_FULLVOICE\"}";
	public static String fullvoiceUnsupportedProtocol = "{\"rc\":0,\"text\":\"{0}\",\"service\":\"DOMAIN_FULLVOICE\",\"general\":{\"type\":\"DOMAIN_FULLVOICE_SHOW\",\"text\":\"暂不支持您说的命令\"},\"history\":\"DOMAIN_FULLVOICE\"}";
	public static String vuiFullvoiceMessageType = "BROADCAST";
	public static String vuiFullvoiceCategory = "";
	
	public static String defaultGrammarFile = "default_grammar.dat";
	/**
	 * Has no preference key; loadFromPreferences only passes the current value through transPath.
	 */
	public static String defaultGrammarFolder = "%files%/GardaRio/default/";
	public static String customGrammarDat = "";
	
	public static int activateLimitDay = 15;
	/**
	 * Kept as a plain string; loadFromPreferences reads it back as text without parsing it.
	 */
	public static String activateLimitDate = "2014-10-01";
	public static String notActivatedMessage = "没有激活，请联网免费激活后使用";
	
	public static String sceneSwitch = "ON";
	public static String fullVoiceSwitch = "OFF";
	
	public static String grammarMergeSwitch = "ON";
	
	public static int wakeupVadTimeoutBeforeTalk = 15000;
	public static int wakeupVadTimeoutAfterTalk = 300;
	
	/**
	 * Domains start as null, but keys and the secret start as a one-element array { 0 }. Each is
	 * replaced only when its key holds a non-empty string.
	 */
	public static int[] asrServiceDomain = null;

	/**
	 * Access key for the ASR service
	 */
	public static int[] asrServiceKey = { 0 };
	
	public static int[] nluServiceDomain = null;
	
	/**
	 * Access key for the NLU service
	 */
	public static int[] nluServiceAppkey = { 0 };
	
	public static int[] nluServiceSecret = { 0 };
	
	public static String nluVersion = "2.0";
	
	/**
	 * Unlike most fields, a reload falls back to 0, not the current value, so an absent
	 * recording_timeout key resets it.
	 */
	public static int recordingTimeout = 0;

	/**
	 * Package-private, and it can run again after initialize; each pass writes every field it
	 * reads. Parse failures are swallowed, so a bad stored number such as "abc" for
	 * vui_socket_port raises NumberFormatException inside the try and vuiSocketPort stays at 9999.
	 */
	static void loadFromPreferences() {
		onlineNoResultProtocol = PrivatePreference.getValue("online_no_result_protocal", onlineNoResultProtocol);
		offlineNoResultProtocol = PrivatePreference.getValue("offline_no_result_protocal", offlineNoResultProtocol);
		offlineErrorResultProtocol = PrivatePreference.getValue("offline_error_result_protocal", offlineErrorResultProtocol);
		offlineUnreliableResult = PrivatePreference.getValue("offline_unreliable_result", offlineUnreliableResult);
		
		projectVendor = PrivatePreference.getValue("project_vendor", projectVendor);
		vuiDistributors = PrivatePreference.getValue("vui_distributors", vuiDistributors);
		projectType = PrivatePreference.getValue("project_type", projectType);
		vuiType = PrivatePreference.getValue("vui_type", vuiType);
		vuiStatus = PrivatePreference.getValue("vui_status", vuiStatus);

		recognizerMode = PrivatePreference.getValue("vui_recognizer_mode", recognizerMode);

		wakeupSwitch = PrivatePreference.getValue("wakeup_switch", wakeupSwitch);
		wakeupCommand = PrivatePreference.getValue("wakeup_command", wakeupCommand);
		wakeupRecordingFolder = PrivatePreference.getValue("wakeup_recording_folder", wakeupRecordingFolder);
		wakeupLogFolder = PrivatePreference.getValue("wakeup_log_folder", wakeupLogFolder);
		vuiNewChannel = PrivatePreference.getValue("vui_new_channel", vuiNewChannel);
		
		// The fallback is the literal "ON", not the field, so a reload with net_data_upload absent
		// sets it back to ON even if it held another value.
		netDataUpload = PrivatePreference.getValue("net_data_upload", "ON");

		updateSwitch = PrivatePreference.getValue("update_switch", updateSwitch);
		updateFolder = PrivatePreference.getValue("update_folder", updateFolder);
		// The stored or default path is converted only after it is read, so the field always ends
		// up holding the transPath result.
		updateFolder = PrivatePreference.transPath(updateFolder);

		customGrammarDat = PrivatePreference.getValue("custom_grammar_dat", customGrammarDat);
		customGrammarDat = PrivatePreference.transPath(customGrammarDat);

		// No getValue call precedes this, so only the default path, or a value assigned elsewhere,
		// is converted.
		defaultGrammarFolder = PrivatePreference.transPath(defaultGrammarFolder);

		grammarDatFolder = PrivatePreference.getValue("grammar_dat_folder", grammarDatFolder);
		grammarDatFolder = PrivatePreference.transPath(grammarDatFolder);

		settingDefineFile = PrivatePreference.getValue("setting_define_file", settingDefineFile);
		grammarMgFile = PrivatePreference.getValue("grammar_mg_file", grammarMgFile);
		
		grammarMergeSwitch = PrivatePreference.getValue("grammar_merge_switch", grammarMergeSwitch);

		// An empty string is the fallback so that an absent key can be told apart; in that case
		// asrServiceDomain keeps its earlier value instead of being passed through str2IntArray.
		String asrServiceDomainStr = PrivatePreference.getValue("asr_service_domain", "");
		if(asrServiceDomainStr!=null&&!asrServiceDomainStr.equals("")){
			asrServiceDomain = PrivatePreference.str2IntArray(asrServiceDomainStr);
		}
		String asrServiceKeyStr = PrivatePreference.getValue("asr_service_key", "");
		if(asrServiceKeyStr!=null&&!asrServiceKeyStr.equals("")){
			asrServiceKey = PrivatePreference.str2IntArray(asrServiceKeyStr);
		}
		
		recordingTimeout= PrivatePreference.getIntegerValue("recording_timeout", 0);
		
		String nluServiceDomainStr = PrivatePreference.getValue("nlu_service_domain", "");
		if(nluServiceDomainStr!=null&&!nluServiceDomainStr.equals("")){
			nluServiceDomain = PrivatePreference.str2IntArray(nluServiceDomainStr);
		}
		String nluServiceAppkeyStr = PrivatePreference.getValue("nlu_service_appkey", "");
		if(nluServiceAppkeyStr!=null&&!nluServiceAppkeyStr.equals("")){
			nluServiceAppkey = PrivatePreference.str2IntArray(nluServiceAppkeyStr);
		}
		String nluServiceSecretStr = PrivatePreference.getValue("nlu_service_secret", "");
		if(nluServiceSecretStr!=null&&!nluServiceSecretStr.equals("")){
			nluServiceSecret = PrivatePreference.str2IntArray(nluServiceSecretStr);
		}
		nluVersion = PrivatePreference.getValue("nlu_version", nluVersion);
		
		String updateServerDomainStr = PrivatePreference.getValue("update_server_domain", "");
		if(updateServerDomainStr!=null&&!updateServerDomainStr.equals("")){
			updateServerDomain = PrivatePreference.str2IntArray(updateServerDomainStr);
		}
		
		// The null and empty checks guard the parse; with a fallback of String.valueOf(9999), an
		// absent key parses back to the same 9999.
		String vuiSocketPortStr = PrivatePreference.getValue("vui_socket_port", String.valueOf(vuiSocketPort));
		if(vuiSocketPortStr!=null&&!vuiSocketPortStr.equals("")){
			try {
				vuiSocketPort = Integer.parseInt(vuiSocketPortStr);
			} catch (Exception e) {
			}
		}
		
        // Same pattern as the port: an unparsable stored value leaves netDataItemSize at its
        // earlier value, 1000 by default.
        String netDataItemSizeStr = PrivatePreference.getValue("net_data_item_size", String.valueOf(netDataItemSize));
		if(netDataItemSizeStr!=null&&!netDataItemSizeStr.equals("")){
			try {
				netDataItemSize = Integer.parseInt(netDataItemSizeStr);
			} catch (Exception e) {
			}
		}
		
		String wakeupBenchmarkStr = PrivatePreference.getValue("wakeup_benchmark", String.valueOf(wakeupBenchmark));
		if(wakeupBenchmarkStr!=null&&!wakeupBenchmarkStr.equals("")){
			try {
				wakeupBenchmark = Double.parseDouble(wakeupBenchmarkStr);
			} catch (Exception e) {
			}
		}
		
		// No null or empty check here; Integer.parseInt throws NumberFormatException for both, and
		// the catch keeps the earlier timeout, giving the same result as the guarded blocks.
		String vadTimeoutBeforeTalk = PrivatePreference.getValue("wakeup_vad_timeout_before_talk", String.valueOf(wakeupVadTimeoutBeforeTalk));
		try {
			wakeupVadTimeoutBeforeTalk = Integer.parseInt(vadTimeoutBeforeTalk);
		} catch (Exception e) {
		}
		
		String vadTimeoutAfterTalk = PrivatePreference.getValue("wakeup_vad_timeout_after_talk", String.valueOf(wakeupVadTimeoutAfterTalk));
		try {
			wakeupVadTimeoutAfterTalk = Integer.parseInt(vadTimeoutAfterTalk);
		} catch (Exception e) {
		}

		String vuiSocketSoTimeoutStr = PrivatePreference.getValue("vui_socket_so_timeout", String.valueOf(vuiSocketSoTimeout));
		if(vuiSocketSoTimeoutStr!=null&&!vuiSocketSoTimeoutStr.equals("")){
			try {
				vuiSocketSoTimeout = Integer.parseInt(vuiSocketSoTimeoutStr);
			} catch (Exception e) {
			}
		}
		
		String vuiSocketReconnectTimesStr = PrivatePreference.getValue("vui_socket_reconnect_times", String.valueOf(vuiSocketReconnectTimes));
		if(vuiSocketReconnectTimesStr!=null&&!vuiSocketReconnectTimesStr.equals("")){
			try {
				vuiSocketReconnectTimes = Integer.parseInt(vuiSocketReconnectTimesStr);
			} catch (Exception e) {
			}
		}
		
		String vuiSocketConnectTimeoutStr = PrivatePreference.getValue("vui_socket_connect_timeout", String.valueOf(vuiSocketConnectTimeout));
		if(vuiSocketConnectTimeoutStr!=null&&!vuiSocketConnectTimeoutStr.equals("")){
			try {
				vuiSocketConnectTimeout = Integer.parseInt(vuiSocketConnectTimeoutStr);
			} catch (Exception e) {
			}
		}
		
		String vuiSocketServerHeartbeatTimeoutStr = PrivatePreference.getValue("vui_socket_server_heartbeat_timeout", String.valueOf(vuiSocketServerHeartbeatTimeout));
		if(vuiSocketServerHeartbeatTimeoutStr!=null&&!vuiSocketServerHeartbeatTimeoutStr.equals("")){
			try {
				vuiSocketServerHeartbeatTimeout = Integer.parseInt(vuiSocketServerHeartbeatTimeoutStr);
			} catch (Exception e) {
			}
		}
		
		String vuiSocketClientHeartbeatTimeoutStr = PrivatePreference.getValue("vui_socket_client_heartbeat_timeout", String.valueOf(vuiSocketClientHeartbeatTimeout));
		if(vuiSocketClientHeartbeatTimeoutStr!=null&&!vuiSocketClientHeartbeatTimeoutStr.equals("")){
			try {
				vuiSocketClientHeartbeatTimeout = Integer.parseInt(vuiSocketClientHeartbeatTimeoutStr);
			} catch (Exception e) {
			}
		}
		
		String vuiSocketHeartbeatIntervalStr = PrivatePreference.getValue("vui_socket_heartbeat_interval", String.valueOf(vuiSocketHeartbeatInterval));
		if(vuiSocketHeartbeatIntervalStr!=null&&!vuiSocketHeartbeatIntervalStr.equals("")){
			try {
				vuiSocketHeartbeatInterval = Integer.parseInt(vuiSocketHeartbeatIntervalStr);
			} catch (Exception e) {
			}
		}
		
		// Read through getBooleanValue, so no string parsing or empty check is needed here.
		openMulticastLock = PrivatePreference.getBooleanValue("open_multicast_lock", openMulticastLock);

		vuiFullvoiceMessageType = PrivatePreference.getValue("vui_fullvoice_message_type", vuiFullvoiceMessageType);
		vuiFullvoiceCategory = PrivatePreference.getValue("vui_fullvoice_category", vuiFullvoiceCategory);
		
		// An activate_limit_day value such as "30" replaces the default 15; "30d" fails to parse
		// and the earlier value stays.
		String activateLimitDayStr = PrivatePreference.getValue("activate_limit_day", String.valueOf(activateLimitDay));
		if(activateLimitDayStr!=null&&!activateLimitDayStr.equals("")){
			try {
				activateLimitDay = Integer.parseInt(activateLimitDayStr);
			} catch (Exception e) {
			}
		}
		
		activateLimitDate = PrivatePreference.getValue("activate_limit_date", activateLimitDate);
		
		notActivatedMessage = PrivatePreference.getValue("not_activated_message", notActivatedMessage);
		
		sceneSwitch = PrivatePreference.getValue("scene_switch", sceneSwitch);
		fullVoiceSwitch = PrivatePreference.getValue("full_voice_switch", fullVoiceSwitch);
	}

	/**
	 * Loads first, so every field already holds its stored value before the update listener is
	 * added.
	 */
	public static void initialize() {
		loadFromPreferences();
		PrivatePreference.addUpdateListener(new VuiSettingsUpdateListener());
	}

}
