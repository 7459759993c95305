/*
 * Holds VUI settings as public static fields: switches, folders, socket and heartbeat timings,
 * service domain and key arrays, and JSON reply templates with {0} and {1} placeholders for cases
 * where recognition gives no, failed or unreliable results. init() runs load() once and then
 * registers a listener whose onUpdate runs load() again. load() copies preference values into the
 * fields, passes path fields through transPath, converts array keys with str2IntArray and parses
 * numeric keys. Some fields, such as resumeFile, grammarFileExtension, vuiSocketMaxWait and the
 * two fullvoice templates, are never read from preferences here and keep their built-in values.
 */
package cn.gardario.preference;

public class VuiPreference {
	/**
	 * 对应的recognizer_mode
	 */
	public static String vuiRecognizerMode = "DEFAULT";

	/**
	 * 唤醒开关
	 */
	public static String wakeupSwitch = "OFF";
	
	/**
	 * 更新开关
	 */
	public static String updateSwitch = "ON";
	
	/**
	 * 更新保存的文件夹
	 */
	public static String updateFolder = "%sdcard%/GardaRio/vui/update/";

	/**
	 * 更新服务器的域名
	 */
	public static int[] updateServerDomain = null;

	/**
	 * 是否上传网络数据
	 */
	public static String netDataUpload = "ON";

	/**
	 * 网络数据条目大小
	 */
	public static int netDataItemSize = 1000;
	
	/**
	 * 唤醒词
	 */
	public static String wakeupCommand = "";
	
	/**
	 * 保存的唤醒录音地址
	 */
	public static String wakeupRecordingFolder = "";
	/**
	 * 唤醒门限
	 */
	public static double wakeupBenchmark = -8.0;

	/**
	 * 设置定义文件名称
	 */
	public static String settingDefineFile = "setting.mg";

	/**
	 * 存放Grammar Dat文件的目录路径
	 */
	public static String grammarDatFolder = "%files%/GardaRio/grammar/";

	/**
	 * 用于更新时存储断点信息的文件名称
	 */
	public static String resumeFile = "resume.mg";
	
	/**
	 * 默认的dat文件后缀名
	 */
	public static String grammarFileExtension = "dat";

	/**
	 * 要使用的语法文件名称
	 */
	public static String grammarMgFile = "";

	/**
	 * 项目方提供商
	 */
	public static String projectVendor = "";

	/**
	 * 项目类型
	 */
	public static String projectType = "";

	/**
	 * VUI类型
	 */
	public static String vuiType = "VUI_TYPE_RECOGNIZER";

	/**
	 * VUI状态
	 */
	public static String vuiStatus = "VUI_STATUS_NOMAL";

	/**
	 * VUI新频道开关
	 */
	public static String vuiNewChannel = "OFF";

	/**
	 * VUISocket端口
	 */
	public static int vuiSocketPort = 9999;

	/**
	 * VUISocket 超时时间
	 */
	public static int vuiSocketSoTimeout = 100000;

	/**
	 * VUISocket 最大等待数
	 */
	public static int vuiSocketMaxWait = 10000;

	/**
	 * VUISocket 重连次数
	 */
	public static int vuiSocketReconnectTimes = 3;

	/**
	 * VUISocket 连接超时
	 */
	public static int vuiSocketConnectTimeout = 5 * 1000;

	/**
	 * VUISocket ServerHeartBeat超时
	 */
	public static int vuiSocketServerHeartbeatTimeout = 100000;

	/**
	 * VUISocket ClientHeartBeat超时
	 */
	public static int vuiSocketClientHeartbeatTimeout = 100000;

	/**
	 * VUISocket HeartBeat发送间隔
	 */
	public static int vuiSocketHeartbeatInterval = 2000;
	
	/**
	 * Online在无识别结果，播放提示所用的JSON串。rc为1000
	 */
	public static String onlineNoResultProtocol = "{\"rc\":1000,\"text\":\"\",\"service\":\"cn.yunzhisheng.error\",\"general\":{\"type\":\"T\",\"text\":\"您说的太少了，请再说一遍\"},\"history\":\"cn.yunzhisheng.error\"}";

	/**
	 * Offline在无识别结果，播放提示所用的JSON串。rc为1001
	 */
	public static String offlineNoResultProtocol = "{\"rc\":1001,\"text\":\"\",\"service\":\"cn.yunzhisheng.error\",\"general\":{\"type\":\"T\",\"text\":\"您说的可能太少了，请再说一遍！\"},\"history\":\"cn.yunzhisheng.error\"}";

	/**
	 * Offline在识别错误时，播放提示所用的JSON串。rc为1002，返回的text用于显示。
	 */
	public static String offlineErrorResultProtocol = "{\"rc\":1002,\"text\":\"{0}\",\"service\":\"cn.yunzhisheng.error\",\"general\":{\"type\":\"T\",\"text\":\"对不起，我不明白您说的意思，如果有网络的话，我会表现的比现在更好哦！\"},\"history\":\"cn.yunzhisheng.error\"}";

	/**
	 * Offline结果不可靠时，播放提示所用的JSON串。rc为1003，返回的text用于显示。
	 */
	public static String offlineUnreliableResultProtocol = "{\"rc\":1003,\"text\":\"{0}\",\"service\":\"cn.yunzhisheng.error\",\"general\":{\"type\":\"T\",\"text\":\"我不确定您说的是什么，如果有网络的话，我会表现的更好哦！\"},\"history\":\"cn.yunzhisheng.error\"}";

	/**
	 * Fullvoice协议时，在显示模板中展示命令串时所用的JSON串。rc为0，返回的text用于显示。
	 */
	public static String fullvoiceShowResultProtocol = "{\"rc\":0,\"text\":\"{0}\",\"service\":\"DOMAIN_FULLVOICE\",\"general\":{\"type\":\"DOMAIN_FULLVOICE_SHOW\",\"text\":\"{1}\"},\"history\":\"DOMAIN_FULLVOICE\"}";

	/**
	 * Fullvoice协议时，在显示模板中提示不支持的命令串时所用的JSON串。rc为0，返回的text用于显示。
	 */
	public static String fullvoiceUnsupportedResultProtocol = "{\"rc\":0,\"text\":\"{0}\",\"service\":\"DOMAIN_FULLVOICE\",\"general\":{\"type\":\"DOMAIN_FULLVOICE_SHOW\",\"text\":\"暂不支持您说的命令\"},\"history\":\"DOMAIN_FULLVOICE\"}";


	/**
	 * Fullvoice 消息类型
	 */
	public static String vuiFullvoiceMessageType = "BROADCAST";


	/**
	 * fullvoice协议时的 Action类型
	 */
	public static String vuiFullvoiceCategory = "";

	/**
	 * 语义解析服务版本。
	 */
	public static String nluVersion = "2.0";

	/**
	 * 默认的语法文件名
	 */
	public static String defaultGrammarFile = "default_grammar.dat";

	/**
	 * 默认的语法文件存储路径
	 */
	public static String defaultGrammarFolder = "%files%/GardaRio/default/";
	
	/**
	 * 自定义dat存储的路径
	 */
	public static String customGrammarDat = "";
	
	/**
	 * ASR serviceDomain
	 */
	public static int[] asrServiceDomain = null;

	/**
	 * 默认的ASR的key
	 */
	public static int[] asrServiceKey = {};
	
	/**
	 * PVR service
	 */
	public static int[] pvrServiceDomain = null;

	/**
	 * PVR appkey
	 */
	public static int[] pvrServiceAppkey = {};

	/**
	 * PVR secret
	 */
	public static int[] pvrServiceSecret = {};
	
	/**
	 * Loads immediately, then registers VuiPreferenceListener so a later update reruns the same
	 * load().
	 */
	public static void init() {
		load();
		PrivatePreference.addUpdateListener(new VuiPreferenceListener());
	}

	/**
	 * Each string field is re-read with its own current value as the fallback, so a call from the
	 * listener starts from whatever the previous load left in place.
	 */
	static void load() {
		// Preference key names differ from field names, e.g. "offline_unreliable_result" feeds
		// offlineUnreliableResultProtocol, so renaming a field does not change which stored entry
		// is read.
		onlineNoResultProtocol = PrivatePreference.getValue(
				"online_no_result_protocal", onlineNoResultProtocol);
		offlineNoResultProtocol = PrivatePreference.getValue(
				"offline_no_result_protocal", offlineNoResultProtocol);
		offlineErrorResultProtocol = PrivatePreference.getValue(
				"offline_error_result_protocal", offlineErrorResultProtocol);
		offlineUnreliableResultProtocol = PrivatePreference.getValue(
				"offline_unreliable_result", offlineUnreliableResultProtocol);
		projectVendor = PrivatePreference.getValue("project_vendor",
				projectVendor);
		projectType = PrivatePreference.getValue("project_type", projectType);
		vuiType = PrivatePreference.getValue("vui_type", vuiType);
		vuiStatus = PrivatePreference.getValue("vui_status", vuiStatus);
		vuiRecognizerMode = PrivatePreference.getValue("vui_recognizer_mode",
				vuiRecognizerMode);
		wakeupSwitch = PrivatePreference.getValue("wakeup_switch",
				wakeupSwitch);
		wakeupCommand = PrivatePreference.getValue("wakeup_command",
				wakeupCommand);
		wakeupRecordingFolder = PrivatePreference.getValue("wakeup_recording_folder",
				wakeupRecordingFolder);
		vuiNewChannel = PrivatePreference.getValue("vui_new_channel",
				vuiNewChannel);
		// Uses the same "nlu_version" key and the same "2.0" default as
		// RecognizerPreference.nluVersion, so both classes end up holding the same stored value
		// once loaded.
		nluVersion = PrivatePreference.getValue("nlu_version",
				nluVersion);
		
		// The fallback is the literal "ON", not the field's current value.
		netDataUpload = PrivatePreference.getValue("net_data_upload",
				"ON");
		
		updateSwitch = PrivatePreference.getValue("update_switch",
				updateSwitch);
		updateFolder = PrivatePreference.getValue("update_folder",
				updateFolder);
		// The raw preference value is stored first and then replaced by transPath's result, so
		// after load() the field holds the converted path.
		updateFolder = PrivatePreference.transPath(updateFolder);
		
		customGrammarDat = PrivatePreference.getValue("custom_grammar_dat",
				customGrammarDat);
		customGrammarDat = PrivatePreference.transPath(customGrammarDat);
		
		// defaultGrammarFolder has no preference key; only its own value is passed through
		// transPath and written back.
		defaultGrammarFolder = PrivatePreference.transPath(defaultGrammarFolder);
		
		grammarDatFolder = PrivatePreference.getValue("grammar_dat_folder",
				grammarDatFolder);
		grammarDatFolder = PrivatePreference.transPath(grammarDatFolder);
		settingDefineFile = PrivatePreference.getValue("setting_define_file",
				settingDefineFile);
		grammarMgFile = PrivatePreference.getValue("grammar_mg_file",
				grammarMgFile);

		// Array keys use "" as fallback and are converted only when a non-empty string comes back,
		// so with no stored entry asrServiceDomain stays null and asrServiceKey stays an empty
		// array, or keeps what an earlier load set.
		String value = PrivatePreference.getValue("asr_service_domain", "");
		if (value != null && !value.equals("")) {
			asrServiceDomain = PrivatePreference.str2IntArray(value);
		}
		value = PrivatePreference.getValue("asr_service_key", "");
		if (value != null && !value.equals("")) {
			asrServiceKey = PrivatePreference.str2IntArray(value);
		}
		value = PrivatePreference.getValue("pvr_service_domain", "");
		if (value != null && !value.equals("")) {
			pvrServiceDomain = PrivatePreference.str2IntArray(value);
		}
		value = PrivatePreference.getValue("pvr_service_appkey", "");
		if (value != null && !value.equals("")) {
			pvrServiceAppkey = PrivatePreference.str2IntArray(value);
		}
		value = PrivatePreference.getValue("pvr_service_secret", "");
		if (value != null && !value.equals("")) {
			pvrServiceSecret = PrivatePreference.str2IntArray(value);
		}
		// updateServerDomain follows the same rule and stays null until a non-empty value is
		// stored.
		value = PrivatePreference.getValue("update_server_domain", "");
		if (value != null && !value.equals("")) {
			updateServerDomain = PrivatePreference.str2IntArray(value);
		}
		// Numeric keys share one pattern: read as a string with the current value as fallback,
		// skip null or empty, parse, and keep the old value on any exception; e.g. "99x" for
		// vui_socket_port leaves it at 9999 on first load.
		String port = PrivatePreference.getValue("vui_socket_port",
				String.valueOf(vuiSocketPort));
		if (port != null && !port.equals("")) {
			try {
				vuiSocketPort = Integer.parseInt(port);
			} catch (Exception e) {

			}
		}
		String size = PrivatePreference.getValue("net_data_item_size",
				String.valueOf(netDataItemSize));
		if (size != null && !size.equals("")) {
			try {
				netDataItemSize = Integer.parseInt(size);
			} catch (Exception e) {

			}
		}

		// Parsed as a double, so "-7.5" yields -7.5; a failed parse keeps -8.0 on first load.
		String benchmark = PrivatePreference.getValue("wakeup_benchmark",
				String.valueOf(wakeupBenchmark));
		if (benchmark != null && !benchmark.equals("")) {
			try {
				wakeupBenchmark = Double.parseDouble(benchmark);
			} catch (Exception e) {

			}
		}
		
		// The socket timing keys below repeat the parse-or-keep rule; vuiSocketMaxWait has no key
		// and stays 10000.
		String soTimeout = PrivatePreference.getValue(
				"vui_socket_so_timeout", String.valueOf(vuiSocketSoTimeout));
		if (soTimeout != null && !soTimeout.equals("")) {
			try {
				vuiSocketSoTimeout = Integer.parseInt(soTimeout);
			} catch (Exception ex) {
			}
		}

		String reConnTimes = PrivatePreference.getValue(
				"vui_socket_reconnect_times",
				String.valueOf(vuiSocketReconnectTimes));
		if (reConnTimes != null && !reConnTimes.equals("")) {
			try {
				vuiSocketReconnectTimes = Integer.parseInt(reConnTimes);
			} catch (Exception ex) {
			}
		}

		String connTimout = PrivatePreference.getValue(
				"vui_socket_connect_timeout",
				String.valueOf(vuiSocketConnectTimeout));
		if (connTimout != null && !connTimout.equals("")) {
			try {
				vuiSocketConnectTimeout = Integer.parseInt(connTimout);
			} catch (Exception ex) {
			}
		}

		String sTimeout = PrivatePreference.getValue(
				"vui_socket_server_heartbeat_timeout",
				String.valueOf(vuiSocketServerHeartbeatTimeout));
		if (sTimeout != null && !sTimeout.equals("")) {
			try {
				vuiSocketServerHeartbeatTimeout = Integer.parseInt(sTimeout);
			} catch (Exception ex) {
			}
		}

		String cTimout = PrivatePreference.getValue(
				"vui_socket_client_heartbeat_timeout",
				String.valueOf(vuiSocketClientHeartbeatTimeout));
		if (cTimout != null && !cTimout.equals("")) {
			try {
				vuiSocketClientHeartbeatTimeout = Integer.parseInt(cTimout);
			} catch (Exception ex) {
			}
		}

		String heartInterval = PrivatePreference.getValue(
				"vui_socket_heartbeat_interval",
				String.valueOf(vuiSocketHeartbeatInterval));
		if (heartInterval != null && !heartInterval.equals("")) {
			try {
				vuiSocketHeartbeatInterval = Integer.parseInt(heartInterval);
			} catch (Exception ex) {
			}
		}
		// fullvoice 协议设置字段
		vuiFullvoiceMessageType = PrivatePreference.getValue("vui_fullvoice_message_type", vuiFullvoiceMessageType);
		// These two are read last, and since each parse failure above is caught where it happens,
		// a bad numeric entry never keeps them from loading.
		vuiFullvoiceCategory = PrivatePreference.getValue("vui_fullvoice_category", vuiFullvoiceCategory);
	}
}
