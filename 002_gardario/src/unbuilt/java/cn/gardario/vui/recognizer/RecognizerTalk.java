/*
 * Central voice-recognition front end: it loads grammar definitions, drives a Recognizer through
 * talk sessions, and passes each session event to IRecognizerTalkListener and, depending on
 * VuiPreference.vuiType, to a socket peer. init() must run before most calls. It builds the
 * grammar struct, the recognizer and the optional control, server, wakeup, update and full-voice
 * parts in that order. Grammar models are compiled by compileFixData5 only once isLoadMode and
 * isDataReady are set and isCompileFixData is clear. Each tag's compiled file path and pipe-joined
 * word list are kept in two maps that are persisted to a resume file. In a full-voice scene,
 * recognized text and protocol are first offered to FullVoiceCenter, and peer messages are decoded
 * by praseDataFromServerSocket or praseDataFromClientSocket into the same talk events.
 */
package cn.gardario.vui.recognizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.gardario.common.DataTool;
import cn.gardario.common.DeviceTool;
import cn.gardario.common.FileHelper;
import cn.gardario.common.FileTool;
import cn.gardario.common.ZipTool;
import cn.gardario.common.download.DownloadCenter;
import cn.gardario.common.download.IDownloadListener;
import cn.gardario.common.logpush.UscLogPush;
import cn.gardario.common.net.Network;
import cn.gardario.common.update.UpdateCenter;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.preference.VuiPreference;
import cn.gardario.proguard.RecognizerListener;
import cn.gardario.proguard.Recognizer;
import cn.gardario.proguard.GrammarStruct;
import cn.gardario.proguard.FullVoiceCenter;
import cn.gardario.proguard.FullVoiceType;
import cn.gardario.proguard.FullVoiceCenterListener;
import cn.gardario.proguard.FullVoiceListener;
import cn.gardario.proguard.SocketClientListener;
import cn.gardario.proguard.RecordingListener;
import cn.gardario.proguard.LanPvrThread;
import cn.gardario.proguard.RecordManager;
import cn.gardario.proguard.Base64Util;
import cn.gardario.proguard.ControlClientListener;
import cn.gardario.proguard.IpScanner;
import cn.gardario.proguard.IpTester;
import cn.gardario.proguard.SocketServerListener;
import cn.gardario.proguard.SocketClient;
import cn.gardario.proguard.SocketServer;
import cn.gardario.proguard.RcServerConnection;
import cn.gardario.proguard.UpnpClient;
import cn.gardario.proguard.UpnpServer;
import cn.gardario.vui.control.IControl3Listener;
import cn.gardario.vui.control.IControlListener;
import cn.gardario.vui.control.IControlOperate;
import cn.gardario.vui.grammar.IGrammarListener;
import cn.gardario.vui.grammar.IGrammarOperate;
import cn.gardario.vui.newchannel.INewChannelListener;
import cn.gardario.vui.newchannel.INewChannelOperate;
import cn.gardario.vui.server.IServer3Listener;
import cn.gardario.vui.server.IServerListener;
import cn.gardario.vui.server.IServerOperate;
import cn.gardario.vui.update.IUpdateListener;
import cn.gardario.vui.update.IUpdateOperate;
import cn.gardario.vui.util.ControlKey;
import cn.gardario.vui.util.DeviceInfo;
import cn.gardario.vui.util.OldData;
import cn.gardario.vui.util.TransferData;
import cn.gardario.vui.wakeup.IWakeupListener;
import cn.gardario.vui.wakeup.IWakeupOperate;
import cn.gardario.vui.wakeup.WakeUpRecognizer;
import cn.gardario.vui.wakeup.WakeUpRecognizerListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

public class RecognizerTalk {
	public static final String TAG = "RecognizerTalk";

	// 运行描述,错误码
	public static final int TALK_STATUS_ERROR_INIT_CANT_READY = -101001; // 识别引擎初始化失败
	public static final int TALK_STATUS_ERROR_RECOGNIZER_NEED_NETWORK = -101002; // 网络异常
	public static final int TALK_STATUS_ERROR_RECOGNIZER_OFFLINE_NEED_NEON = -101003;// CPU不支持
	public static final int MSG_SERVER_PORT_OCCUPY = -101004;// 端口占用
	public static final int MSG_SERVER_LAUNCHER_FAILURE = -101005;// 服务启动异常
	public static final int MSG_SERVER_SOCKET_CONNECT_FAILURE = -101006;// 连接异常
	public static final int UPDATE_SERVER_PROTOCAL_ERROR = -101007;// 自动更新服务反馈异常
	public static final int UPDATE_ERROR_NO_SERVER_FILE_URL = -101008;// 没有指定更新文件，请先检测更新
	public static final int TALK_STATUS_ERROR_SINGLETALK = -101009; // 过滤多客户端说话
	public static final int TALK_STATUS_ERROR_CLIENT_DISSCONNECT = -101010; // 客户端断开连接
	

	// 语法用途的类型
	public static final String TAG_CONTACT = "Contact";
	public static final String TAG_APPS = "Apps";
	public static final String TAG_SONG = "Song";
	public static final String TAG_VIDEO = "Video";
	public static final String TAG_SINGER = "Singer";
	public static final String TAG_ALBUM = "Album";
	public static final String TAG_CHANNEL = "Channel";
	public static final String TAG_SETTING = "Setting";
	public static final String TAG_CITY = "City";
	public static final String TAG_POI = "Poi";
	public static final String TAG_COMMAND = "Command";
	public static final String TAG_CUSTOM = "Custom";
	public static final String TAG_SCENE = "Scene";

	// 获取操作对象的类型
	/**
	 * @OPERATE_SERVER 操作服务器作接口对象：{@link IServerOperate}
	 */
	public static final String OPERATE_SERVER = "OPERATE_SERVER";
	/**
	 * @OPERATE_CONTROL 操作控制端接口对象：{@link IControlOperate}
	 */
	public static final String OPERATE_CONTROL = "OPERATE_CONTROL";
	/**
	 * @OPERATE_WAKEUP 操作唤醒端接口对象：{@link IWakeupOperate}
	 */
	public static final String OPERATE_WAKEUP = "OPERATE_WAKEUP";
	/**
	 * @OPERATE_NEW_CHANNEL 操作新通道接口对象：{@link INewChannelOperate}
	 */
	public static final String OPERATE_NEW_CHANNEL = "OPERATE_NEW_CHANNEL";
	/**
	 * @OPERATE_UPDATE 操作升级更新接口对象：{@link IUpdateOperate}
	 */
	public static final String OPERATE_UPDATE = "OPERATE_UPDATE";
	/**
	 * @OPERATE_GRAMMAR 操作语法更新接口对象：{@link IGrammarOperate}
	 */
	public static final String OPERATE_GRAMMAR = "OPERATE_GRAMMAR";
	/**
	 * @OPERATE_FULLVOICE 完整语音交互操作对象
	 */
	public static final String OPERATE_FULLVOICE = "OPERATE_FULLVOICE";
	/**
	 * @OPERATE_FULLVOICE_CENTER 完整语音交互服务定制
	 */
	public static final String OPERATE_FULLVOICE_CENTER = "OPERATE_FULLVOICE_CENTER";

	/**
	 * Keys into mParam, which is handed to the socket objects. praseDataFromServerSocket reads the
	 * same keys back from a connection's params to build a DeviceInfo.
	 */
	private static final String TAG_SOCKET_NAME = "NAME";
	private static final String TAG_SOCKET_UUID = "UUID";

	// 连接操作结果
	public static final int RESULT_CONNECT_OK = 0;
	public static final int RESULT_UNKNOWN_HOST = 1;
	public static final int RESULT_CONNECT_TIMEOUT = 2;

	// 连接类型
	public static final int NEW_CHANNEL_CONNECT = 1;
	public static final int NEW_CHANNEL_DISCONNECT = 2;
	public static final int NEW_CHANNEL_ERROR = 3;

	public static final String TYPE_FREETEXT = "TYPE_FREETEXT";
	public static final String TYPE_COMMAND = "TYPE_COMMAND";
	public static final String TYPE_APP = "TYPE_APP";
	public static final String TYPE_CONTACT = "TYPE_CONTACT";
	public static final String TYPE_CONFIRM = "TYPE_CONFIRM";

	/**
	 * Used both as the asset fallback for the grammar definition and as the file name under the
	 * control-side grammar folder.
	 */
	private static final String FILENAME_GRAMMAR_MG = "grammar.mg";

	/**
	 * Delay in milliseconds passed to sendEmptyMessageDelayed when the control side receives empty
	 * grammar data.
	 */
	private static final int TIME_CONTROL_SEND_GRAMMAR_MESSAGE_DELAY = 10 * 1000;
	private static final int MSG_CONTROL_SEND_GRAMMAR_MESSAGE_DELAY = 1;
	private static final int MSG_CONTROL_SEND_GRAMMAR_DATA_MESSAGE_DELAY = 2;
	/**
	 * Static, so it is shared by all instances. A value of 0 or less means startTalk schedules no
	 * recording timeout message. setRecordingTimeout sets it, and setVadEnable(false) resets it to
	 * -1.
	 */
	private static int TIME_RECORDING_MESSAGE_DELAY = -1;
	private static final int MSG_RECORDING_MESSAGE_DELAY = 3;

	/**
	 * Static, and true until checkCPUSupport runs. startTalk rejects offline mode only when it is
	 * false.
	 */
	private static boolean isCPUSupport = true;

	/**
	 * Lower-cased grammar tag mapped to its compiled model file path. saveGrammarData fills it,
	 * saveGrammarResume persists it, and release nulls it.
	 */
	private Map mGrammarDatFilePath = new HashMap();
	/**
	 * Lower-cased grammar tag mapped to its word list in "|a|b|" form, as built by
	 * transGrammarData. hasNewGrammarData compares new data against it.
	 */
	private Map mGrammarDataCache = new HashMap();
	Recognizer mRecognizer = null;
	String mRecognizerMode = "MODE_ONLINE";
	boolean mRecognizerOutput = false;
	String mOnlineProtocal;
	String mOfflineProtocal;
	String mOnlineResult;
	String mOfflineResult;
	/**
	 * Chooses whether onTalkResult() reports mOfflineResult or mOnlineResult. Each new session
	 * resets it to true.
	 */
	boolean mUseOfflineProtocal = true;
	boolean vadEnable = true;
	boolean volumeEnable = false;
	GrammarStruct mGrammarStruct = null;
	WakeUpRecognizer mWakeUpRecognizer = null;
	boolean mWakeUpIsStart = false;
	boolean mWakeUpIsStopping = false;
	String mUpdateUrl = "";

	IRecognizerTalkListener mTalkListener = null;
	IControlListener mControlListener = null;
	IServerListener mServerListener = null;
	IControl3Listener mControl3Listener = null;
	IServer3Listener mServer3Listener = null;
	IWakeupListener mWakeupListener = null;
	IGrammarListener mGrammarListener = null;

	private LanPvrThread mLanPVRThread = null;

	UpdateCenter mCommonUpdateCenter = null;
	DownloadCenter mCommonDownloadCenter = null;
	IUpdateListener mUpdateListener = null;
	RecordManager mRecordManager = null;
	BlockingQueue mVoiceQueue = null;
	boolean isReadRecord = true;
	boolean isRecordingStarted = false;
	boolean needStartWakeup = false;

	FullVoiceCenterListener mFullVoiceCenterListener = null;
	private FullVoiceCenter mFullVoiceCenter = null;

	Context mContext = null;
	private String mHistory = "";
	private String mRecognizerType = TYPE_COMMAND;
	boolean isCanceling = false;
	SocketClient mClient = null;
	IpTester mIpTester = null;
	IpScanner mIPScanner = null;
	SocketServer mServer = null;
	RcServerConnection mRcServer = null;
	UpnpClient mUpnpClient = null;
	UpnpServer mUpnpServer = null;
	boolean hasControlConnected = false;
	/**
	 * Set when startTalk is called while wakeup runs. The requested type and location are then
	 * kept in the autoStart_* fields, and the call returns without starting.
	 */
	boolean nendAutoStart = false;
	String autoStart_type;
	String autoStart_lat;
	String autoStart_lng;
	String autoStart_city;

	/**
	 * These three flags gate compileFixData5: models must be loaded, user data must be ready, and
	 * no compile may be marked as in progress.
	 */
	private boolean isLoadMode = false; // 模型是否已经载入
	boolean isCompileFixData = false; // 语法是否正在解析
	boolean isDataReady = false; // 用户数据是否准备完毕
	private String mGrammarData = "";
	private String mControlGrammarMG = "";
	private String mControlGrammarData = "";
	private String mControlGrammarMGFile = "";

	boolean mShowTalkError = false;
	boolean isWakeUpContainCommand = false; // 唤醒词中是否包含指令
	boolean isWakeUpSuccess = false; // 唤醒是否成功

	INewChannelListener mNewChannelListener;

	private HashMap mParam = new HashMap();
	boolean mWakeupInitDone;

	private IntentFilter mFilter = null;
	
	public static final String NET_MODE_DEFAULT = "DEFAULT";
	public static final String NET_MODE_WIFI_ONLINE_ONLY = "WIFI_ONLINE_ONLY";
	public static final String NET_MODE_ONLINE_ONLY = "ONLINE_ONLY";
	public static final String NET_MODE_OFFLINE_ONLY = "OFFLINE_ONLY";
	
	/**
	 * Host of the socket peer that currently owns the talk. isCanTalk fills it, and the
	 * end-of-talk messages clear it.
	 */
	private HashSet onTalkClient = new HashSet();
	
	private boolean mScenesupportSystemCommands = false;
	
	/**
	 * True between setSceneCommands and resetSceneCommand. While it is set, onTalkProtocal offers
	 * results to FullVoiceCenter first, and compileFixData5 skips the app and contact tags.
	 */
	private boolean mIsFullVoiceScene = false;
	/**
	 * Cleaned text of the last result, stored by onTalkResult(String). onTalkProtocal passes it to
	 * FullVoiceCenter, so the text must be reported before the protocol.
	 */
	private String mFullVoiceCheckText = "";
	
	ErrorUtil mUSCError, mUSCFixError;
	
	/**
	 * These callback objects receive this during field initialization, before the constructor body
	 * runs. At that point mContext and mRecordManager are still null.
	 */
	private BroadcastReceiver mBroadcastReceiver = new ConnectivityReceiver(this);

	private Handler mHandler = new RecognizerTalkHandler(this);

	RecordingListener mRecordingListener = new RecordingCallback(this);
	private FullVoiceListener mFullVoiceCenterOperate = new FullVoiceCallback(this);
	private IUpdateOperate mUpdateOperate = new UpdateOperateImpl(this);
	private IControlOperate mControlOperate = new ControlOperateImpl(this);
	private IServerOperate mServerOperate = new ServerOperateImpl(this);
	IWakeupOperate mWakeupOperate = new WakeupOperateImpl(this);
	private INewChannelOperate mNewChannelOperate = new NewChannelOperateImpl(this);
	private IGrammarOperate mIGrammarOperate = new GrammarOperateAdapter(this);

	long mRecordingStart, mOnlineTime, mOfflineTime;

	private RecognizerListener mIRecognizerListener = new RecognizerEventListener(this);
	
	ControlClientListener mSocketClientListener = new RecognizerStatusListener(this);
	
	SocketServerListener mSocketServerListener = new RecognizerAuxListener(this);
	
	private WakeUpRecognizerListener mWakeUpRecognitionListener = new WakeUpListenerAdapter(this);
	
	private cn.gardario.common.update.IUpdateListener mCommonUpdateListener = new UpdateResultListener(this);

	private IDownloadListener mCommonDownloadListener = new DownloadListenerImpl(this);

	private SocketClientListener mIPVRListener = new TalkSocketListener(this);
	/**
	 * Only sets up preferences and the record manager. Nothing is usable until init() runs.
	 */
	public RecognizerTalk(Context context) {
		mContext = context;
		PrivatePreference.init(context);
		VuiPreference.init();
		UscLogPush.addEventLog("CubeId", UscLogPush.getUserId() + System.currentTimeMillis());
		mRecordManager = RecordManager.getInstance();
	}

	/**
	 * 初始化配置：语法、语音识别、控制端、服务端、本地唤醒以及升级模块
	 */
	public void init() {
		// The grammar is read before the recognizer is built, because initRecognizer passes the
		// grammar struct's tags to it.
		LogUtil.d(TAG, "init start");
		mGrammarStruct = new GrammarStruct();
		readGrammerData();
		LogUtil.d(TAG, "init grammar done");
		initRecognizer();

		initControl();

		initServer();

		initWakeup();

		initUpdate();
		LogUtil.d(TAG, "init plugins done");

		registReceiver();

		// The full-voice center is created last. Scene methods read mFullVoiceCenter.messageType
		// and would throw NullPointerException before init.
		initFullVoiceCenter();
	}

	private void initRecognizer() {
		LogUtil.d(TAG, "initRecognizer");
		// Credentials and domains are stored as int arrays and turned into strings by DeEncrypt.
		mRecognizer = new Recognizer(mContext, DeEncrypt(VuiPreference.asrServiceKey),
				DeEncrypt(VuiPreference.asrServiceSecret), DeEncrypt(VuiPreference.pvrServiceSecret), DeEncrypt(VuiPreference.pvrServiceDomain));

		mRecognizer.setListener(mIRecognizerListener);
		if(VuiPreference.asrServiceDomain != null){
			mRecognizer.setDomain(DeEncrypt(VuiPreference.asrServiceDomain));
		}
		if (mGrammarStruct != null) {
			// Scene-related tags are stripped, so they stay inactive until setSceneCommands
			// enables them.
			mRecognizer.setGrammarTags(removeSceneTags());
		}
	}

	/**
	 * 设置Control认证信息
	 */
	private void initControl(){
		LogUtil.d(TAG, "initControl");
		// The socket client, scanner, tester and UPnP client exist only in the control role.
		// Methods that use them assume this role.
		if ("VUI_TYPE_CONTROL".equals(VuiPreference.vuiType)) {
			LogUtil.d(TAG, "initControl");
			mIPScanner = new IpScanner(VuiPreference.projectVendor);
			mIPScanner.setListener(mSocketClientListener);

			mClient = new SocketClient(VuiPreference.projectVendor);

			mIpTester = new IpTester(VuiPreference.projectVendor);
			mClient.setSoTimeout(VuiPreference.vuiSocketSoTimeout); // Socket通信读超时时间
			mClient.setConnectTimeout(VuiPreference.vuiSocketConnectTimeout); // Socket通信连接超时时间
			mClient.setReconnectTimes(VuiPreference.vuiSocketReconnectTimes); // Socket通信重连次数
			mClient.setHeartbeatTimeout(VuiPreference.vuiSocketClientHeartbeatTimeout); // Socket通信客户端心跳超时时间
			mClient.setHeartbeatInterval(VuiPreference.vuiSocketHeartbeatInterval); // Socket通信心跳时间间隔

			// The same mParam map is given to scanner, client and tester, and setName later
			// updates it and hands it to them again.
			mParam.put(TAG_SOCKET_UUID, DeviceTool.getDeviceId(mContext));
			mIPScanner.setParams(mParam);
			mClient.setParams(mParam);
			mIpTester.setParams(mParam);

			mIpTester.setListener(mSocketClientListener);
			if (mUpnpClient == null) {
				mUpnpClient = new UpnpClient(mContext, VuiPreference.projectVendor);
				mUpnpClient.setListener(mSocketClientListener);
			}

			// The control side keeps grammar received from the server in the app's private files
			// directory. onControlGrammar writes it and setGrammarData reads it.
			String grammarFilePath = mContext.getFilesDir().getAbsolutePath() + File.separator + "grammar";
			mControlGrammarMGFile = grammarFilePath + File.separator + FILENAME_GRAMMAR_MG;
			UscLogPush.addEventLog("projectType", "control");
		}
	}

	/**
	 * 设置Server认证信息
	 */
	private void initServer(){
		LogUtil.d(TAG, "initServer");
		if ("VUI_TYPE_SERVER".equals(VuiPreference.vuiType)) {
			mServer = new SocketServer(VuiPreference.projectVendor);
			mServer.setSoTimeout(VuiPreference.vuiSocketSoTimeout);
			mServer.setHeartbeatTimeout(VuiPreference.vuiSocketServerHeartbeatTimeout);
			mServer.setHeartbeatInterval(VuiPreference.vuiSocketHeartbeatInterval);
			mUpnpServer = new UpnpServer(mContext, VuiPreference.projectVendor);
			mParam.put(TAG_SOCKET_UUID, DeviceTool.getDeviceId(mContext));
			mServer.setParams(mParam);
			UscLogPush.addEventLog("projectType", "server");
		} 
	}

	/**
	 * 初始化唤醒模块
	 */
	private void initWakeup() {
		LogUtil.d(TAG, "initWakeup");
		// The wakeup recognizer exists only when the switch is exactly "ON". getWakeupOperate
		// follows the same rule.
		if ("ON".equals(VuiPreference.wakeupSwitch)) {
			mWakeUpRecognizer = new WakeUpRecognizer(mContext);

			mWakeUpRecognizer.setListener(mWakeUpRecognitionListener);
			mWakeUpRecognizer.setBenchmark(VuiPreference.wakeupBenchmark); // 设置唤醒的阀值
			if (VuiPreference.wakeupCommand != null && !VuiPreference.wakeupCommand.equals("")) {
				// Split on commas with no trimming, so "a, b" gives "a" and " b".
				List cmdList = Arrays.asList(VuiPreference.wakeupCommand.split(","));
				mWakeUpRecognizer.setCommandData(cmdList); // 设置唤醒词
			}
			if (VuiPreference.wakeupRecordingFolder != null && !VuiPreference.wakeupRecordingFolder.equals("")) {
				mWakeUpRecognizer.setRecordingDataDir(VuiPreference.wakeupRecordingFolder); // 设置录音文件保存地址
			}

			// Model initialization runs on its own thread, so init returns before wakeup is ready.
			new WakeupModelInitThread(this).start();
		}
	}
	
	private void initUpdate() {
		LogUtil.d(TAG, "initUpdate");
		if ("ON".equals(VuiPreference.updateSwitch)) {
			mCommonUpdateCenter = new UpdateCenter();
			mCommonUpdateCenter.setListener(mCommonUpdateListener);
			if (VuiPreference.updateServerDomain != null) {
				mCommonUpdateCenter.setDomain(PrivatePreference.DeEncrypt(VuiPreference.updateServerDomain));
			}
			mCommonUpdateCenter.setVendor(VuiPreference.projectVendor);
			mCommonUpdateCenter.setType(VuiPreference.projectType);
			mCommonUpdateCenter.setPackage(PrivatePreference.PACKAGE);
			mCommonUpdateCenter.setVersion(PrivatePreference.VERSION);
			mCommonUpdateCenter.setUdid(PrivatePreference.IMEI);
			mCommonDownloadCenter = new DownloadCenter();
			mCommonDownloadCenter.setListener(mCommonDownloadListener);
			// Folder and file name are joined with no separator, so updateFolder needs a trailing
			// one.
			mCommonDownloadCenter.setFilePath(VuiPreference.updateFolder + "update.apk");
		} 
	}

	/**
	 * 初始化完整语音交互中心
	 */
	private void initFullVoiceCenter() {
		LogUtil.d(TAG, "initFullVoiceCenter");
		mFullVoiceCenter = new FullVoiceCenter(mContext, VuiPreference.vuiFullvoiceMessageType, mFullVoiceCenterOperate);
	}

	/**
	 * 从文件里读取语法数据
	 */
	private void readGrammerData() {
		LogUtil.d(TAG, "readGrammerData");
		// The struct is cleared first, so a reload does not mix old and new grammar.
		mGrammarStruct.clear(); // 清除mGrammarStruct内数据

		File mgFile = null;

		// An external grammar file takes precedence over the bundled asset.
		if (VuiPreference.grammarMgFile != null && !VuiPreference.grammarMgFile.equals("")) {
			mgFile = new File(VuiPreference.grammarMgFile);
		}

		if (mgFile != null && mgFile.exists()) {
			try {
				mGrammarStruct.load(new FileInputStream(mgFile));

				// Loading an external file deletes the resume file, so the readGrammarResume call
				// below finds nothing. The path and data caches then start empty, and
				// compileFixData5 treats every tag as new.
				File resumeFile = new File(VuiPreference.grammarDatFolder + VuiPreference.resumeFile);
				if (resumeFile != null && resumeFile.exists()) {
					resumeFile.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				// Fallback when no external file is configured or it does not exist. A missing
				// asset only prints a stack trace.
				mGrammarStruct.load(mContext.getAssets().open(FILENAME_GRAMMAR_MG));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Setting grammar is added after the main grammar, the caches are restored next, and the
		// default grammar file is installed last.
		readSettingFromFile();
		readGrammarResume();
		installDefaultGrammar();
	}

	/**
	 * 获取语法数据
	 */
	private void readGrammarResume() {
		LogUtil.d(TAG, "readGrammarResume");
		try {
			// The resume file holds one "key;path;data" line per tag, for example
			// "contact;/x/contact.dat;|Tom|Ann|".
			FileHelper helper = new FileHelper(VuiPreference.grammarDatFolder + VuiPreference.resumeFile);
			if (helper.checkFileExist()) {
				String content = helper.getFileContent();
				if (content != null && !content.equals("")) {
					String[] dataArray = content.replaceAll("\r\n", "\n").split("\n");
					if (dataArray != null && dataArray.length > 0) {
						for (String str : dataArray) {
							if (str != null && !str.equals("")) {
								String[] dataList = str.split(";");
								// A line needs at least three fields, and extra fields are
								// ignored. Data fields never contain ';' because transGrammarData
								// strips it.
								if (dataList != null && dataList.length > 2) {
									// Each restored line goes through saveGrammarData, which
									// rewrites the resume file. The file content was already read
									// into memory, so that is harmless here.
									saveGrammarData(dataList[0], dataList[1], dataList[2]);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 保存语法数据
	 */
	private void saveGrammarResume() {
		LogUtil.d(TAG, "saveGrammarResume");
		try {
			LogUtil.d(TAG, "saveGrammarResume");
			FileHelper helper = new FileHelper(VuiPreference.grammarDatFolder + VuiPreference.resumeFile);
			StringBuffer buffer = new StringBuffer();
			// 拷贝mGrammarDatFilePath的键集合后再遍历
			Set grammarKeySet = new HashSet(mGrammarDatFilePath.keySet());
			synchronized (grammarKeySet) {
				Iterator iterator = grammarKeySet.iterator();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					String filePath = (String) mGrammarDatFilePath.get(key);
					String data = (String) mGrammarDataCache.get(key);
					if (filePath == null) {
						filePath = "";
					}
					if (data == null) {
						data = "";
					}
					// A null path or data is written as an empty field, so each line always has
					// three fields.
					buffer.append(key).append(";").append(filePath).append(";").append(data).append("\n");
				}
			}

			helper.writeToFile(buffer.toString().getBytes("utf-8"), false);
			LogUtil.d(TAG, "saveGrammarResume done!");
		} catch (Exception e) {
		}
	}

	/**
	 * 尝试更新用户默认语法
	 */
	private void installDefaultGrammar() {
		LogUtil.d(TAG, "installDefaultGrammar");
		try {
			if (mContext != null) {
				InputStream grammarDat = null;
				try {
					// When the asset cannot be opened, grammarDat stays null, and the installed
					// copy is deleted below.
					grammarDat = mContext.getAssets().open(VuiPreference.defaultGrammarFile);
				} catch (Exception e) {
				}
				String path = VuiPreference.defaultGrammarFolder + VuiPreference.defaultGrammarFile;
				File dstFile = new File(path);
				if (grammarDat != null) {
					boolean isCopy = false;
					if (!dstFile.exists()) {
						// 目标文件不存在，添加
						isCopy = true;
					} else {
						InputStream resTemp = null;
						try {
							resTemp = new FileInputStream(dstFile);
						} catch (Exception e) {
						}
						if (resTemp != null) {
							// Only stream sizes are compared, so an asset with the same size but
							// different content is not copied again.
							if (resTemp.available() != grammarDat.available()) { // Dataset文件大小若有变化
								isCopy = true;
								dstFile.delete(); // 先删除目标文件!
							}
						}
					}
					if (isCopy) {
						FileTool.copyFile(grammarDat, dstFile);
					}
				} else {
					// The default grammar is absent from the assets, so any stale installed copy
					// is removed.
					if (dstFile.exists()) {
						dstFile.delete();
					}
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Produces the cache form used by hasNewGrammarData: "a;\r\nb" becomes "|a|b|". Null or empty
	 * input gives "".
	 */
	private String transGrammarData(String grammarData) {
		if (grammarData != null && !grammarData.equals("")) {
			grammarData = grammarData.replaceAll(";", "");
			grammarData = grammarData.replaceAll("\r\n", "\n");
			grammarData = "|" + grammarData.replaceAll("\n", "|") + "|";
			return grammarData;
		}

		return "";
	}

	/**
	 * 判断语法是否有新
	 * @param key 语法Key
	 * @param data 数据
	 * @return 如果有新语法返回true,否则返回false
	 */
	private boolean hasNewGrammarData(String key, String data) {
		// Returns true when data has some line not yet in the cache for key, or when nothing is
		// cached. For example, with cache "|a|" and data "a\nb", the line "b" is missing, so the
		// result is true.
		if (data != null && !data.equals("")) {
			// Data made only of symbols or whitespace counts as not new, since this strip leaves
			// only CJK ideographs, ASCII letters and digits.
			String resultData = data.replaceAll("([^\u4e00-\u9fa5a-zA-Z0-9])", "").trim();
			if (resultData != null && !resultData.equals("")) {
				data = data.replaceAll(";", "");
				data = data.replaceAll("\r\n", "\n");
				String dataSet[] = data.split("\n");
				String oldData = (String) mGrammarDataCache.get(key);
				if (oldData != null && !oldData.equals("")) {
					LogUtil.d(TAG, "resultData：" + resultData + ";data:" + oldData);
					for (int i = 0;i < dataSet.length;i++) {
						// The surrounding bars make the test whole-line, so "a" does not match
						// inside "|ab|".
						if (!oldData.contains("|" + dataSet[i] + "|")) {
							return true;
						}
					}
					LogUtil.d(TAG, "hasNewGrammarData：false");
					return false;
				}

				return true;
			}
		}
		return false;
	}

	private void saveGrammarData(String key, String filePath, String data) {
		LogUtil.d(TAG, "saveGrammarData:key " + key + ",file " + filePath + ",data " + data);
		if (mGrammarDatFilePath == null || mGrammarDataCache == null) {
			return;
		}
		// 排除自定义和场景语法
		String _key = key.toLowerCase();
		// Keys are lower-cased before storage. The custom and scene tags are never cached, so they
		// are never persisted either.
		String customTag = TAG_CUSTOM.toLowerCase();
		String sceneTag = TAG_SCENE.toLowerCase();
		if (customTag.equals(_key) || sceneTag.equals(_key)) {
			return;
		}

		if (filePath == null) {
			filePath = "";
		}
		if (data == null) {
			data = "";
		}

		// An existing entry is overwritten only by a non-empty value. Passing null, as initModel
		// and resetGrammarModel do for data, keeps cached data intact.
		if (mGrammarDatFilePath.containsKey(_key)) {
			if (!filePath.equals("")) {
				mGrammarDatFilePath.put(_key, filePath);
			}
		} else {
			mGrammarDatFilePath.put(_key, filePath);
		}

		if (mGrammarDataCache.containsKey(_key)) {
			if (!data.equals("")) {
				mGrammarDataCache.put(_key, data);
			}
		} else {
			mGrammarDataCache.put(_key, data);
		}

		// The whole resume file is rewritten on every call, so a batch of N tags writes it N
		// times.
		saveGrammarResume();
	}

	/**
	 * 设置当前Socket连接名
	 * @param name 名字
	 */
	public void setName(String name) {
		// Null becomes "". The new name is pushed to the socket objects of the current role, so
		// setName assumes init created them.
		if (name == null) {
			name = "";
		}
		mParam.put(TAG_SOCKET_NAME, name);
		if ("VUI_TYPE_CONTROL".equals(VuiPreference.vuiType)) {
			mIPScanner.setParams(mParam);
			mIpTester.setParams(mParam);
			mClient.setParams(mParam);
		} else if ("VUI_TYPE_SERVER".equals(VuiPreference.vuiType)) {
			mServer.setParams(mParam);
			mUpnpServer.setParams(mParam);
		}
	}

	/**
	 * 设置录音文件保存路径
	 * @param path 录音保存文件地址
	 */
	public void setRecordingDir(String path) {
		// mRecognizer is used without a null check, so init must run first.
		mRecognizer.setRecordingDir(path);
	}

	/**
	 * 设置主回调
	 * @param listener
	 */
	public void setListener(IRecognizerTalkListener listener) {
		mTalkListener = listener;
	}

	/**
	 * 设置场景选项
	 * 
	 * @param SceneCommand
	 *            场景通配语法
	 * @param commands
	 *            场景匹配语法结果值集合
	 * */
	final void setSceneCommands(String SceneCommand, ArrayList commands, ArrayList fixedCommands,
			boolean supportSystemCommands, boolean isVideo) {
		// Empty commands are only logged. The scene grammar is still built from them.
		if (commands == null || commands.size() == 0) {
			LogUtil.e(TAG, "commands empty!");
		}
		if(isVideo){
			mRecognizer.setScene("VIDEO");
		} else {
			mRecognizer.setScene("");
		}
		mIsFullVoiceScene = true;
		mScenesupportSystemCommands = supportSystemCommands;
		ArrayList asrTags = null;
		// With system commands, all non-scene tags stay active next to the scene. Without them,
		// the scene tag alone is used.
		if (supportSystemCommands) {
			asrTags = removeSceneTags();
		} else {
			asrTags = new ArrayList();
			asrTags.add("scene");
		}
		// Under AIDL, all full-voice tags are switched off first, so only the ones named in
		// fixedCommands end up enabled.
		if (mFullVoiceCenter.messageType.equals("AIDL")) {
			cleanFullVoiceTags();
		}
		LogUtil.d(TAG, "inScene commands size :" + (commands == null ? 0 : commands.size()) + ";fixedcommands size :" + (fixedCommands == null ? 0 : fixedCommands.size()));
		asrTags.add("scene");
		// Inside a scene, the common scene callbacks outrank setting grammar. resetSceneCommand
		// swaps these priorities back.
		mGrammarStruct.setTagPriority("scenecallback_common", 3);
		mGrammarStruct.setTagPriority("setting", 2);
		
		if (mFullVoiceCenter.messageType.equals("AIDL")) {
			mGrammarStruct.setTagEnabled("scenecallback_common", true);
			asrTags.add("scenecallback_common");
			// Each fixedCommands entry enables its own tag group. For example, TYPE_GRID enables
			// both scene_grid and scene_number, and TYPE_LIVE enables the channel and movie
			// callbacks.
			if (fixedCommands != null && fixedCommands.size() > 0) {
				for (int i = 0; i < fixedCommands.size(); i++) {
					LogUtil.d(TAG, "fixedcommands : " + (String) fixedCommands.get(i));
					if (((String) fixedCommands.get(i)).equals(FullVoiceType.TYPE_LIST.toString())) {
						mGrammarStruct.setTagEnabled("scene_number", true); // 赋值，表示打开语法
						asrTags.add("scene_number");
					} else if (((String) fixedCommands.get(i)).equals(FullVoiceType.TYPE_GRID.toString())) {
						LogUtil.d(TAG, "inScene FullVoiceType.TYPE_GRID : is true");
						mGrammarStruct.setTagEnabled("scene_grid", true);
						mGrammarStruct.setTagEnabled("scene_number", true);
						asrTags.add("scene_grid");
						asrTags.add("scene_number");
					} else if (((String) fixedCommands.get(i)).equals(FullVoiceType.TYPE_LIVE.toString())) {
						mGrammarStruct.setTagEnabled("scenecallback_channel", true);
						mGrammarStruct.setTagEnabled("scenecallback_movie", true);
						asrTags.add("scenecallback_channel");
						asrTags.add("scenecallback_movie");
					} else if (((String) fixedCommands.get(i)).equals(FullVoiceType.TYPE_TV.toString())) {
						mGrammarStruct.setTagEnabled("scenecallback_channel", true);
						asrTags.add("scenecallback_channel");
					} else if (((String) fixedCommands.get(i)).equals(FullVoiceType.TYPE_VIDEO.toString())) {
						mGrammarStruct.setTagEnabled("scene_episode", true);
						mGrammarStruct.setTagEnabled("scenecallback_movie", true);
						asrTags.add("scene_episode");
						asrTags.add("scenecallback_movie");
					}
				}
			}
		}
		
		// Active tags are set before the scene grammar is rebuilt. resetTag then discards the
		// previous scene's words before the new ones are added.
		mRecognizer.setGrammarTags(asrTags);
		mGrammarStruct.resetTag("scene");

		String protocal = "{\"service\":\"DOMAIN_FULLVOICE\",\"text\":\"{0}\",\"code\":\"ACT_VOICE_CLICK\",\"tag\":\"{1}\"}";

		ArrayList structArrayList = new ArrayList();
		structArrayList.add("MESSAGE");
		structArrayList.add("Scene");
		Map structMap = new HashMap();
		structMap.put("Scene", commands);
		mGrammarStruct.addSceneGrammar("scene", SceneCommand, protocal, structArrayList, structMap);
		// Data is marked ready and the in-progress flag is cleared, so compileFixData5 compiles
		// now if models are already loaded.
		isDataReady = true;
		isCompileFixData = false;
		compileFixData5();
		if (mFullVoiceCenterListener != null) {
			mFullVoiceCenterListener.onSceneCommands(SceneCommand);
		}
	}

	/**
	 * 重置场景选项
	 * */
	public void resetSceneCommand() {
		// Undoes setSceneCommands: it disables full-voice tags under AIDL, restores priorities,
		// clears the scene grammar and returns to the non-scene tag list.
		LogUtil.d(TAG, "resetSceneCommand");
		if (mFullVoiceCenter.messageType.equals("AIDL")) {
			cleanFullVoiceTags();
		}
		mGrammarStruct.setTagPriority("scenecallback_common", 2);
		mGrammarStruct.setTagPriority("setting", 3);

		mRecognizer.setScene(""); // 设置场景识别
		mIsFullVoiceScene = false;
		mScenesupportSystemCommands = false;
		mGrammarStruct.resetTag("scene");
		mRecognizer.setGrammarTags(removeSceneTags());
	}

	/**
	 * 用户在场景中开启仅此文本模式
	 * */
	final void setSceneFreeTexts() {
		LogUtil.d(TAG, "setSceneFreeText");
		// The type persists, so later start() calls also use free-text recognition until
		// setRecognizerType changes it.
		mRecognizerType = TYPE_FREETEXT;
		if (mFullVoiceCenterListener != null) {
			mFullVoiceCenterListener.onSceneFreeText();
		}
	}

	// 清理语法
	private ArrayList removeSceneTags() {
		// Removes each scene-related tag name from the list returned by getTags. Absent names are
		// ignored by ArrayList.remove.
		ArrayList tags = mGrammarStruct.getTags();
		tags.remove("scene");
		tags.remove("scene_grid");
		tags.remove("scene_episode"); // 选择播放 语法模版
		tags.remove("scene_number");
		tags.remove("scene_page");
		tags.remove("scenecallback_common");
		tags.remove("scenecallback_list");
		tags.remove("scenecallback_channel");
		tags.remove("scenecallback_movie");
		tags.remove("scenecallback_history");
		tags.remove("scenecallback_collection"); // 收藏语法
		return tags;
	}

	// 退出完整语音,清理完整语音标签
	private void cleanFullVoiceTags() {
		// Disables the scene subgrammars but leaves the "scene" tag itself untouched.
		if (mGrammarStruct != null) {
			mGrammarStruct.setTagEnabled("scene_grid", false);
			mGrammarStruct.setTagEnabled("scene_episode", false);
			mGrammarStruct.setTagEnabled("scene_number", false);
			mGrammarStruct.setTagEnabled("scene_page", false);
			mGrammarStruct.setTagEnabled("scenecallback_common", false);
			mGrammarStruct.setTagEnabled("scenecallback_list", false);
			mGrammarStruct.setTagEnabled("scenecallback_channel", false);
			mGrammarStruct.setTagEnabled("scenecallback_movie", false);
			mGrammarStruct.setTagEnabled("scenecallback_history", false);
			mGrammarStruct.setTagEnabled("scenecallback_collection", false);
		}
	}

	/**
	 * 设置用户自定义语法
	 * 
	 * @param async
	 *            true则与其他非场景语法一起启用,false则只启用自定义语法
	 * @param userData
	 *            Map，参数1：key字段用以生成语法结构标签关键字，参数2：value字段数据用以自定义语法命令值
	 */
	final void setCustomUserData2(boolean async, HashMap userData) {
		LogUtil.d(TAG, "setCustomUserData");
		// Empty input returns before any tag or grammar change.
		if (userData == null || userData.size() == 0) {
			LogUtil.e(TAG, "data empty!");
			return;
		}

		// async true keeps the regular non-scene tags active beside the custom grammar. false
		// limits recognition to the custom tag.
		if (async) {
			mRecognizer.setGrammarTags(removeSceneTags());
		} else {
			ArrayList asrTags = new ArrayList();
			asrTags.add("custom");
			mRecognizer.setGrammarTags(asrTags);
		}

		// Earlier custom grammar is discarded on every call, so each call replaces the whole
		// custom set.
		mGrammarStruct.resetTag("custom");

		Set data_keys_set = userData.keySet();
		String protocol = "";
		for (Iterator it = data_keys_set.iterator(); it.hasNext();) {
			String keys = (String) it.next();
			String mValues = (String) userData.get(keys);
			if (keys != null) {
				// A key has the form "operator;operands", and its value is a ';'-separated phrase
				// list. For example, "ACT_OPEN;wifi" with "打开无线;开无线" yields grammar
				// "ACT_OPEN_wifi" with two phrases.
				String[] mKeys = keys.split(";");
				if (mKeys.length > 0) {
					String operator = mKeys[0];
					String operands = "";
					if (mKeys.length > 1) {
						operands = mKeys[1];
					}

					protocol = getSettingProtocol(operator, operands);
					ArrayList structArrayList = new ArrayList();
					structArrayList.add("MESSAGE");
					structArrayList.add(TAG_CUSTOM);
					Map structMap = new HashMap();
					ArrayList mList = new ArrayList();
					// The value is assumed non-null here, since split is called on it directly.
					mList.addAll(Arrays.asList(mValues.split(";")));
					structMap.put(TAG_CUSTOM, mList);
					mGrammarStruct.addGrammar(operator + "_" + operands, protocol, structArrayList, structMap);

				} else {
					Log.e(TAG, "Key illegal:" + keys);
				}
			} else {
				Log.e(TAG, "Key null,value" + mValues);
			}
		}

		// Same compile trigger as setSceneCommands.
		isDataReady = true;
		isCompileFixData = false;
		compileFixData5();
	}

	/**
	 * 设置用户自定义语法
	 * 
	 * @param async
	 *            true则与其他非场景语法一起启用,false则只启用自定义语法
	 * @param userData
	 *            .key字段用以生成语法结构标签关键字，value字段数据用以自定义语法命令值
	 */
	public void setCustomUserData(boolean async, HashMap userData) {
		setCustomUserData2(async, userData);
	}

	private void readSettingFromFile() {
		// Reads lines of the form "operator;operands;cmd1,cmd2" from an asset. Lines without
		// exactly three fields, and lines whose commands are all blank, are skipped, and any
		// exception ends the read silently.
		if (VuiPreference.settingDefineFile != null && !VuiPreference.settingDefineFile.equals("")) {
			try {
				InputStream inputStream = mContext.getAssets().open(VuiPreference.settingDefineFile);
				if (inputStream == null) {
					return;
				}

				// The buffer is sized from available(), and the asset is read with a single read
				// call.
				byte[] buff = new byte[inputStream.available()];
				inputStream.read(buff); // 读取数据
				String content = new String(buff, "utf-8");
				if (content != null && !content.equals("")) {
					String[] dataArray = content.replaceAll("\r\n", "\n").split("\n");
					if (dataArray != null && dataArray.length > 0) {
						for (int i = 0; i < dataArray.length; i++) {
							String mValues = dataArray[i];
							if (mValues != null && !mValues.equals("")) {
								String[] mKeys = mValues.split(";");
								if (mKeys != null && mKeys.length == 3) {
									String operator = mKeys[0];
									String operands = mKeys[1];
									String commands = mKeys[2];
									if (operator == null) {
										operator = "";
									} else {
										operator = operator.trim();
									}
									if (operands == null) {
										operands = "";
									} else {
										operands = operands.trim();
									}
									if (commands == null) {
										commands = "";
									} else {
										commands = commands.trim();
									}
									// Commands are trimmed and empty ones dropped, so "a, ,b"
									// gives ["a","b"].
									if (!commands.equals("")) {
										ArrayList mList = new ArrayList();
										String cmds[] = commands.split(",");
										if (cmds != null && cmds.length > 0) {
											for (int j = 0; j < cmds.length; j++) {
												String cmd = cmds[j];
												if (cmd == null) {
													cmd = "";
												} else {
													cmd = cmd.trim();
												}
												if (!cmd.equals("")) {
													mList.add(cmd);
												}
											}
										}
										addSettingUserData(operator, operands, mList);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {

			}
		}
	}

	private void addSettingUserData(String operator, String operands, ArrayList mList) {
		LogUtil.d(TAG, "addSettingUserData operator" + operator + "; operands" + operands);
		if (mList != null && mList.size() > 0) {
			String protocol = getSettingProtocol(operator, operands);
			ArrayList structArrayList = new ArrayList();
			structArrayList.add("MESSAGE");
			structArrayList.add(TAG_SETTING);
			Map structMap = new HashMap();
			structMap.put(TAG_SETTING, mList);
			mGrammarStruct.addGrammar(operator + "_" + operands, protocol, structArrayList, structMap);
		} else {
			LogUtil.d(TAG, "addSettingUserData: command is null");
		}
	}

	/**
	 * String.format fills only the %1$s and %2$s operator slots. The {0} text placeholder is left
	 * in the template for a later DataTool.formatString call.
	 */
	private String getSettingProtocol(String operator, String operands) {
		String protocol;
		// nluVersion "1.0" selects the older array-wrapped protocol shape, and any other value
		// selects the newer object shape.
		if ("1.0".equals(VuiPreference.nluVersion)) {
			protocol = "[{\"rc\":\"0\",\"id\":\"test_id\",\"message\":\"{0}\",\"domain\":\"SETTING\",\"hasAnswer\":false,\"semantic\":{\"intent\":{\"operator\":\"%1$s\",\"operands\":\"%2$s\"}},\"unsupportedText\":\"很抱歉，暂不支持设置功能.\",\"history\":\"SETTING\"}]";
		} else {
			protocol = "{\"rc\":0,\"text\":\"{0}\",\"service\":\"cn.gardario.setting\",\"code\":\"SETTING_EXEC\",\"semantic\":{\"intent\":{\"operator\":\"%1$s\",\"operands\":\"%2$s\"}},\"history\":\"cn.gardario.setting\"}";
		}
		return String.format(protocol, operator, operands);
	}

	/**
	 * 设置语法用户数据
	 * 
	 * @param keys
	 *            语法结构key值 TAG_COMMAND, TAG_CONTACT, TAG_APPS等
	 */
	public void setUserData(Map keys) {
		// Feeds each tag's list into the grammar struct. It can upload selected lists to the
		// server, then always tries to compile.
		LogUtil.d(TAG, "setUserData Start");

		if (keys != null && keys.size() > 0) {
			Map uploadData = new HashMap();

			// Locks the caller's map while it is read, so a caller that also locks it cannot
			// change it mid-iteration.
			synchronized (keys) {

				if (keys.keySet() != null) {
					Iterator it = keys.keySet().iterator();
					while (it.hasNext()) {
						String key = (String) it.next();
						LogUtil.d(TAG, "set data:" + key);
						if (keys.get(key) != null) {
							mGrammarStruct.setUserData(key, (List) keys.get(key));
						}
					}
				}

			}
			// The combined user data is read back as text and split into tag sections. For
			// example, "<Contact>\nTom\nAnn\n</Contact>" gives {"Contact":["Tom","Ann"]}.
			String data = mGrammarStruct.getUserData();
			String resultData = data.replaceAll("([^\u4e00-\u9fa5a-zA-Z0-9])", "").trim();
			Map userData = new HashMap();
			if (resultData != null && !resultData.equals("")) {
				data = data.replaceAll(";", "");
				data = data.replaceAll("\r\n", "\n");
				String dataArray[] = data.split("\n");
				if (dataArray != null) {
					String key = "";
					for (int i = 0; i < dataArray.length; i++) {
						String tmp = dataArray[i];
						if (tmp != null) {
							tmp = tmp.trim();
							// Closing tags are skipped, an opening tag sets the current key, and
							// any other line is appended under that key. Lines before the first
							// tag are dropped.
							if (tmp.startsWith("</") && tmp.endsWith(">")) {
								continue;
							} else if (tmp.startsWith("<") && tmp.endsWith(">")) {
								tmp = tmp.substring(tmp.indexOf("<") + 1, tmp.indexOf(">"));
								if (tmp == null) {
									tmp = "";
								} else {
									tmp = tmp.trim();
								}
								key = tmp;
							} else if (key != null && !key.equals("")) {
								if (userData.containsKey(key)) {
									List arrayList = (List) userData.get(key);
									arrayList.add(tmp);
								} else {
									List arrayList = new ArrayList();
									arrayList.add(tmp);
									userData.put(key, arrayList);
								}
							}
						}
					}
				}
			}

			// Upload lists are keyed by the integers 1 contact, 2 apps, 3 song, 4 singer, 5 album
			// and 6 setting. Only tags present in the parsed data are sent.
			if ("ON".equals(VuiPreference.netDataUpload)) {
				// 上传联系人
				if (userData.containsKey(TAG_CONTACT)) {
					List _list = (List) userData.get(TAG_CONTACT);
					if (_list.size() >= VuiPreference.netDataItemSize) {
						_list = _list.subList(0, VuiPreference.netDataItemSize - 1);
					}
					uploadData.put(1, _list);
				}
				// 应用程序
				if (userData.containsKey(TAG_APPS)) {
					List _list = (List) userData.get(TAG_APPS);
					if (_list.size() >= VuiPreference.netDataItemSize) {
						_list = _list.subList(0, VuiPreference.netDataItemSize - 1);
					}
					uploadData.put(2, _list);
				}
				// 歌曲
				if (userData.containsKey(TAG_SONG)) {
					List _list = (List) userData.get(TAG_SONG);
					if (_list.size() >= VuiPreference.netDataItemSize) {
						_list = _list.subList(0, VuiPreference.netDataItemSize - 1);
					}
					uploadData.put(3, _list);
				}
				// 专辑
				if (userData.containsKey(TAG_ALBUM)) {
					List _list = (List) userData.get(TAG_ALBUM);
					if (_list.size() >= VuiPreference.netDataItemSize) {
						_list = _list.subList(0, VuiPreference.netDataItemSize - 1);
					}
					uploadData.put(5, _list);
				}
				// 歌手
				if (userData.containsKey(TAG_SINGER)) {
					List _list = (List) userData.get(TAG_SINGER);
					if (_list.size() >= VuiPreference.netDataItemSize) {
						_list = _list.subList(0, VuiPreference.netDataItemSize - 1);
					}
					uploadData.put(4, _list);
				}
				// 设置
				if (userData.containsKey(TAG_SETTING)) {
					List _list = (List) userData.get(TAG_SETTING);
					if (_list.size() >= VuiPreference.netDataItemSize) {
						_list = _list.subList(0, VuiPreference.netDataItemSize - 1);
					}
					uploadData.put(6, _list);
				}

				LogUtil.d(TAG, "set net user data");
				mRecognizer.uploadUserData(uploadData);
			}
		}
		// 记录数据读取完成
		isDataReady = true;
		// Reached even for null or empty input, so an empty call still marks data ready and
		// triggers a compile.
		isCompileFixData = false;
		LogUtil.d(TAG, "compile fix user data");
		compileFixData5(); // 编译固定语法结构数据
	}

	/**
	 * 设置语法用户数据
	 * 
	 * @param data
	 *            控制端语法设置信息
	 */
	private void setGrammarData(String data) {
		// Runs only on the control side after onControlGrammar has saved the server's grammar
		// definition. With no file or empty data, nothing happens.
		File mgFile = new File(mControlGrammarMGFile);
		if (mgFile.exists() && data != null && !data.equals("")) {
			try {
				FileInputStream fis = new FileInputStream(mgFile);
				mGrammarStruct.load(fis);

				// Uses the same tag-section parsing as setUserData, but skips the Setting section,
				// since setting grammar comes from the local definition file.
				Map userData = new HashMap();
				data = data.replaceAll("\r\n", "\n");
				String dataArray[] = data.split("\n");
				if (dataArray != null) {
					String key = "";
					for (int i = 0; i < dataArray.length; i++) {
						String tmp = dataArray[i];
						if (tmp != null) {
							tmp = tmp.trim();
							if (tmp.startsWith("</") && tmp.endsWith(">")) {
								continue;
							} else if (tmp.startsWith("<") && tmp.endsWith(">")) {
								tmp = tmp.substring(tmp.indexOf("<") + 1, tmp.indexOf(">"));
								if (tmp == null) {
									tmp = "";
								} else {
									tmp = tmp.trim();
								}
								key = tmp;
							} else if (key != null && !key.equals("") && !key.equals(TAG_SETTING)) {
								if (userData.containsKey(key)) {
									List arrayList = (List) userData.get(key);
									arrayList.add(tmp);
								} else {
									List arrayList = new ArrayList();
									arrayList.add(tmp);
									userData.put(key, arrayList);
								}
							}
						}
					}
				}
				// The parsed lists then go through the normal setUserData path, including compile.
				setUserData(userData);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 设置控制端语法编译数据
	 * 
	 * @note 控制端使用，用于控制端数据保存更新
	 * @param data
	 *            语法编译数据值
	 */
	private void onControlGrammar(String data) {
		// Only the control role, with a live client, handles grammar from the server.
		if (!"VUI_TYPE_CONTROL".equals(VuiPreference.vuiType) || mClient == null) {
			return;
		}
		if (data != null && !data.equals("")) {
			// The grammar definition is stored to disk and then the matching data is requested.
			// setGrammarData later needs this file.
			mControlGrammarMG = data;
			FileHelper file = new FileHelper(mControlGrammarMGFile);
			try {
				file.writeToFile(mControlGrammarMG.getBytes("utf-8"), false);
			} catch (Exception e) {
				e.printStackTrace();
			}

			sendClientSocketMessage(mClient, "PROTOCAL_GRAMMAR_DATA");
		} else {
			// Empty grammar sends no data request. Instead, MSG_CONTROL_SEND_GRAMMAR_MESSAGE_DELAY
			// is scheduled on mHandler after 10 000 ms.
			mHandler.sendEmptyMessageDelayed(MSG_CONTROL_SEND_GRAMMAR_MESSAGE_DELAY,
					TIME_CONTROL_SEND_GRAMMAR_MESSAGE_DELAY);
		}	

	}

	/**
	 * 设置控制端语法编译数据
	 * 
	 * @note 控制端使用，用于控制端数据保存更新
	 * @param data
	 *            语法编译数据值
	 */
	private void onControlGrammarData(String data) {
		// A null payload becomes "", which setGrammarData then ignores.
		if (!"VUI_TYPE_CONTROL".equals(VuiPreference.vuiType) || mClient == null) {
			return;
		}

		if (data == null) {
			data = "";
		}
		mControlGrammarData = data;
		setGrammarData(data);
	}

	/**
	 * Collects model files and loads them in one call. The default and custom grammar come first,
	 * followed by one file per tag that exists on disk.
	 */
	final void initModel() {
		LogUtil.d(TAG, "initModel");
		if (mGrammarStruct == null) {
			return;
		}

		// Taken from the grammar struct, so this must run after readGrammerData.
		ArrayList keys = mGrammarStruct.getTags(); // 返回所有语法关键字集
		ArrayList pathList = new ArrayList();
		
		// 加载默认语法
		String defaultGrammarPath = VuiPreference.defaultGrammarFolder + VuiPreference.defaultGrammarFile;
		File f = new File(defaultGrammarPath);
		if(f.exists()){
			pathList.add(defaultGrammarPath);
		}
		// 加载自定义语法
		String customGrammarDat = VuiPreference.customGrammarDat;
		File fCustom = new File(customGrammarDat);
		if(fCustom.exists()){
			pathList.add(customGrammarDat);
		}

		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.get(i);
			// The default path joins folder, key and extension with no separator. For example,
			// folder "/data/g/", key "contact" and extension "dat" give "/data/g/contact.dat".
			String file = VuiPreference.grammarDatFolder + key + "." + VuiPreference.grammarFileExtension;

			if (mGrammarDatFilePath != null && mGrammarDatFilePath.containsKey(key)) { // 先获取外部链接文件路径
				String _file = (String) mGrammarDatFilePath.get(key);
				if (_file != null && !_file.equals("")) {
					file = _file;
				}
			}
			if (mGrammarListener != null && mGrammarStruct != null) {
				// The listener may replace the path. Returning null or a missing file leaves that
				// tag unloaded.
				file = mGrammarListener.onInitModel(key, file, mGrammarStruct.isPrecompiled(key)); // 外界初始化模型
			}

			// Each loaded path is cached, with null data, so later compiles reuse it.
			if (file != null && new File(file).exists()) {
				pathList.add(file);
				saveGrammarData(key, file, null);
			}
		}
		if (mRecognizer != null) {
			mRecognizer.loadModels(pathList); // 初始化模型
		}

		// Set only after loading. This method does not call compileFixData5, so a compile waits
		// for the next caller that clears isCompileFixData.
		isLoadMode = true;
	}

	/**
	 * 编译用户语法结构，包括自定义语法、应用程序、联系人、设置功能
	 */
	final void compileFixData5() {
		LogUtil.d(TAG, "compileFixData isLoadMode:" + isLoadMode + "; isDataReady: " + isDataReady
				+ "; isCompileFixData:" + isCompileFixData);
		// The in-progress flag is set below and never cleared in this method. Each caller that
		// wants a new compile resets it to false first.
		if (!isLoadMode || isCompileFixData || !isDataReady) {
			return; // 模型未载入/正在编译/数据未准备完毕
		}
		LogUtil.d(TAG, "compileFixData5 start");
		if (mTalkListener != null) {
			mTalkListener.onUserDataCompile();
		}
		if (mGrammarListener != null) {
			mGrammarListener.onModelCompile();
		}

		isCompileFixData = true; // 记录正在编译固定语法模型数据
		if (mGrammarStruct == null) {
			return;
		}

		// A copy of the tag list is iterated.
		ArrayList keys = new ArrayList(mGrammarStruct.getTags()); // 复制标签列表

		for (int i = 0; i < keys.size(); i++) {
			if (mGrammarStruct == null) {
				break;
			}

			String key = (String) keys.get(i);
			LogUtil.d(TAG, "tag start:" + key);

			String file = VuiPreference.grammarDatFolder + key + "." + VuiPreference.grammarFileExtension;

			if (mGrammarDatFilePath != null && mGrammarDatFilePath.containsKey(key)) { // 先获取外部链接文件路径
				String _file = (String) mGrammarDatFilePath.get(key);
				if (_file != null && !_file.equals("")) {
					file = _file;
				}
			}
			if (file == null) {
				file = "";
			}

			File mFile = new File(file);
			if (mGrammarStruct != null && !mGrammarStruct.isPrecompiled(key)) {
				// Inside a full-voice scene, the app and contact grammars are not recompiled.
				if (mIsFullVoiceScene && (key.equals("app") || key.equals("contact"))) {
					continue;
				}
				// 语法协议
				String protocol = mGrammarStruct.getProtocol(key);
				// 语法数据
				String data = mGrammarStruct.getData(key);

				// A tag is compiled when its model file is missing or its data has lines not yet
				// cached. Unchanged data keeps the existing file.
				if (!mFile.exists() || (mFile.exists() && hasNewGrammarData(key, data))) {
					LogUtil.d(TAG, "in compile");
					if (mRecognizer != null && data != null && !data.trim().equals("")) {
						LogUtil.d(TAG, "tag:" + key);
						LogUtil.d(TAG, "path:" + file);
						// Scene grammar is compiled with a minimal "grammar scene;" header in
						// place of the struct's stored protocol.
						if (key.equals("scene")) {
							mRecognizer.compileGrammar("grammar " + key + ";", data, file);
						} else {
							mRecognizer.compileGrammar(protocol, data, file); // 编译固有语法结构
						}
						// The cached form is taken from the data just compiled, so the next
						// hasNewGrammarData call compares against it.
						data = transGrammarData(data); // 缓存词典数据
						saveGrammarData(key, file, data);
						resetGrammarModel(key, file); // 重新加载该语法模型
					}
				}
			}
		}
		// The done callbacks fire even when no tag needed compiling.
		LogUtil.d(TAG, "setUserData Finish");
		if (mGrammarListener != null) {
			mGrammarListener.onModelCompileDone();
		}
		if (mTalkListener != null) {
			mTalkListener.onUserDataCompileDone();
		}
		if (mTalkListener != null) {
			mTalkListener.onDataDone();
		}
	}

	/**
	 * 重新加载指定标签的语法模型
	 * 
	 * @param tag 对应keyName
	 * @param file 模型文件路径
	 */
	final void resetGrammarModel(String tag, String file) {
		LogUtil.d(TAG, "resetGrammarModel tag:" + tag + "; path:" + file);
		if (mGrammarListener != null) {
			mGrammarListener.onResetModelStart(tag);
		}
		if (mRecognizer != null) {
			mRecognizer.resetModel(tag, file);
		}

		LogUtil.d(TAG, "Recognizer resetGrammarModel done");
		// The reloaded path is cached, with null data, so existing cached data is kept.
		saveGrammarData(tag, file, null);
		if (mGrammarListener != null) {
			mGrammarListener.onResetModelDone(tag);
		}
	}

	/**
	 * 设置语法
	 * 
	 * @param keys
	 *            语法关键字集
	 */
	final void setGrammarModel(ArrayList keys) {
		if (mRecognizer != null) {
			mRecognizer.setGrammarTags(keys);
		}
	}

	/**
	 * 设置VAD
	 * @param headWait  头部静音检测
	 * @param tailWait  尾部静音检测
	 */
	public void setVADTimeout(int headWait, int tailWait) {
		// Unlike most setters, this throws when init has not run, in place of ignoring the call.
		if (mRecognizer == null) {
			throw new RuntimeException("You must call init first!");
		}
		mRecognizer.setVADTimeout(headWait, tailWait);
	}

	/**
	 * 释放资源
	 */
	public void release() {
		LogUtil.d(TAG, "release");
		// The maps are nulled here, so any later saveGrammarData returns early and writes nothing.
		mWakeUpIsStart = false;

		UscLogPush.pushEventLog(mContext);

		if (mGrammarDatFilePath != null) {
			mGrammarDatFilePath.clear();
			mGrammarDatFilePath = null;
		}
		if (mGrammarDataCache != null) {
			mGrammarDataCache.clear();
			mGrammarDataCache = null;
		}
		if (mParam != null) {
			mParam.clear();
			mParam = null;
		}
		if (mGrammarStruct != null) {
			mGrammarStruct.clear(); // 释放语法数据
			mGrammarStruct = null;
		}
		// Released before its listener is cleared.
		if (mRecognizer != null) {
			mRecognizer.release();
			mRecognizer.setListener((RecognizerListener) null);
			mRecognizer = null;
		}
		if (mWakeUpRecognizer != null) {
			mWakeUpRecognizer.release();
			mWakeUpRecognizer.setListener(null);
			mWakeUpRecognizer = null;
		}
		if (mRecordManager != null) {
			mRecordManager.release();
			mRecordManager = null;
		}

		// Also releases the full-voice center, with errors swallowed inside unregistReceiver.
		unregistReceiver();
		UscLogPush.setLogServiceEvent(mContext, "LogPushAppExit", "");
	}

	
	/**
	 * 开始说话，识别类型为上次设置
	 */
	public void start() {
		// Uses the type left by the last setRecognizerType, putCustomText, setSceneFreeTexts or
		// client message.
		startTalk(mRecognizerType, "", "", "");
	}

	/**
	 * 开始说话，识别类型为指定
	 * 
	 * @param type
	 *            识别类型
	 */
	public void start(String type) {
		startTalk(type, "", "", "");
	}

	/**
	 * 开始说话，识别类型为指定，并附带传入当前经纬度
	 * 
	 * @param type
	 *            识别类型
	 * @param lat
	 *            纬度
	 * @param lng
	 *            经度
	 */
	public void start(String type, String lat, String lng) {
		startTalk(type, lat, lng, "");
	}

	/**
	 * 开始说话，识别类型为指定，并附带传入当前经纬度和城市
	 * 
	 * @param type
	 *            识别类型
	 * @param lat
	 *            纬度
	 * @param lng
	 *            经度
	 * @param city
	 *            城市
	 */
	public void start(String type, String lat, String lng, String city) {
		startTalk(type, lat, lng, city);
	}

	/**
	 * 开始说话
	 * 
	 * @param type
	 * @param lat
	 * @param lng
	 * @param city
	 */
	private void startTalk(String type, String lat, String lng, String city) {
		LogUtil.d(TAG, "startTalk type=" + type + ";lat=" + lat + ";lng=" + lng + ";city=" + city);
		UscLogPush.setLogServiceEvent(mContext, "LogPushControlButton", "");
		// Errors from the previous session are dropped before anything else.
		mUSCFixError = null;
		mUSCError = null;
		// While wakeup runs and has not succeeded, the request is saved in the autoStart_* fields
		// and wakeup and recording are stopped at most once. The call then returns.
		if (mWakeUpIsStart && mWakeUpRecognizer != null) { // 若唤醒正在工作
			LogUtil.d(TAG, "Must stop wakeup, please waitting...  " + isWakeUpSuccess);
			nendAutoStart = true;
			autoStart_type = type;
			autoStart_lat = lat;
			autoStart_lng = lng;
			autoStart_city = city;

			// After a successful wakeup, the flag is consumed and the session starts normally.
			if (!isWakeUpSuccess) {
				if (!mWakeUpIsStopping) {
					mWakeupOperate.stopWakeup();
					mRecordManager.stopRecording();
				}
				return;
			} else { // 唤醒成功
				isWakeUpSuccess = false;
			}
		}
		// Reaching this point means the request is not deferred.
		nendAutoStart = false;

		// Null or empty type falls back to TYPE_COMMAND.
		if (type == null || type.equals("")) {
			type = TYPE_COMMAND;
		}
		String mode = "";
		// The recognizer is built lazily if init has not run or release cleared it.
		if (mRecognizer == null) {
			initRecognizer();
		}
		String recognizerMode = mRecognizer.getMode();
		boolean isNet = Network.hasNetWorkConnect();
		String netType = Network.judgeCurrentNetTpe(mContext);
		LogUtil.d(TAG, "startTalk NetType= " + netType + " NetMode= " + VuiPreference.vuiRecognizerMode);
		// Net mode picks the session mode. With a connection, DEFAULT uses the recognizer's own
		// mode. Without one, it uses MODE_OFFLINE if the recognizer supports it, and otherwise
		// reports the need-network error.
		if (VuiPreference.vuiRecognizerMode.equals(NET_MODE_DEFAULT)) {
			if (isNet) { // 有网络情况
				mode = recognizerMode;
			} else { // 离线情况
				if ("MODE_MIX".equals(recognizerMode)
						|| "MODE_OFFLINE".equals(recognizerMode)) {
					mode = "MODE_OFFLINE";
				} else {
					onTalkError(getErrorUtil(TALK_STATUS_ERROR_RECOGNIZER_NEED_NETWORK));
					return;
				}
			}

		} else if (VuiPreference.vuiRecognizerMode.equals(NET_MODE_WIFI_ONLINE_ONLY)) {
			// Only Wi-Fi counts as online here, and mobile data takes the offline path.
			if (netType.equals("TYPE_WIFI")) { // 判断为WIFI，则与DEFAULT一致
				mode = recognizerMode;
			} else { // 非WIFI时只能离线识别
				if ("MODE_MIX".equals(recognizerMode)
						|| "MODE_OFFLINE".equals(recognizerMode)) {
					mode = "MODE_OFFLINE";
				} else {
					onTalkError(getErrorUtil(TALK_STATUS_ERROR_RECOGNIZER_NEED_NETWORK));
					return;
				}
			}
		} else if (VuiPreference.vuiRecognizerMode.equals(NET_MODE_ONLINE_ONLY)) {
			// ONLINE_ONLY always forces MODE_ONLINE and fails without a connection.
			if (isNet) { // 仅在线模式下必须有网络
				mode = "MODE_ONLINE";
			} else {
				onTalkError(getErrorUtil(TALK_STATUS_ERROR_RECOGNIZER_NEED_NETWORK));
				return;
			}
		} else if (VuiPreference.vuiRecognizerMode.equals(NET_MODE_OFFLINE_ONLY)){
			// 只使用离线识别
			if ("MODE_MIX".equals(recognizerMode)
					|| "MODE_OFFLINE".equals(recognizerMode)) {
				// OFFLINE_ONLY ignores the network state.
				mode = "MODE_OFFLINE";
			} else {
				onTalkError(getErrorUtil(TALK_STATUS_ERROR_RECOGNIZER_NEED_NETWORK));
				return;
			}
		}
		// With no NEON support, a session that would run offline is refused with the NEON error.
		if (!isCPUSupport) { // 若是CPU指令结构不支持NEON
			if (mode.equals("MODE_OFFLINE")) {
				onTalkError(getErrorUtil(TALK_STATUS_ERROR_RECOGNIZER_OFFLINE_NEED_NEON));
				return;
			} else {
				if ("MODE_MIX".equals(recognizerMode)
						|| "MODE_OFFLINE".equals(recognizerMode)) {
					mode = "MODE_OFFLINE";
				}
			}
		}

		// Device identity, dialogue history and location are sent with every session.
		mRecognizer.setImei(PrivatePreference.IMEI);
		mRecognizer.setVersion(PrivatePreference.VERSION);
		mRecognizer.setHistory(mHistory);
		mRecognizer.setGPS(lat, lng);
		mRecognizer.setCity(city);

		// Per-session result state is reset, so results from the last session cannot leak into
		// this one.
		mRecognizerMode = mode;
		mUseOfflineProtocal = true;
		mRecognizerOutput = false;
		mShowTalkError = false;
		mOnlineProtocal = "";
		mOfflineProtocal = "";
		mOnlineResult = "";
		mOfflineResult = "";

		// The recording timeout is scheduled only for a positive delay. stopTalk and cancelTalk
		// remove it.
		if (TIME_RECORDING_MESSAGE_DELAY > 0) {
			mHandler.sendEmptyMessageDelayed(MSG_RECORDING_MESSAGE_DELAY,
					TIME_RECORDING_MESSAGE_DELAY);
		}
		// The recognizer is started before listeners hear onTalkStart.
		mRecognizer.start(mode, type);
		onTalkStart();
		// In fake status, a LanPvr thread runs beside each session.
		if (VuiPreference.vuiStatus.equals("VUI_STATUS_FAKE")) {
			startLanPvrThread();
		}
	}

	/**
	 * 停止说话
	 */
	public void stop() {
		// The recognizer is stopped first, and then listeners and the control peer are told.
		stopTalk();
		onTalkStop();
	}

	/**
	 * 取消说话
	 */
	public void cancel() {
		// Sets the flag before cancelling the recognizer. onTalkCancel is not called from here.
		isCanceling = true;
		cancelTalk();
	}
	
	/**
	 * 设置是否开启VAD
	 * @param isEnable
	 */
	public void setVadEnable(boolean isEnable) {
		// Disabling VAD also turns off the recording timeout, and re-enabling it does not restore
		// the old value.
		if (!isEnable) {
			TIME_RECORDING_MESSAGE_DELAY = -1;
		}
		vadEnable = isEnable;
	}

	/**
	 * 检测CPU版本是否支持离线语音识别， 需要手动调用该方法
	 */
	public void checkCPUSupport() {
		// Reads /proc/cpuinfo and stores the result in the static flag. An empty read counts as
		// supported.
		isCPUSupport = isCPUSupport(getCPUFeatures(getCPUinfo()));
	}

	/**
	 * 手动上传文本识别
	 * 
	 * @param type
	 *            识别类型
	 * @param text
	 *            手动输入的文本内容
	 */
	public void putCustomText(String type, String text) {
		LogUtil.d(TAG, "putCustomText type:" + type + ";text:" + text);
		// Text recognition is online only, so without a connection it reports the need-network
		// error.
		boolean isNet = Network.hasNetWorkConnect();
		if (mRecognizer == null) { // 识别器未初始化
			onTalkError(getErrorUtil(TALK_STATUS_ERROR_INIT_CANT_READY));
			return;
		}
		if (isNet) { // 有网络情况
			mRecognizerMode = "MODE_ONLINE";
			mUseOfflineProtocal = true;
			mRecognizerOutput = false;

			mOnlineProtocal = "";
			mOfflineProtocal = "";
			mOnlineResult = "";
			mOfflineResult = "";

			// The type persists for later start() and putCustomText(text) calls.
			mRecognizerType = type;
			mRecognizer.setImei(PrivatePreference.IMEI);
			mRecognizer.setVersion(PrivatePreference.VERSION);
			mRecognizer.setHistory(mHistory);
			// The city comes from the stored default_city preference, not from startTalk
			// arguments.
			mRecognizer.setCity(PrivatePreference.getValue("default_city", ""));
			mRecognizer.recognizeText(mRecognizerType, text);
			if (VuiPreference.vuiStatus.equals("VUI_STATUS_FAKE")) {
				startLanPvrThread();
			}

		} else {
			onTalkError(getErrorUtil(TALK_STATUS_ERROR_RECOGNIZER_NEED_NETWORK));
		}
	}

	/**
	 * 手动上传文本识别
	 * 
	 * @param text
	 *            手动输入的文本内容
	 */
	public void putCustomText(String text) {
		putCustomText(mRecognizerType, text);
	}

	public Object getOperate(String type) {
		if (OPERATE_SERVER.equals(type)) {
			if ("VUI_TYPE_SERVER".equals("VUI_TYPE_SERVER")) {
				return mServerOperate;
			} else {
				return null;
			}
		} else if (OPERATE_CONTROL.equals(type)) {
			// The control operate is returned only in the control role, and null otherwise.
			if ("VUI_TYPE_CONTROL".equals(VuiPreference.vuiType)) {
				return mControlOperate;
			} else {
				return null;
			}
		} else if (OPERATE_GRAMMAR.equals(type)) {
			return mIGrammarOperate;
		} else if (OPERATE_WAKEUP.equals(type)) {
			if ("ON".equals(VuiPreference.wakeupSwitch)) {
				return mWakeupOperate;
			} else {
				return null;
			}
		} else if (OPERATE_NEW_CHANNEL.equals(type)) {
			if (VuiPreference.vuiNewChannel.equals("ON")) {
				return mNewChannelOperate;
			} else {
				return null;
			}
		} else if (OPERATE_UPDATE.equals(type)) {
			if ("ON".equals(VuiPreference.updateSwitch)) {
				return mUpdateOperate;
			} else {
				return null;
			}
		} else if (OPERATE_FULLVOICE.equals(type)) {
			// Requires init, since mFullVoiceCenter is created there.
			return mFullVoiceCenter.getOperate();
		} 
		return null;
	}

	public Object getControlOperate() {
		if ("VUI_TYPE_CONTROL".equals(VuiPreference.vuiType)) {
			return mControlOperate;
		} else {
			return null;
		}
	}

	public Object getServerOperate() {
		if ("VUI_TYPE_SERVER".equals("VUI_TYPE_SERVER")) {
			return mServerOperate;
		} else {
			return null;
		}
	}

	public Object getWakeupOperate() {
		if ("ON".equals(VuiPreference.wakeupSwitch)) {
			return mWakeupOperate;
		} else {
			return null;
		}
	}

	public Object getNewChannelOperate() {
		LogUtil.i(TAG, "getNewChannelOperator.." + VuiPreference.vuiNewChannel);
		if (VuiPreference.vuiNewChannel.equals("ON")) {
			return mNewChannelOperate;
		} else {
			return null;
		}
	}
	
	public Object getGrammarOperate(){
		return mIGrammarOperate;
	}

	/**
	 * 获取当前类型
	 * 
	 * @return String
	 */
	public String getType() {
		return VuiPreference.vuiType;
	}

	/**
	 * 设置当前在线识别类型
	 * 
	 * @param type
	 *            String 识别类型
	 */
	public void setRecognizerType(String type) {
		mRecognizerType = type;
	}

	public void setNluEnable(boolean isEnable) {
		if (mRecognizer != null) {
			mRecognizer.setNluEnable(isEnable);
		}
	}

	/**
	 * Writes the shared preference directly. The next startTalk reads it and expects one of the
	 * NET_MODE_* values.
	 */
	public void setNetMode(String mMode) {
		VuiPreference.vuiRecognizerMode = mMode;
	}
	
	public void setLanguage(String lang) {
		if (mRecognizer != null) {
			mRecognizer.setLanguage(lang);
		}
	}
	
	public void setGPS(String lat, String lng) {
		if (mRecognizer != null) {
			mRecognizer.setGPS(lat, lng);
		}
	}
	
	// 网络变化监听服务
	private void registReceiver() {
		// Listens for connectivity changes, and unregistReceiver undoes it. mFilter doubles as the
		// registered flag.
		mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mBroadcastReceiver, mFilter);
	}
	
	private void unregistReceiver() {
		// Exceptions are swallowed. Nulling mFilter makes a second call skip unregistering.
		try {
			if (mFilter != null) {
				mContext.unregisterReceiver(mBroadcastReceiver);
				mFilter = null;
			}
			if (mFullVoiceCenter != null) {
				mFullVoiceCenter.release();
			}
		} catch (Exception e) {
		}
	}

	final void installUpdateApk() {
		if (mContext != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + VuiPreference.updateFolder + "update.apk"),
					"application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}

	private void stopTalk() {
		// A pending recording timeout is removed before the recognizer stops.
		if (mHandler.hasMessages(MSG_RECORDING_MESSAGE_DELAY)) {
			mHandler.removeMessages(MSG_RECORDING_MESSAGE_DELAY);
		}

		if (mRecognizer != null) {
			mRecognizer.stop();
		}
	}

	private void cancelTalk() {
		if (mHandler.hasMessages(MSG_RECORDING_MESSAGE_DELAY)) {
			mHandler.removeMessages(MSG_RECORDING_MESSAGE_DELAY);
		}
		if (mRecognizer != null) {
			mRecognizer.cancel();
		}
	}

	/**
	 * 传回识别结果
	 */
	final void onTalkResult() {
		// Nothing is reported unless the recognizer has marked output, and mUseOfflineProtocal
		// picks which stored result is used.
		LogUtil.d(TAG, "onTalkResult: offline:" + mOfflineResult + "; online:"
				+ mOnlineResult + "; mRecognizerOutput:" + mRecognizerOutput
				+ "; mUseOfflineProtocal:" + mUseOfflineProtocal);
		String mResult = "";
		if (mRecognizerOutput) {
			if (mUseOfflineProtocal) {
				if (!TextUtils.isEmpty(mOfflineResult)) {
					mResult = mOfflineResult;
				}
			} else {
				if (!TextUtils.isEmpty(mOnlineResult)) {
					mResult = mOnlineResult;
				}
			}
		}
		// The sentinel results are turned into "" but still passed on, so listeners receive an
		// empty text.
		if (mResult != null && !mResult.equals("")) {
			if (mResult.equals("NO_RESULT")
					|| mResult.equals("UNRELIABLE_RESULT")
					|| mResult.equals("ERROR_RESULT")) {
				mResult = "";
			}
			onTalkResult(mResult);
		}
	}

	private void onTalkResult(String data) {
		// Keeps only CJK ideographs, ASCII letters, digits and dots. For example, "你好，世界!" becomes
		// "你好世界".
		String _data = data.replaceAll("([^\u4e00-\u9fa5a-zA-Z0-9.])", "");
		if (_data.equals("登陆")) {
			_data = "登录"; // 容错
		}
		LogUtil.d(TAG, "onTalkResult: result:" + _data);
		UscLogPush.setLogServiceEvent(mContext, "LogPushRecognizeResult", "");
		// In the control role, the cleaned text is also sent to the server.
		if ("VUI_TYPE_CONTROL".equals(VuiPreference.vuiType)) {
			sendClientSocketMessage(mClient, "PROTOCAL_TALK_RESULT", _data);
		}
		// Stored for onTalkProtocal's full-voice check, which must come after this call.
		mFullVoiceCheckText = _data;
		if (mTalkListener != null) {
			mTalkListener.onTalkResult(_data);
		}
	}

	final void onTalkProtocal(String data) {
		LogUtil.d(TAG, "onTalkProtocal:" + data);
		// The session is cancelled before the protocol is processed.
		cancelTalk();
		if (data.equals("NO_RESULT") || data.equals("UNRELIABLE_RESULT")
				|| data.equals("ERROR_RESULT")) {
			data = "";
		}
		// A missing or empty result is replaced by the configured no-result protocol.
		if (data == null || data.equals("")) {
			data = VuiPreference.onlineNoResultProtocol;
		}
		// mHistory is read from the first "history" key by quote scanning. For example,
		// "history":"cn.gardario.setting" gives cn.gardario.setting. An empty value or a missing
		// key gives "UNKNOWN", and the next session sends this value with setHistory.
		String responseId = "UNKNOWN";
		String start = "\"history\"";
		String end = "\"";
		int si = data.indexOf(start);
		if (si >= 0) {
			int sm = si + start.length();
			int fi = data.indexOf(end, sm);
			int ei = data.indexOf(end, fi + end.length());
			if (ei > fi + end.length()) {
				mHistory = data.substring(fi + end.length(), ei);
			} else {
				mHistory = "UNKNOWN";
			}
		} else {
			mHistory = "UNKNOWN";
		}

		// The same quote scan reads responseId for the semantic log.
		start = "\"responseId\"";
		si = data.indexOf(start);
		if (si >= 0) {
			int sm = si + start.length();
			int fi = data.indexOf(end, sm);
			int ei = data.indexOf(end, fi + end.length());
			if (ei > fi + end.length()) {
				responseId = data.substring(fi + end.length(), ei);
			} else {
				responseId = "UNKNOWN";
			}
		} else {
			responseId = "UNKNOWN";
		}
		UscLogPush.addSematicLog("semanticsId", responseId);
		// The full-voice center gets the first look, and a consumed result goes no further.
		if (mIsFullVoiceScene && mFullVoiceCenter != null) {
			boolean isGoon = mFullVoiceCenter.handleProtocol(data, mFullVoiceCheckText, mScenesupportSystemCommands);
			if (isGoon) {
				return; // 表示此次结果已经被完整语音解析掉
			}
		}
		// The control side does not hand protocols to its own listener while a client exists.
		if ("VUI_TYPE_CONTROL".equals(VuiPreference.vuiType) && mClient != null) {
			return;
		}
		if (mTalkListener != null) {
			mTalkListener.onTalkProtocal(data);
		}
	}

	final void onTalkError(ErrorUtil error) {

		LogUtil.d(TAG, "onTalkError error:" + error);
		cancelTalk();
		if ("VUI_TYPE_CONTROL".equals(VuiPreference.vuiType)) {
			// The error is flattened as "code;message" for the peer, for example
			// "-101002;当前语音识别需要网络支持，请检查网络". The server side splits it back apart under
			// PROTOCAL_TALK_ERRORUTIL.
			String errorStr = String.valueOf(error.code) + ";" + error.message;
			sendClientSocketMessage(mClient, "PROTOCAL_TALK_ERRORUTIL", errorStr);
		}
		if (mTalkListener != null) {
			mTalkListener.onTalkError(error);
		}

		// Recording is stopped after listeners are told.
		if (mRecordManager != null) {
			mRecordManager.stopRecording();
		}
	}

	final void onTalkRecordingStart() {
		LogUtil.d(TAG, "onTalkRecordingStart ");
		if ("VUI_TYPE_CONTROL".equals(VuiPreference.vuiType)) {
			sendClientSocketMessage(mClient, "PROTOCAL_START_RECORDING");
		}
		if (mTalkListener != null) {
			mTalkListener.onTalkRecordingStart();
		}
	}

	final void onTalkRecordingStop() {
		LogUtil.d(TAG, "onTalkRecordingStop ");
		if ("VUI_TYPE_CONTROL".equals(VuiPreference.vuiType)) {
			sendClientSocketMessage(mClient, "PROTOCAL_STOP_RECORDING");
		}
		if (mTalkListener != null) {
			mTalkListener.onTalkRecordingStop();
		}

	}

	final void onVolumeUpdate(int volume) {
		// Volume is forwarded to the server only in the control role with a client.
		if ("VUI_TYPE_CONTROL".equals(VuiPreference.vuiType) && mClient != null) {
			String str = String.valueOf(volume);
			sendClientSocketMessage(mClient, "PROTOCAL_VOICE_VOLUME", str);
		}
		if (mTalkListener != null) {
			mTalkListener.onVolumeUpdate(volume);
		}
	}

	private void onTalkStart() {
		LogUtil.d(TAG, "onTalkStart ");
		if ("VUI_TYPE_CONTROL".equals(VuiPreference.vuiType) && mClient != null) {
			sendClientSocketMessage(mClient, "PROTOCAL_START_TALK");
		}
		if (mTalkListener != null) {
			mTalkListener.onTalkStart();
		}
		// volumeEnable is set when a talk starts and cleared when it stops.
		volumeEnable = true;
	}

	private void onTalkStop() {
		if ("VUI_TYPE_CONTROL".equals(VuiPreference.vuiType) && mClient != null) {
			sendClientSocketMessage(mClient, "PROTOCAL_STOP_TALK");
		}
		if (mTalkListener != null) {
			mTalkListener.onTalkStop();
		}
		volumeEnable = false;
	}

	final void onTalkCancel() {
		if ("VUI_TYPE_CONTROL".equals(VuiPreference.vuiType) && mClient != null) {
			sendClientSocketMessage(mClient, "PROTOCAL_CANCEL_TALK");
		}
		if (mTalkListener != null) {
			mTalkListener.onTalkCancel();
		}
	}

	private static String DeEncrypt(int[] enc) {
		if (enc == null) {
			return "";
		}

		char[] b = new char[enc.length];
		for (int i = 0; i < enc.length; i++) {
			// Each int becomes one char: its bitwise NOT minus twice its index. A null array gives
			// "".
			b[i] = (char) ((~enc[i] - i) - i);
		}

		return new String(b);
	}

	static String cleanMessage(String message) {
		if (message == null || message.equals("")) {
			return "";
		}
		// Looks for a literal backslash followed by n, not a newline. Text from its last
		// occurrence on is cut, unless it sits at index 0.
		int index = message.lastIndexOf("\\n");
		if (index > 0) { // 去掉最后一个换行符及之后的内容
			message = message.substring(0, index);
		}
		// Tags such as <a> or </b> are removed first. The second pass keeps CJK, letters, digits
		// and 。？！?!, so "<a>你好，世界!</a>" ends as "你好世界!".
		message = message.replaceAll("<[a-zA-Z0-9_/]*>", "").trim();
		message = message.replaceAll("([^\u4e00-\u9fa5a-zA-Z0-9。？！?!])", "").trim(); // 保留?！
		return message;
	}

	/**
	 * Wraps the text as a DOMAIN_LOCAL free-text protocol, in array form when nluVersion is "1.0".
	 */
	static String transOnlineResultToFreeText(String onlineResult) {
		String value = "";
		if ("1.0".equals(VuiPreference.nluVersion)) {
			value = "[{\"domain\":\"DOMAIN_LOCAL\",\"freetext\":\"{0}\",\"message\":\"{0}\"}]";
		} else {
			value = "{\"service\":\"DOMAIN_LOCAL\",\"freetext\":\"{0}\",\"message\":\"{0}\"}";
		}
		value = DataTool.formatString(value, onlineResult);
		return value;
	}

	/**
	 * Runs cat on /proc/cpuinfo and concatenates what it reads. On failure it returns what was
	 * collected so far, possibly "".
	 */
	private static String getCPUinfo() {
		String str = "";
		String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
		ProcessBuilder cmd = new ProcessBuilder(args);
		InputStream in = null;
		try {
			Process process = cmd.start();

			in = process.getInputStream();
			byte[] re = new byte[1024];
			while (in.read(re) != -1) {
				str = str + new String(re);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return str;
	}
	
	
	private String getCPUFeatures(String cpuinfo) {
		if (TextUtils.isEmpty(cpuinfo)) {
			return "";
		}
		String features = "";
		String[] cpuLines = cpuinfo.split("\n");
		if (cpuLines != null) {
			for (int i = 0; i < cpuLines.length; i++) {
				String cpuline = cpuLines[i];
				// Only the first line starting with "Features" is used.
				if (cpuline.startsWith("Features")) {
					String[] props = cpuline.split(":");
					// The value is kept only when the line splits into exactly two parts. For
					// example, "Features : vfp neon vfpv3" gives "vfp neon vfpv3".
					if (props != null && props.length == 2) {
						features = props[1].trim();
					}
					break;
				}
			}
		}

		return features;
	}
	
	private boolean isCPUSupport(String features) {

		// No feature line means the CPU is treated as supported.
		if (TextUtils.isEmpty(features)) {
			return true;
		}
		if (features.contains(" neon ")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 开启LanPvr线程
	 */
	private void startLanPvrThread() {
		// Any earlier LanPvr thread is closed before a new one replaces it.
		if (mLanPVRThread != null) {
			mLanPVRThread.close();
		}
		mLanPVRThread = new LanPvrThread("Session",
				DeEncrypt(VuiPreference.pvrServiceDomain),
				DeEncrypt(VuiPreference.asrServiceSecret),
				DeEncrypt(VuiPreference.pvrServiceSecret), PrivatePreference.IMEI,
				PrivatePreference.VERSION, mHistory, "", "");
		mLanPVRThread.setListener(mIPVRListener);
		mLanPVRThread.start();
	}

	private String getRecongnizerType() {
		return mRecognizerType;
	}
	
	/**
	 * The first host to talk claims the session, and the same host is then always allowed while
	 * other hosts are refused. An empty host is always allowed. Messages that end a talk clear the
	 * claim.
	 */
	private boolean isCanTalk(String host) {
		LogUtil.d(TAG, "onTalkClient size = " + onTalkClient.size());
		if (host != null && host.length() > 0) {
			if (onTalkClient.size() == 0) {
				LogUtil.d(TAG, "isCanTalk is in");
				onTalkClient.add(host);
				return true;
			} else if (onTalkClient.contains(host)) {
				return true;
			} else {
				
				return false;
			}
		} else {
			return true;
		}
		
	}

	/**
	 * 处理上下文服务器传输的语音信息
	 * 
	 * @param rcServer
	 * @param data
	 */
	final String praseDataFromServerSocket(RcServerConnection rcServer, String data) {
		String host = "";
		DeviceInfo deviceInfo = new DeviceInfo();
		// Device details come from the connection's params, under the same keys this side puts in
		// mParam.
		if (rcServer != null) {
			HashMap hashMap = rcServer.getParams();
			String uuid = "";
			if (hashMap != null && hashMap.get(TAG_SOCKET_UUID) != null) {
				uuid = (String) hashMap.get(TAG_SOCKET_UUID);
			}
			String name = "";
			if (hashMap != null && hashMap.get(TAG_SOCKET_NAME) != null) {
				name = (String) hashMap.get(TAG_SOCKET_NAME);
			}
			deviceInfo.setUUID(uuid);
			deviceInfo.setHost(rcServer.getSocket().getInetAddress().getHostAddress());
			deviceInfo.setFriendlyName(name);
			host = rcServer.getSocket().getInetAddress().getHostAddress();
		}
		String mType = null;
		String dataFromBase64 = null;
		String talk = "";
		// The connection is remembered so that replies go back to the peer that sent this message.
		this.mRcServer = rcServer;
		// The message is parsed in both the old and the new format. An old numeric code, if
		// present, overrides the new type.
		OldData mOldData = new OldData();
		mOldData.readString(data);
		String mProtocal = mOldData.getmProtocal();
		TransferData mTransferData = new TransferData();
		mTransferData.readString(data);
		mType = mTransferData.getType();
		String mData = mTransferData.getData();
		if (mData != null) {
			LogUtil.d(TAG, "praseDataFromServerSocket data " + mData + "type :" + mType);
			try {
				// Payloads are Base64 of UTF-8 text. A decode failure leaves dataFromBase64 null.
				byte[] data_base64 = Base64Util.decode(mData, 0);
				dataFromBase64 = new String(data_base64, "utf8");
				LogUtil.d(TAG, " praseDataFromServerSocket dncoder data " + dataFromBase64);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		LogUtil.w(TAG, "praseDataFromServerSocket protocal " + mProtocal + "  length  : " + mProtocal.length());

		// Only digits of the old protocol field are kept. For example, "P12" gives 12, which maps
		// to PROTOCAL_UP_ACTION. Unparsable or unknown codes leave the type from TransferData.
		int code = -1;
		if (!TextUtils.isEmpty(mProtocal)) {
			// 只保留数字
			mProtocal = mProtocal.replaceAll("\\D","").trim();
			try {
				code = Integer.parseInt(mProtocal);
			} catch (Exception e) {
			}
			switch (code) {
			case 0:
				// For code 0 the spoken text is taken from the "message" value by quote scanning
				// and replaces the payload.
				String start = "\"message\"";
				String end = "\"";
				int si = dataFromBase64.indexOf(start);
				if (si >= 0) {
					int sm = si + start.length();
					int fi = dataFromBase64.indexOf(end, sm);
					int ei = dataFromBase64.indexOf(end, fi + end.length());
					if (ei > fi + end.length()) {
						talk = dataFromBase64.substring(fi + end.length(), ei);
					}
				}
				dataFromBase64 = talk;
				mType = "PROTOCAL_TALK_RESULT";
				break;
			case 1:
				mType = "PROTOCAL_TALK_ERROR";
				break;
			case 2:
				mType = "PROTOCAL_START_RECORDING";
				break;
			case 3:
				mType = "PROTOCAL_START_TALK_OLD_VERSION";
				break;
			case 4:
				mType = "PROTOCAL_STOP_TALK";
				break;
			case 5:
				mType = "PROTOCAL_CANCEL_TALK";
				break;
			case 6:
				mType = "PROTOCAL_TALK_VAD_STOP";
				break;
			case 7:
				mType = "PROTOCAL_START_MACHINE";
				break;
			case 8:
				mType = "PROTOCAL_STOP_MACHINE";
				break;
			case 9:
				mType = "PROTOCAL_BACK_ACTION";
				break;
			case 10:
				mType = "PROTOCAL_LETF_ACTION";
				break;
			case 11:
				mType = "PROTOCAL_RIGHT_ACTION";
				break;
			case 12:
				mType = "PROTOCAL_UP_ACTION";
				break;
			case 13:
				mType = "PROTOCAL_DOWN_ACTION";
				break;
			case 14:
				mType = "PROTOCAL_CENTER_ACTION";
				break;
			case 15:
				mType = "PROTOCAL_VOICE_VOLUME";
				break;
			case 16:
				mType = "PROTOCAL_RECOGNIZE_TYPE";
				break;
			default:
				break;
			}
		}

		// Talk-related types also pass isCanTalk, so only the host owning the session can drive
		// them.
		if (mType.equals("PROTOCAL_TALK_RESULT") && isCanTalk(host)) {
			LogUtil.d(TAG, "PROTOCAL_TALK_RESULT");
			if (dataFromBase64 == null) {
				dataFromBase64 = "";
			}
			// Text that matches the local grammar is reported with the matched protocol. Unmatched
			// text is recognized online as free text through putCustomText.
			String grammrProtocal = mGrammarStruct.matchProtocol(dataFromBase64);
			LogUtil.d(TAG, "grammarProtocal : " + grammrProtocal + ";dataFromBase64 : " + dataFromBase64);
			if (grammrProtocal == null || grammrProtocal.equals("")) {
				putCustomText(dataFromBase64);
			} else {

				onTalkResult(dataFromBase64);
				onTalkProtocal(grammrProtocal);
			}
			// The session ends here, so the ownership claim is released.
			onTalkClient.clear();
		} else if (mType.equals("PROTOCAL_TALK_PROTOCAL") && isCanTalk(host)) {
			LogUtil.d(TAG, "PROTOCAL_TALK_PROTOCAL");
			if (dataFromBase64 == null) {
				dataFromBase64 = "";
			}
			onTalkResult(talk);
			onTalkProtocal(dataFromBase64);
			onTalkClient.clear();
		} else if (mType.equals("PROTOCAL_TALK_ERROR") && isCanTalk(host)) {
			LogUtil.d(TAG, "PROTOCAL_TALK_ERROR");
			int errorCode = 0;
			try {
				errorCode = Integer.parseInt(dataFromBase64);
			} catch (Exception e) {
			}
			onTalkError(new ErrorUtil(errorCode,"遥控器未知错误"));
			onTalkClient.clear();
		} else if (mType.equals("PROTOCAL_TALK_ERRORUTIL") && isCanTalk(host)) {
			LogUtil.d(TAG, "PROTOCAL_TALK_ERRORUTIL");
			String errorUtilStr = dataFromBase64;
			// The payload has the form "code;message". For example, "-101002;网络异常" gives code
			// -101002 with that message. A missing message keeps the default text from
			// getErrorUtil(0).
			ErrorUtil mErrorUtil = getErrorUtil(0);
			if (errorUtilStr != null) {
				String[] errorUtilString = errorUtilStr.split(";");
				if (errorUtilString.length > 1) {
					mErrorUtil.message = errorUtilString[1].trim();
				}
				if (errorUtilString.length > 0) {
					try {
						mErrorUtil.code = Integer.parseInt(errorUtilString[0].trim());
					} catch (Exception e) {
						mErrorUtil = null;
					}
				}
			}
			onTalkError(mErrorUtil);
			onTalkClient.clear();
		} else if (mType.equals("PROTOCAL_START_TALK_OLD_VERSION")) {
			// A refused host is reported through mServer3Listener.onSingleTalk with the message
			// type, and nothing starts.
			LogUtil.d(TAG, "PROTOCAL_START_TALK_OLD_VERSION");
			UscLogPush.setLogServiceEvent(mContext, "LogPushMobileControl", "");
			if (isCanTalk(host)) {
				LogUtil.d(TAG, "PROTOCAL_START_TALK_OLD_VERSION");
				onTalkStart();
				onTalkRecordingStart();
			} else {
				LogUtil.d(TAG, "阻止另外一个说话");
				if (mServer3Listener != null) {
					mServer3Listener.onSingleTalk(deviceInfo,"PROTOCAL_START_TALK_OLD_VERSION");
				}
			}
		} else if (mType.equals("PROTOCAL_START_TALK")) {
			UscLogPush.setLogServiceEvent(mContext, "LogPushMobileControl", "");
			if (isCanTalk(host)) {
				LogUtil.d(TAG, "PROTOCAL_START_TALK");
				onTalkStart();
				onTalkRecordingStart();
			} else {
				LogUtil.d(TAG, "阻止另外一个说话");
				if (mServer3Listener != null) {
					mServer3Listener.onSingleTalk(deviceInfo,"PROTOCAL_START_TALK");
				}
			}
		} else if (mType.equals("PROTOCAL_START_RECORDING") && isCanTalk(host)) {
			// 无需处理
		} else if (mType.equals("PROTOCAL_STOP_RECORDING")) {
			LogUtil.d(TAG, "PROTOCAL_STOP_RECORDING");
			// Stopping recording also releases the claim when the owner sends it.
			if (isCanTalk(host)) {
				onTalkRecordingStop();
				onTalkClient.clear();
			} else {
				if (mServer3Listener != null) {
					mServer3Listener.onSingleTalk(deviceInfo,"PROTOCAL_STOP_RECORDING");
				}	
			}
		} else if (mType.equals("PROTOCAL_STOP_TALK") && isCanTalk(host)) {
			LogUtil.d(TAG, "PROTOCAL_STOP_TALK");
			onTalkStop();
		} else if (mType.equals("PROTOCAL_TALK_VAD_STOP") && isCanTalk(host)) {
			// 无需处理
		} else if (mType.equals("PROTOCAL_CANCEL_TALK")) {
			LogUtil.d(TAG, "PROTOCAL_CANCEL_TALK");
			
			if (isCanTalk(host)) {
				onTalkCancel();
				onTalkClient.clear();
			} else {
				if (mServer3Listener != null) {
					mServer3Listener.onSingleTalk(deviceInfo,"PROTOCAL_CANCEL_TALK");
				}	
			}
		
		} else if (mType.equals("PROTOCAL_START_MACHINE") && isCanTalk(host)) {
			LogUtil.d(TAG, "PROTOCAL_START_MACHINE");
			if (mServerListener != null) {
				mServerListener.onStartMachine();
			} else if (mServer3Listener != null) {
				mServer3Listener.onStartMachine();
			}
		} else if (mType.equals("PROTOCAL_STOP_MACHINE") && isCanTalk(host)) {
			LogUtil.d(TAG, "PROTOCAL_STOP_MACHINE");
			if (mServerListener != null) {
				mServerListener.onStopMachine();
			} else if (mServer3Listener != null) {
				mServer3Listener.onStopMachine();
			}
		} else if (mType.equals("PROTOCAL_BACK_ACTION")) {
			// Key actions are not gated by isCanTalk. The plain server listener is preferred, and
			// the 3 variant is used only when it is absent.
			if (mServerListener != null) {
				mServerListener.onControlDone(ControlKey.Back);
			} else if (mServer3Listener != null) {
				mServer3Listener.onControlDone(ControlKey.Back);
			}

		} else if (mType.equals("PROTOCAL_LETF_ACTION")) {
			if (mServerListener != null) {
				mServerListener.onControlDone(ControlKey.Left);
			} else if (mServer3Listener != null) {
				mServer3Listener.onControlDone(ControlKey.Left);
			}

		} else if (mType.equals("PROTOCAL_RIGHT_ACTION")) {
			if (mServerListener != null) {
				mServerListener.onControlDone(ControlKey.Right);
			} else if (mServer3Listener != null) {
				mServer3Listener.onControlDone(ControlKey.Right);
			}
		} else if (mType.equals("PROTOCAL_UP_ACTION")) {
			if (mServerListener != null) {
				mServerListener.onControlDone(ControlKey.Up);
			} else if (mServer3Listener != null) {
				mServer3Listener.onControlDone(ControlKey.Up);
			}
		} else if (mType.equals("PROTOCAL_DOWN_ACTION")) {
			if (mServerListener != null) {
				mServerListener.onControlDone(ControlKey.Down);
			} else if (mServer3Listener != null) {
				mServer3Listener.onControlDone(ControlKey.Down);
			}
		} else if (mType.equals("PROTOCAL_CENTER_ACTION")) {
			if (mServerListener != null) {
				mServerListener.onControlDone(ControlKey.Center);
			} else if (mServer3Listener != null) {
				mServer3Listener.onControlDone(ControlKey.Center);
			}
		} else if(mType.equals("PROTOCAL_HOME_ACTION")){
			if (mServerListener != null) {
				mServerListener.onControlDone(ControlKey.Home);
			} else if (mServer3Listener != null) {
				mServer3Listener.onControlDone(ControlKey.Home);
			}
		} else if(mType.equals("PROTOCAL_MENU_ACTION")){
			if (mServerListener != null) {
				mServerListener.onControlDone(ControlKey.Menu);
			} else if (mServer3Listener != null) {
				mServer3Listener.onControlDone(ControlKey.Menu);
			}
		} else if (mType.equals("PROTOCAL_VOICE_VOLUME") && isCanTalk(host)) {
			LogUtil.d(TAG, "PROTOCAL_VOICE_VOLUME");
			int volume = 0;
			try {
				volume = Integer.parseInt(dataFromBase64);
			} catch (Exception e) {
			}
			onVolumeUpdate(volume);
		} else if (mType.equals("PROTOCAL_RECOGNIZE_TYPE")) {
			// Replies with the current recognizer type to the connection that asked.
			sendServerSocketMessage(mRcServer, "PROTOCAL_RECOGNIZE_TYPE", getRecongnizerType());
		} else if (mType.equals("PROTOCAL_GRAMMAR_MG")
				|| mType.equals("PROTOCAL_GRAMMAR_MG_ZIP")) {
			// The grammar definition comes from the bundled asset and is sent back in one read.
			if (mContext != null) {
				InputStream in;
				try {
					in = mContext.getAssets().open(FILENAME_GRAMMAR_MG);
					if (in.available() > 0) {
						byte[] by = new byte[in.available()];
						in.read(by);
						in.close();
						String _mGrammar = new String(by, "utf-8");
						// The reply type is PROTOCAL_GRAMMAR_MG even when the data is zipped.
						if (mType.equals("PROTOCAL_GRAMMAR_MG_ZIP")) {
							sendServerSocketMessage(mRcServer, "PROTOCAL_GRAMMAR_MG", getZipData(_mGrammar));
						} else {
							sendServerSocketMessage(mRcServer, "PROTOCAL_GRAMMAR_MG", _mGrammar);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} else if (mType.equals("PROTOCAL_GRAMMAR_DATA")) {
			// Sends the GRAMMAR_MAIN section of the grammar data.
			if (mGrammarStruct != null) {
				mGrammarData = mGrammarStruct.getData("GRAMMAR_MAIN");
			}
			if (mType.equals("PROTOCAL_GRAMMAR_DATA_ZIP")) {
				sendServerSocketMessage(mRcServer, "PROTOCAL_GRAMMAR_DATA", getZipData(mGrammarData));
			} else {
				sendServerSocketMessage(mRcServer, "PROTOCAL_GRAMMAR_DATA", mGrammarData);
			}
		} else if (mType.equals("PROTOCAL_CUSTOMER_DATA")) {
			// Only one listener receives custom data, and the 3 variant also gets the sender's
			// DeviceInfo.
			if (mServerListener != null) {
				mServerListener.onReceivedCustomDataFromControl(dataFromBase64);
			} else if (mServer3Listener != null) {
				HashMap hashMap = rcServer.getParams();
				String uuid2 = "";
				if (hashMap != null && hashMap.get(TAG_SOCKET_UUID) != null) {
					uuid2 = (String) hashMap.get(TAG_SOCKET_UUID);
				}
				String name = "";
				if (hashMap != null && hashMap.get(TAG_SOCKET_NAME) != null) {
					name = (String) hashMap.get(TAG_SOCKET_NAME);
				}
				DeviceInfo deviceInfo2 = new DeviceInfo();
				deviceInfo2.setUUID(uuid2);
				deviceInfo2.setHost(rcServer.getSocket().getInetAddress().getHostAddress());
				deviceInfo2.setFriendlyName(name);
				mServer3Listener.onReceivedCustomDataFromControl(deviceInfo2,dataFromBase64);
			}
		
		} else if (mType.equals("PROTOCAL_VOLUME_OP")) {
			String controlVolume;
			if (dataFromBase64 == null) {
				controlVolume = "";
			} else {
				controlVolume = dataFromBase64;
			}
			// The payload is "value###command". For example, "10###up" gives vol "10" and cmd
			// "up", and missing parts stay "".
			String[] volumeStr = controlVolume.split("###");
			if (volumeStr != null) {
				String vol = "", cmd = "";
				if (volumeStr.length > 0) {
					vol = volumeStr[0];
				}
				if (volumeStr.length > 1) {
					cmd = volumeStr[1];
				}
				if (mServerListener != null) {
					mServerListener.onVolumeDone(vol, cmd);
				} else if (mServer3Listener != null) {
					mServer3Listener.onVolumeDone(vol, cmd);
				}
			}

		} else if (mType.equals("PROTOCAL_CHANNEL_OP")) {
			String controlVolume;
			if (dataFromBase64 == null) {
				controlVolume = "";
			} else {
				controlVolume = dataFromBase64;
			}
			String[] volumeStr = controlVolume.split("###");
			if (volumeStr != null) {
				String vol = "", cmd = "";
				if (volumeStr.length > 0) {
					vol = volumeStr[0];
				}
				if (volumeStr.length > 1) {
					cmd = volumeStr[1];
				}
				if (mServerListener != null) {
					mServerListener.onChannelDone(vol, cmd);
				} else if (mServer3Listener != null) {
					mServer3Listener.onChannelDone(vol, cmd);
				}
			}
		}
		// Returns the resolved type, which may be the mapped old-protocol type.
		return mType;
	}

	/**
	 * 解析客户端传输的语音信息
	 * 
	 * @param data
	 * @return
	 */
	final String praseDataFromClientSocket(String data) {
		// Control-side counterpart. It handles only type changes, grammar exchange and custom
		// data.
		String mType = null;
		TransferData mTransferData = new TransferData();
		mTransferData.readString(data);
		mType = mTransferData.getType();

		String dataDncoder = null;
		String dataFromBase64 = null;

		dataDncoder = mTransferData.getData();

		if (dataDncoder != null) {
			LogUtil.d(TAG, "praseDataFromClientSocket data " + dataDncoder);
			try {
				byte[] data_base64 = Base64Util.decode(dataDncoder, 0);
				dataFromBase64 = new String(data_base64, "utf8");
				LogUtil.d(TAG, " praseDataFromClientSocket dncoder data " + dataFromBase64);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (mType.equals("PROTOCAL_RECOGNIZE_TYPE")) {
			mRecognizerType = dataFromBase64;
		} else if (mType.equals("PROTOCAL_GRAMMAR_MG")) {
			onControlGrammar(dataFromBase64);
		} else if (mType.equals("PROTOCAL_GRAMMAR_MG_ZIP")) {
			// Zipped variants are uncompressed and then take the same path as the plain types.
			onControlGrammar(getUnZipData(dataFromBase64));
		} else if (mType.equals("PROTOCAL_GRAMMAR_DATA")) {
			onControlGrammarData(dataFromBase64);
		} else if (mType.equals("PROTOCAL_GRAMMAR_DATA_ZIP")) {
			onControlGrammarData(getUnZipData(dataFromBase64));
		} else if (mType.equals("PROTOCAL_CUSTOMER_DATA")) {
			if (mControlListener != null) {
				mControlListener.onReceivedCustomDataFromServer(dataFromBase64);
			} else if (mControl3Listener != null) {
				mControl3Listener.onReceivedCustomDataFromServer(dataFromBase64);
			}
		}
		return mType;
	}

	/**
	 * 发送Server数据
	 * 
	 * @param type
	 * @param data
	 */
	final void sendServerSocketMessage(RcServerConnection client, String type, String data) {
		// Sends only in the server role. The payload is Base64 of UTF-8, and with the new channel
		// on, it goes to mNewChannelListener in place of the socket.
		LogUtil.i(TAG, "sendServerSocketMessage: type = " + type + ";message = " + data);
		if (data != null) {
			if ("VUI_TYPE_SERVER".equals(VuiPreference.vuiType)) {
				String dataEncoder = "";

				try {
					dataEncoder = Base64Util.encode(data.getBytes("utf8"), 0);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				TransferData transferData = new TransferData();
				transferData.setData(dataEncoder);
				transferData.setType(type);
				if (VuiPreference.vuiNewChannel.equals("ON")) {
					LogUtil.i(TAG, "sendServerSocketMessag------------------type: " + type + " message:" + data);
					mNewChannelListener.onSetChannelData(transferData.toString());
				} else {
					if (client != null) {
						LogUtil.i(TAG, "sendMsg: host = " + client.getSocket().getInetAddress().getHostAddress() + ";type = "
								+ type + ";message = " + data);
						client.send(transferData.toString());
					}
				}
			}
		} else {
			// A null payload sends a message with the type only.
			sendServerSocketMessage(client, type);
		}

	}
	
	private void sendServerSocketMessage(RcServerConnection client, String type) {
		if ("VUI_TYPE_SERVER".equals(VuiPreference.vuiType)) {
			TransferData transferData = new TransferData();
			transferData.setType(type);
			if (VuiPreference.vuiNewChannel.equals("ON")) {
				LogUtil.i(TAG, "sendServerSocketMessag------------------type: " + type);
				mNewChannelListener.onSetChannelData(transferData.toString());
			} else {
				if (client != null) {
					client.send(transferData.toString());
				}
			}
		}
	}

	/**
	 * 发送Client数据
	 * 
	 * @param type
	 * @param data
	 */
	final void sendClientSocketMessage(SocketClient client, String type, String data) {
		// Control-role mirror of sendServerSocketMessage, using the same encoding and channel
		// choice.
		if (data != null) {
			if ("VUI_TYPE_CONTROL".equals(VuiPreference.vuiType)) {
				String dataEncoder = "";

				try {
					dataEncoder = Base64Util.encode(data.getBytes("utf8"), 0);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				TransferData transferData = new TransferData();
				transferData.setData(dataEncoder);
				transferData.setType(type);
				if (VuiPreference.vuiNewChannel.equals("ON")) {
					LogUtil.i(TAG, "sendServerSocketMessag------------------type: " + type + " message:" + data);
					mNewChannelListener.onSetChannelData(transferData.toString());
				} else {
					if (client != null) {
						client.send(transferData.toString());
					}
				}
			}
		} else {
			sendClientSocketMessage(client, type);
		}
	}
	
	final void sendClientSocketMessage(SocketClient client, String type) {
		if ("VUI_TYPE_CONTROL".equals(VuiPreference.vuiType)) {
			TransferData transferData = new TransferData();
			transferData.setType(type);
			if (VuiPreference.vuiNewChannel.equals("ON")) {
				LogUtil.i(TAG, "sendServerSocketMessag------------------type: " + type);
				mNewChannelListener.onSetChannelData(transferData.toString());
			} else {
				if (client != null) {
					client.send(transferData.toString());
				}
			}
		}
	}

	/**
	 * 设置录音超时时间
	 * 
	 * @param timeout <=0:不超时
	 *                >0:录音超时时间(毫秒)
	 *                */
	public void setRecordingTimeout(int timeout) {
		// Stored in the static field, so it affects every instance. startTalk reads it at the next
		// session.
		TIME_RECORDING_MESSAGE_DELAY = timeout;
	}

	/**
	 * 设置当前独立会话标识
	 * 
	 * @param s
	 */
	public void setCurrentIndependentSession(String s) {
		// mRecognizer is used without a null check, so init must run first.
		mRecognizer.setCurrentIndependentSession(s);
	}
	
	/**
	 * 设置手机信息
	 * 
	 * @param key
	 * @param value
	 */
	public void setPhoneInfo(String key, String value) {
		mRecognizer.setPhoneInfo(key, value);
	}

	final String getOfflineErrorProtocal(String format, String message) {
		message = DataTool.formatString(format, message);
		return message;
	}

	private String getZipData(String data) {
		return ZipTool.compress(data);
	}

	private String getUnZipData(String data) {
		return ZipTool.uncompress(data);
	}

	/**
	 * Maps a known code to its ErrorUtil with a fixed message. Any other code keeps its value with
	 * "未知错误".
	 */
	final ErrorUtil getErrorUtil(int code) {
		switch (code) {
			case TALK_STATUS_ERROR_INIT_CANT_READY:
				return new ErrorUtil(TALK_STATUS_ERROR_INIT_CANT_READY,"识别引擎初始化失败");
			case TALK_STATUS_ERROR_RECOGNIZER_NEED_NETWORK:
				return new ErrorUtil(TALK_STATUS_ERROR_RECOGNIZER_NEED_NETWORK,"当前语音识别需要网络支持，请检查网络");
			case TALK_STATUS_ERROR_RECOGNIZER_OFFLINE_NEED_NEON:
				return new ErrorUtil(TALK_STATUS_ERROR_RECOGNIZER_OFFLINE_NEED_NEON,"离线语音识别不能正常工作，该设备CPU缺少指令集");
			case TALK_STATUS_ERROR_SINGLETALK:
				return new ErrorUtil(TALK_STATUS_ERROR_SINGLETALK, "只能允许一个客户端使用语音");
			case TALK_STATUS_ERROR_CLIENT_DISSCONNECT:
				return new ErrorUtil(TALK_STATUS_ERROR_CLIENT_DISSCONNECT, "客户端异常断开了");
			case MSG_SERVER_PORT_OCCUPY:
				return new ErrorUtil(MSG_SERVER_PORT_OCCUPY, "语音助手启动失败：端口占用");
			case MSG_SERVER_LAUNCHER_FAILURE:
				return new ErrorUtil(MSG_SERVER_LAUNCHER_FAILURE, "语音助手启动失败：服务异常");
			case MSG_SERVER_SOCKET_CONNECT_FAILURE:
				return new ErrorUtil(MSG_SERVER_SOCKET_CONNECT_FAILURE, "语音助手启动失败：连接异常");
			case UPDATE_SERVER_PROTOCAL_ERROR:
				return new ErrorUtil(UPDATE_SERVER_PROTOCAL_ERROR, "自动更新服务反馈异常");
			case UPDATE_ERROR_NO_SERVER_FILE_URL:
				return new ErrorUtil(UPDATE_ERROR_NO_SERVER_FILE_URL, "没有指定更新文件，请先检测更新");
			case RESULT_CONNECT_OK:
				return new ErrorUtil(RESULT_CONNECT_OK, "连接成功");
			case -130005:
				return new ErrorUtil(-130005, "客户端和服务端Vendor不一致");
			case -130002:
				return new ErrorUtil(-130002, "未知的主机连接");
			case -130003:
				return new ErrorUtil(-130003, "连接超时");
			case -130001:
				return new ErrorUtil(-130001, "连接失败");
			case -130006:
				return new ErrorUtil(-130006, "扫描失败");
			case -130004:
				return new ErrorUtil(-130004, "服务端已断开连接");
			case -130007:
				return new ErrorUtil(-130007, "客户端已断开连接");
			default:
				return new ErrorUtil(code, "未知错误");
		}
	}
	/**
	 * 设置远场
	 * @param userFarFie
	 */
	public void setFarFeild(boolean userFarFie){
		if( mRecognizer != null ){
			mRecognizer.setFarField(userFarFie);
		}
	}
	
	public void setRecodingEnable(boolean bool){
		if (mRecognizer != null) {
			mRecognizer.setRecordingEnable(bool);
		}

	}
	
	public void setVoiceBuffer(byte[] bt){
		if (mRecognizer != null) {
			mRecognizer.setVoiceBuffer(bt);
		}
	}
}
