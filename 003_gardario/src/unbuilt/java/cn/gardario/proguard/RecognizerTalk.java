/*
 * Couples a speech recognizer to grammar management, wake-word detection, remote-control
 * networking in either a control-client or server role, self-update, activation and full-voice
 * scene handling, all switched on by VuiConfig values. The constructor loads preferences and
 * configuration, and init() then builds the grammar model, the recognizer and each enabled plugin.
 * Grammar compilation waits for the recognizer's onInitDone, which loads model files and then
 * compiles changed grammar data. A talk starts in doStartTalk, which picks an online, mixed or
 * offline mode from network state and netMode. protocolTranslator turns engine text into protocol
 * strings, and onTalkResult and onTalkProtocal route them to talkListener, a scene handler or the
 * remote peer. Per-talk flags such as hasRecognizerOutput, useOfflineProtocol, errorPending and
 * talkResultHandled are shared across these callbacks and reset at each start, while grammarPaths
 * and grammarDataMap are persisted to a resume file between runs.
 */
package cn.gardario.proguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.gardario.common.DataTool;
import cn.gardario.common.DeviceTool;
import cn.gardario.common.FileHelper;
import cn.gardario.common.FileTool;
import cn.gardario.common.JsonTool;
import cn.gardario.common.ZipTool;
import cn.gardario.common.activate.ActivateCenter;
import cn.gardario.common.download.DownloadCenter;
import cn.gardario.common.download.IDownloadListener;
import cn.gardario.common.logpush.UscLogPush;
import cn.gardario.common.net.Network;
import cn.gardario.common.update.UpdateCenter;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.preference.VuiConfig;
import cn.gardario.vui.activate.IActivateListener;
import cn.gardario.vui.activate.IActivateOperate;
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
import cn.gardario.vui.util.ActivateUtil;
import cn.gardario.vui.util.ControlKey;
import cn.gardario.vui.util.DeviceInfo;
import cn.gardario.vui.util.OldData;
import cn.gardario.vui.util.TransferData;
import cn.gardario.vui.wakeup.IWakeupListener;
import cn.gardario.vui.wakeup.IWakeupOperate;
import cn.gardario.vui.wakeup.WakeUpListener;
import cn.gardario.vui.wakeup.WakeUpRecognizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;

public class RecognizerTalk {

	private static final String TAG = "RecognizerTalk";
	
	// SDK
	private static final int MSG_SEND_GRAMMAR_MG = 1;
	/**
	 * Message codes for messageHandler: the first two resend a grammar request to the remote
	 * server, and the third fires when the recording timeout elapses and stops the talk.
	 */
	private static final int MSG_SEND_GRAMMAR_DATA = 2;
	private static final int MSG_CANCEL_RECORDING = 0x0003;
	/**
	 * Static, so one value is shared by every instance; it is passed as a delay in milliseconds to
	 * sendEmptyMessageDelayed, and setAutoStop(false) forces it back to -1.
	 */
	private static int recordingTimeout	= -1; // <= 0 disables the recording timeout
	/**
	 * Maps a lowercased grammar tag to its compiled file path; grammarDataMap below maps the same
	 * tag to the pipe-delimited words last compiled. Both are written to the resume file by
	 * saveGrammarResume and set to null by release, after which saveGrammarData returns without
	 * doing anything.
	 */
	private Map grammarPaths 	= new HashMap();
	private Map grammarDataMap 	= new HashMap();
	/**
	 * When false, doStartTalk refuses a talk whose chosen mode is offline with error -101003; when
	 * true, offline and mixed modes pass through unchanged.
	 */
	private static boolean offlineSupported = true;
	VoiceRecognizer recognizer 	= null;
	/**
	 * Mode chosen for the current talk ("MODE_ONLINE", "MODE_MIX" or "MODE_OFFLINE"); the
	 * translate callbacks read it to decide whether the online or the offline result wins.
	 */
	private String recognizeMode 			= "MODE_ONLINE";
	/**
	 * Protocol strings reported by onPVRResult for engine 1 (online) and engine 2 (offline); both
	 * are reset to "" at every talk start so a stale result cannot be delivered.
	 */
	private String onlineRecognizerResult 	= null; // protocol
	private String offlineRecognizerResult 	= null;
	/**
	 * Filtered recognized text, or a marker such as "NO_RESULT", set by the online and offline
	 * translate callbacks and read by onTalkResult().
	 */
	private String onlineText 				= null;
	private String offlineText 				= null;
	/**
	 * Selects which of the two engines' text and protocol is delivered. The translate callbacks
	 * set it, and onTalkResult() and onPVRResult read it.
	 */
	private boolean  useOfflineProtocol 	= true;
	/**
	 * Stays false until a translate callback marks that usable output exists; until then
	 * onPVRResult stores results but delivers nothing.
	 */
	private boolean hasRecognizerOutput = false;
	/**
	 * When false, a VAD timeout from the engine no longer stops the talk automatically.
	 */
	private boolean  autoStopEnabled  	= true;
	/**
	 * Cached per engine so onPVRResult can report the online error when the online protocol
	 * arrives empty; both are cleared at each talk start.
	 */
	private ErrorUtil onlineError;
	private ErrorUtil offlineError;
	/**
	 * At most one fake-session request runs at a time, because startFakeSession cancels the
	 * previous task before creating a new one.
	 */
	private OnlinePvrThread sessionTask = null;
	/**
	 * Holds rules, tags, priorities and enabled flags for every grammar; it is created in initAll
	 * and released in release.
	 */
	private GrammarManager grammarModel = null;

	// Wakeup
	WakeUpRecognizer wakeup 		= null;
	/**
	 * Handshake between talks and wakeup: wakeupStarted marks wakeup listening, and
	 * wakeupStopRequested marks that a stop was asked so that doStartTalk does not ask again while
	 * waiting for the acknowledgement.
	 */
	boolean wakeupStarted 			= false;
	/**
	 * Cleared by the wakeup result and error callbacks and by the recorder's stop callback once
	 * the stop has been acknowledged.
	 */
	boolean wakeupStopRequested 	= false;

	// Update
	private UpdateCenter updateCenter 		= null;
	/**
	 * Download address taken from a successful update check; download() refuses to run while it is
	 * empty, and cancel and download completion clear it.
	 */
	private String updateUrl 				= "";
	private IUpdateListener updateListener 	= null;
	private DownloadCenter downloadCenter 	= null;

	// Activate
	private ActivateCenter activateCenter 			= null;
	private IActivateListener activateListener 		= null;
	/**
	 * True between onTalkStart and onTalkStop; engine volume updates are forwarded only while it
	 * is set.
	 */
	private boolean talking = false;
	
	// For Base Audio Recording
	RecordingManager audioRecorder = null;
	/**
	 * Queue obtained from the shared RecordingManager when wakeup runs on that recorder; a wake
	 * result in command mode clears it.
	 */
	BlockingQueue audioQueue;
	boolean recognizing 		= true;
	/**
	 * True between the shared recorder's start and stop callbacks; startWakeupByCommand defers
	 * itself through wakeupRestartPending while it is set.
	 */
	private boolean recordingStarted		= false; 
	/**
	 * Set when a command-mode wakeup was requested during recording; the recorder's stop callback
	 * then starts wakeup on the shared recorder.
	 */
	private boolean wakeupRestartPending 	= false;
	
	// full voice
	private SearchCallback talkListener = null;
	/**
	 * Each role has a plain listener and a "3" variant; wherever both could be notified, the plain
	 * one is preferred and the other is used only when the plain one is null.
	 */
	IControlListener controlListener  = null;
	private IServerListener serverListener = null;
	IControl3Listener control3Listener   = null;
	private IServer3Listener server3Listener = null;
	IWakeupListener wakeupListener 	   = null;
	private IGrammarListener grammarListener = null;

	// ================================================================================
	// RemoteControl
	// ================================================================================
	
	// Control
	RcClient 	controlClient 		= null;
	IpTester controlDataSender	= null;
	IpScanner controlClientCore = null;

	// Server
	private RcServer serverCore 				= null;
	/**
	 * Connection that last delivered data; sendCustomDataToControl replies to it, so with several
	 * clients the reply goes to the most recent sender.
	 */
	private RcConnection currentClientSocket 	= null;

	// UPNP
	UpnpClient deviceScanner = null;
	private UpnpServer serverDiscovery = null;
	
	// Scene
	private FullVoiceCallback fullVoiceCallback 	= null;
	private FullVoiceCenter fullVoiceCenter 	= null;
	Context context 				= null;
	/**
	 * History value extracted from the last protocol and sent with the next request; it becomes
	 * "UNKNOWN" when the protocol has no usable history field.
	 */
	private String semanticHistory 		= "";
	/**
	 * Default talk type for startTalk() and putCustomText(text); a PROTOCAL_RECOGNIZE_TYPE message
	 * from the server or a free-text scene request replaces it.
	 */
	private String talkType 				= "TYPE_COMMAND";
	
	/**
	 * Only cancelTalk sets it, so the engine's onCancel notifies the listener for user cancels but
	 * stays silent for the internal cancelRecognizer calls made by onTalkProtocal and onTalkError.
	 */
	private boolean cancelRequested = false;
	/**
	 * Reports to the server operator whether a control client is connected; it is set by socket
	 * accept and disconnect and by new-channel state changes.
	 */
	private boolean controlConnected = false;
	
	// ================================================================================
	//  Recognizer
	// ================================================================================
	
	// Grammar data
	boolean pendingTalkRestart; String pendingTalkType , pendingLat , pendingLng , pendingCity;
	/**
	 * Gate for compileFixData, which runs only when modelLoaded and dataReady are true and
	 * fixDataCompiled is false. Every data change sets dataReady, clears fixDataCompiled and calls
	 * compileFixData again.
	 */
	private boolean modelLoaded 		= false;
	boolean fixDataCompiled 	= false;
	boolean dataReady  			= false;
	/**
	 * Grammar text exchanged with the remote side: main data is built for replies to the client,
	 * mg data is saved from the server, and myself data is loaded into the local model.
	 */
	private String grammarMainData 		= "";
	private String grammarMgData 		= "";
	private String grammarMyselfData 	= "";
	private String grammarMgPath 		= "";
	/**
	 * Once set during a talk, every later engine error reaches onTalkError until the next start
	 * clears it.
	 */
	private boolean errorPending = false;
	/**
	 * Holds "UUID" and "NAME" for this device and is handed to every network component through
	 * setDeviceInfo; setName updates it and hands it out again.
	 */
	private HashMap clientInfo = new HashMap();
	
	// Scene
	private boolean sceneUseCommon 	= false;
	/**
	 * True while a scene is applied, which lets the scene handler see protocols first and skips
	 * compiling app and contact grammars; sceneUseCommon records whether common commands were
	 * mixed in.
	 */
	private boolean sceneActive 	= false; 
	/**
	 * Last filtered result text, passed to the scene handler together with the protocol.
	 */
	private String lastTalkResult 	= "";
	
	/**
	 * Number of days after the date in activateParams beyond which activate() reports result 2
	 * without contacting the activation service.
	 */
	private int activateMaxDays = 30;
	private FileHelper activateFile = null;
	/**
	 * activate() reads indexes 1 and 2: a date string and a flag where "0" short-circuits to
	 * result 0.
	 */
	String[] activateParams = null;
	String pendingText = "";

	/**
	 * When true, wake results keep wakeup running and only flush the audio queue; when false, they
	 * notify the listener and stop.
	 */
	boolean wakeupByCommand = false;
	/**
	 * Set when wakeup confirms it stopped; doStartTalk consumes it to continue a talk that was
	 * waiting for that stop.
	 */
	boolean wakeupStopAcked = false;
	/**
	 * Set when wakeup initialization completes, so a listener registered later still gets
	 * onInitDone at once.
	 */
	boolean initialized;
	/**
	 * Ensures only the first protocol of a talk is delivered; doStartTalk resets it.
	 */
	private boolean talkResultHandled;
	
	/**
	 * Screen name and parameter pushed to the recognizer in onTalkStart, so changes take effect
	 * from the next talk.
	 */
	private String screenName  = "";
	private String screenParam ="";
	
	// ================================================================================
	//  Network
	// ================================================================================
	
	private INewChannelListener newChannelListener = null;

	// ================================================================================
	//  Network
	// ================================================================================
	
	private IntentFilter connectivityFilter  = null;
	/**
	 * Host addresses of the remote client that holds the current talk; isCanTalk lets the first
	 * sender claim it and rejects other hosts until the set is cleared at the end of an exchange.
	 */
	private HashSet talkingClients 			= new HashSet();
	
	/**
	 * Registered in init and unregistered in release; only connectivity-change broadcasts trigger
	 * a network check, while other actions are just logged.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.e(TAG, action);
			if("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
				Network.checkNetworkConnected(context);
			}
		}
	};
	
	/**
	 * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
	 * that constructs this object; that thread must have a Looper, or construction fails.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_SEND_GRAMMAR_MG:
				sendControlMessage(controlClient, "PROTOCAL_GRAMMAR_MG_ZIP");
				break;
			case MSG_SEND_GRAMMAR_DATA:
				sendControlMessage(controlClient, "PROTOCAL_GRAMMAR_DATA_ZIP");
				break;
			// The recording timeout ends the talk as an ordinary stop, which also notifies the
			// listener and the remote peer.
			case MSG_CANCEL_RECORDING:
				LogUtil.d(TAG, "Recording Timeout");
				stopTalk();
				break;
			default:
				break;
			}
		}
	};
	
	//==========================================================================================	
	//	Constructor 
	//===========================================================================================
	
	public RecognizerTalk(Context context) {
		// Only stores the context and loads configuration; init() must be called before any
		// recognition, because the recognizer and plugins are created there.
		this.context	= context;
		
		// Preferences are initialized before the configuration is loaded, and every init step
		// below reads the loaded VuiConfig values.
		PrivatePreference.init(context);
		VuiConfig.load();
		
		// Records an event whose value is the user id followed by the current time in
		// milliseconds.
		UscLogPush.addEventLog("CubeId", UscLogPush.getUserId()+System.currentTimeMillis());
		
		// The recorder is a shared singleton; release() releases it for every user of that
		// instance.
		audioRecorder = RecordingManager.getInstance();
	}
	
	//==========================================================================================	
	//	Initialization
	//===========================================================================================
	
	public void init() 
	{
		LogUtil.d(TAG,"init");
		
		initAll();
	}
	
	/**
	 * Order matters: the grammar model must exist and be loaded before initRecognizer picks its
	 * active models. Scene grammars are disabled last so every scene sub-grammar starts switched
	 * off.
	 */
	private void initAll() 
	{
		LogUtil.d(TAG,"initAll");
		
		// A fresh model for each init; readGrammarData clears and refills it from a file or the
		// bundled asset.
		grammarModel = new GrammarManager();
		
		readGrammarData();
		
		LogUtil.d(TAG,"init grammar done");
				
		initRecognizer();
		initControl();
		initServer();
		initWakeup();
		initUpdate();
		initActivate();
		
		LogUtil.d(TAG,"init plugins done");
		
		// Network checks depend on this receiver, which is the only thing that reacts to
		// connectivity changes.
		registerConnectivityReceiver();

		initFullVoiceCenter();
		
		disableSceneGrammars();
	}
	
	/**
	 * Also used lazily by doStartTalk when the recognizer has been released.
	 */
	private void initRecognizer() 
	{
		LogUtil.d(TAG,"initRecognizer");
		
		// Four configuration values pass through decode before reaching the engine; null values
		// become empty strings.
		recognizer  = new VoiceRecognizer(
				context, decode(VuiConfig.recognizerAppData), decode(VuiConfig.authData), decode(VuiConfig.serviceData), decode(VuiConfig.sessionAppData)
				);
		// All engine callbacks go to protocolTranslator, which converts them into protocols and
		// talk events.
		recognizer.setListener(protocolTranslator);
		
		if(VuiConfig.extraData != null) 
		{
			recognizer.setExtraData(decode(VuiConfig.extraData));
		}
		
		// The engine starts with all grammar tags active except the scene family, as computed by
		// getCommonModels.
		if(grammarModel != null) 
		{
			recognizer.setModels(getCommonModels());
		}
		
		if(recognizer != null) 
		{
			recognizer.setMac(DeviceTool.getMac(context));
		}
	}

	/**
	 * Runs only in the control role: an IpScanner and an IpTester discover and probe servers, and
	 * an RcClient holds the connection. All three share the vendor and the device info, and report
	 * to controlClientListener.
	 */
	private void initControl() 
	{
		LogUtil.d(TAG,"initControl");
		
		if("VUI_TYPE_CONTROL".equals(VuiConfig.vuiType)) 
		{
		    LogUtil.d(TAG,"initControl");

			controlClientCore = new IpScanner(
					VuiConfig.vendor);  
			controlClientCore.setListener(controlClientListener);

			controlClient = new RcClient(
					VuiConfig.vendor 
			);
			controlDataSender = new IpTester(
					VuiConfig.vendor 
			);
			controlClient.setPort(VuiConfig.socketPort);
			controlClient.setConnectTimeout(VuiConfig.connectTimeout);
			controlClient.setHeartbeatTime(VuiConfig.heartbeatTime);
			controlClient.setRetryTimes(VuiConfig.retryTimes);  
			controlClient.setScanPort(VuiConfig.scanPort);
			// The device id is stored under "UUID" in clientInfo before clientInfo is handed to
			// the three components.
			clientInfo.put("UUID", DeviceTool.getDeviceId(context));
			controlClientCore.setDeviceInfo(clientInfo);
			controlClient.setDeviceInfo(clientInfo);
			controlDataSender.setDeviceInfo(clientInfo);
			controlDataSender.setListener(controlClientListener);
			
			// The UPnP scanner is created only once, even if initControl runs again.
			if (deviceScanner  == null) 
			{
				deviceScanner = new UpnpClient(context , VuiConfig.vendor);
				deviceScanner.setListener(controlClientListener);
			}
			
			// Location where grammar mg text received from the server is written by saveGrammarMg
			// and read back by loadControlGrammar.
			grammarMgPath = context.getFilesDir().getAbsolutePath() + File.separator + "grammar" + File.separator + "grammar.mg";
			
			UscLogPush.addEventLog("projectType", "control");
		}
	}
	
	/**
	 * Runs only in the server role; it configures the RcServer and UPnP discovery, which start
	 * later through serverOperator.startServer.
	 */
	private void initServer() 
	{
		LogUtil.d(TAG,"initServer");
		
		if("VUI_TYPE_SERVER".equals(VuiConfig.vuiType)) 
		{
			serverCore = new RcServer(
					VuiConfig.vendor);
			serverCore.setPort(VuiConfig.socketPort);
			serverCore.setTimeout(VuiConfig.serverTimeout);
			serverCore.setScanPort(VuiConfig.scanPort);
			serverDiscovery = new UpnpServer(context , VuiConfig.vendor);
			
			clientInfo.put("UUID", DeviceTool.getDeviceId(context));
			serverCore.setDeviceInfo(clientInfo);
			
			UscLogPush.addEventLog("projectType", "server");
		}
	}
	
	/**
	 * Builds the wake recognizer only when the wakeup state is "ON", then initializes it in the
	 * background.
	 */
	private void initWakeup() 
	{
		LogUtil.d(TAG,"initWakeup");

		if("ON".equals(VuiConfig.wakeupState)) 
		{
			wakeup = new WakeUpRecognizer(context);
			wakeup.setListener(wakeupListenerImpl);
			wakeup.setParams(VuiConfig.wakeupParams);

			if(VuiConfig.wakeupWords != null && !VuiConfig.wakeupWords.equals(""))
			{
				// Wake words are comma separated with no trimming, so "hi,hello" becomes [hi,
				// hello] and "hi, hello" keeps the leading space.
				List words = Arrays.asList(VuiConfig.wakeupWords.split(","));
				wakeup.setCommandData(words);
			}

			if(VuiConfig.wakeupModelPath != null && !VuiConfig.wakeupModelPath.equals(""))
			{
				wakeup.setModelPath(VuiConfig.wakeupModelPath);
			}
			
			// Initialization runs on its own thread; completion arrives through
			// wakeupListenerImpl.onInitDone, which sets initialized.
			new Thread() {
				@Override
				public void run() {
					super.run();
					wakeup.init();
				}
			}.start();
		}
	}
	
	/**
	 * Builds the update and download centers only when the update state is "ON"; updateOperator
	 * drives them later.
	 */
	private void initUpdate() 
	{
		LogUtil.d(TAG,"initUpdate");
		
		if("ON".equals(VuiConfig.updateState)) 
		{
			updateCenter  = new UpdateCenter();
			updateCenter.setListener(updateCenterListener);
			if(VuiConfig.serviceDomain != null) 
			{
				updateCenter.setDomain(PrivatePreference.DeEncrypt(VuiConfig.serviceDomain));
			}
			updateCenter.setVendor(VuiConfig.vendor);
			updateCenter.setType(VuiConfig.appType);
			updateCenter.setPackage(PrivatePreference.PACKAGE);
			updateCenter.setVersion(PrivatePreference.VERSION);
			updateCenter.setUdid(PrivatePreference.IMEI);
			downloadCenter = new DownloadCenter();
			downloadCenter.setListener(downloadListenerImpl);
			// Downloads go to updateDir + "update.apk", the same path installUpdate opens, so the
			// two must stay in step.
			downloadCenter.setFilePath(VuiConfig.updateDir+"update.apk");
		}
	}
	
	/**
	 * Builds the activation center only when the activate state is "ON"; activateOperator drives
	 * it later.
	 */
	private void initActivate() 
	{
		LogUtil.d(TAG,"initActivate");
		
		if("ON".equals(VuiConfig.activateState)) 
		{
			activateCenter = new ActivateCenter();
			activateCenter.setListener(activateCenterListener);
			if(VuiConfig.serviceDomain != null) 
			{
				activateCenter.setDomain(PrivatePreference.DeEncrypt(VuiConfig.serviceDomain));
			}
			activateCenter.setVendor(VuiConfig.vendor);
			activateCenter.setType(VuiConfig.appType);
			activateCenter.setPackage(PrivatePreference.PACKAGE);
			activateCenter.setVersion(PrivatePreference.VERSION);
			activateCenter.setUdid(PrivatePreference.IMEI);
		}
	}
	
	private void initFullVoiceCenter()
	{
		LogUtil.d(TAG,"initFullVoiceCenter");
		fullVoiceCenter  = new FullVoiceCenter(context, VuiConfig.fullVoiceMode , fullVoiceListener);
	}
	
	/**
	 * Fills the grammar model, then adds setting rules, restores the persisted tag state and makes
	 * sure the default grammar file is present, in that order.
	 */
	private void readGrammarData() 
	{
		LogUtil.d(TAG,"readGrammerData");
		
		// Clearing first keeps a repeated init from stacking rules on the previous load.
		grammarModel.clear();
		
		File file 	= null;
		
		// A configured grammar file is used only if it exists; otherwise the bundled asset
		// "grammar.mg" is loaded.
		if(VuiConfig.grammarFilePath != null && !VuiConfig.grammarFilePath.equals("")) 
		{
			file = new File(VuiConfig.grammarFilePath);
		}
		
		if(file != null && file.exists()) 
		{
			try 
			{
				grammarModel.load(new FileInputStream(file));
				
				// Loading an external grammar deletes the resume file, so readGrammarResume below
				// finds nothing and every tag starts with no stored path or data, which makes
				// compileFixData treat its data as new.
				File resume = new File(VuiConfig.grammarDir+VuiConfig.grammarResumeFile);
				if(resume != null && resume.exists()) 
				{
					resume.delete();
				}
			} 
			catch (IOException e) 
			{
				// On an I/O error the stack trace is printed and the model stays empty, so later
				// steps run with no tags.
				e.printStackTrace();
			}
		}
		else 
		{
			try 
			{ 	
				grammarModel.load(context.getAssets().open("grammar.mg"));
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			} 
		}
		
		readSettingData();
		
		readGrammarResume();
		
		installDefaultGrammar();
	}
	
	/**
	 * Restores grammarPaths and grammarDataMap from the resume file written by saveGrammarResume;
	 * any failure is swallowed and leaves the maps as they were.
	 */
	private void readGrammarResume() 
	{
		LogUtil.d(TAG,"readGrammarResume");
		
		try 
		{
			// One row per tag in the form "tag;path;data"; for example "app;/g/app.dat;|a|b|"
			// becomes saveGrammarData("app", "/g/app.dat", "|a|b|"). The data part can hold no ';'
			// because formatGrammarData strips them.
			FileHelper fileHelper = new FileHelper(VuiConfig.grammarDir+VuiConfig.grammarResumeFile);
			
			if(fileHelper.checkFileExist())
			{
				String content = fileHelper.getFileContent();
				
				if(content != null && !content.equals("")) 
				{
					content = content.replaceAll("\r\n", "\n");
					String[] rows = content.split("\n");
					if(rows != null && rows.length > 0) 
					{
						for(String row : rows) 
						{
							if(row == null || row.equals("")) 
							{
								continue;
							}
							
							// Rows with fewer than three fields are skipped; each accepted row
							// also rewrites the whole resume file through saveGrammarData.
							String[] values = row.split(";");
							if(values != null && values.length > 2) 
							{
								saveGrammarData(values[0], values[1], values[2]);
							}
						}
					}
				}
			}
		} 
		catch(Exception e) 
		{
			
		}
	}
	
	/**
	 * Writes every known tag as "tag;path;data" on its own line, with missing values written as
	 * empty strings, and swallows any error.
	 */
	private void saveGrammarResume()
	{
		LogUtil.d(TAG,"saveGrammarResume");
		
		try 
		{
			LogUtil.d(TAG,"saveGrammarResume");
			
			FileHelper fileHelper = new FileHelper(VuiConfig.grammarDir+VuiConfig.grammarResumeFile);
			
			StringBuffer data = new StringBuffer();
			
			// Iterating a copy of the key set means puts into grammarPaths during the loop cannot
			// disturb the iteration.
			Set gpkeys = new HashSet(grammarPaths.keySet());
			synchronized (gpkeys) 
			{
				for(String key : (Set<String>) gpkeys) 
				{
					String value = (String) grammarPaths.get(key);
					String dataValue = (String) grammarDataMap.get(key);
					if(value == null) 
					{
						value = "";
					}
					if(dataValue == null) 
					{
						dataValue = "";
					}
					data.append(key);
					data.append(";");
					data.append(value);
					data.append(";");
					data.append(dataValue);
					data.append("\n");
				}
			}
			
			fileHelper.writeToFile(data.toString().getBytes("utf-8"), false);
			
			LogUtil.d(TAG,"saveGrammarResume done!");
		} 
		catch (Exception e) 
		{
			
		}
	}
	
	/**
	 * Keeps the asset named defaultGrammarName mirrored at defaultGrammarDir. It copies the asset
	 * when the file is missing or its size differs, and deletes the file when the asset is absent;
	 * initModel later loads that file if it exists.
	 */
	private void installDefaultGrammar() 
	{
		LogUtil.d(TAG,"installDefaultGrammar");
		
		try 
		{
			if(context != null) 
			{
				InputStream inputDefaultStream = null;
				
				try
				{
					// A missing asset shows up as a null stream here instead of an exception,
					// which selects the delete branch below.
					inputDefaultStream = context.getAssets().open(VuiConfig.defaultGrammarName);
				}
				catch (Exception e)
				{
					inputDefaultStream = null;
				}
				
				String defaultGrammarPath = VuiConfig.defaultGrammarDir + VuiConfig.defaultGrammarName;
				
				File file = new File(defaultGrammarPath);
				
				if(inputDefaultStream != null)
				{
					boolean isCopyNeed = false;
					
					if(!file.exists()) 
					{
						isCopyNeed = true;
					}
					else 
					{
						FileInputStream inputForFile = null;
						
						try
						{
							inputForFile = new FileInputStream(file);
						}
						catch (Exception e)
						{
							inputForFile = null;
						}
						
						// The comparison uses available() byte counts, so only a size difference
						// triggers a copy; for example, a 1200-byte file against a 1300-byte asset
						// is deleted and copied again, while equal sizes leave the file alone.
						if(inputForFile != null && inputForFile.available() != inputDefaultStream.available()) 
						{
							isCopyNeed = true;
							file.delete();
						}
					}
					
					if(isCopyNeed) 
					{
						FileTool.copyFile(inputDefaultStream, file);
					}
				}
				else 
				{
					// Without the asset, an old copy is removed so initModel does not load a
					// grammar that no longer ships.
					if(file.exists()) 
					{
						file.delete();
					}
				}
			}
		} 
		catch (Exception e) 
		{
		}
	}
	
	/**
	 * Normalizes grammar text into the stored form: ';' is removed and each line is wrapped in
	 * pipes. For example "a;\r\nb" becomes "|a|b|", and null or empty input becomes "".
	 */
	private String formatGrammarData(String value) 
	{
		if(value != null && !value.equals("")) {
			value = value.replaceAll(";", "").replaceAll("\r\n", "\n");
			value = "|" + value.replaceAll("\n", "|") + "|";
		}
		else {
			value = "";
		}
		return value;
	}
	
	/**
	 * Returns true when the text has meaningful content and either no data is stored for the key
	 * or one of its lines is missing from the stored pipe-delimited data.
	 */
	private boolean hasNewGrammarData(String key ,String value) 
	{
		if(value == null || value.equals(""))  
		{
			return false;
		}
		// Text left empty once everything but CJK ideographs, ASCII letters and digits is removed
		// counts as no data, so punctuation-only grammar never triggers a compile.
		String resultData = value.replaceAll("([^\u4e00-\u9fa5a-zA-Z0-9])", "").trim();
		if(resultData == null || resultData.equals(""))  
		{
			return false;
		}
		
		// Lines are split the same way formatGrammarData stores them. With stored "|a|b|", new
		// text "a\nc" gives a true result because "|c|" is absent, while "b\na" gives false.
		String[] rows = value.replaceAll(";", "").replaceAll("\r\n", "\n").split("\n");
		String data = (String) grammarDataMap.get(key);
		if(data != null && !data.equals("")) 
		{
			LogUtil.d(TAG,"resultData："+ resultData+";data:"+data);
			
			for(int i = 0; i < rows.length; i++) 
			{
				if(!data.contains("|" + rows[i] + "|")) 
				{
					return true;
				}
			}
			
			LogUtil.d(TAG,"hasNewGrammarData："+ false);
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Records a tag's path and data, then rewrites the resume file. Custom and scene tags are
	 * never stored. An existing entry is replaced only by a non-empty value, so passing null data
	 * records a path while keeping the stored words.
	 */
	private void saveGrammarData(String grammarType, String file, String data) 
	{
		LogUtil.d(TAG,"saveGrammarData:key "+grammarType+",file "+file+",data "+data);
		
		if(this.grammarPaths == null || this.grammarDataMap == null) 
		{
			return;
		}
		// Keys are lowercased before storage, so lookups elsewhere that use the raw tag find them
		// only when the tag is already lowercase.
		grammarType = grammarType.toLowerCase();
		if("Custom".toLowerCase().equals(grammarType) || "Scene".toLowerCase().equals(grammarType))
		{
			return;
		}

		if(file == null) 
		{
			file = "";
		}
		if(data == null) 
		{
			data = "";
		}
		
		if(this.grammarPaths.containsKey(grammarType)) 
		{
			if(!file.equals("")) 
			{
				this.grammarPaths.put(grammarType, file);
			}
		}
		else 
		{
			this.grammarPaths.put(grammarType, file);
		}
		
		if(this.grammarDataMap.containsKey(grammarType)) 
		{
			if(!data.equals("")) 
			{
				this.grammarDataMap.put(grammarType, data);
			}					
		}
		else 
		{
			this.grammarDataMap.put(grammarType, data);
		}
		
		saveGrammarResume();
	}
	
	/**
	 * Stores the name under "NAME" (null becomes "") and hands the updated clientInfo to each
	 * component of the configured role; init() must have created those components first.
	 */
	public void setName(String name) {
		if(name == null) {
			name = "";
		}
		
		clientInfo.put("NAME", name);
		
		if("VUI_TYPE_CONTROL".equals(VuiConfig.vuiType)) 
		{
			controlClientCore.setDeviceInfo(clientInfo);
			controlDataSender.setDeviceInfo(clientInfo);
			controlClient.setDeviceInfo(clientInfo);
		}
		else if("VUI_TYPE_SERVER".equals(VuiConfig.vuiType)) 
		{
			serverCore.setDeviceInfo(clientInfo);
			serverDiscovery.setDeviceInfo(clientInfo);
		}
	}
	
	//==========================================================================================	
	//	Scene
	//===========================================================================================
	
	public void setTalkListener(SearchCallback listener) 
	{
		this.talkListener = listener;
	}
	
	/**
	 * Applies a scene: it sets the channel type, builds the active model list, enables fixed
	 * sub-grammars by command type, replaces the "scene" rules with the given commands and
	 * recompiles. fullVoiceCallback is then told which command file is in effect.
	 */
	private void inScene(String commandFilePath, 
			ArrayList customStringList, ArrayList fixCustomStringList, 
			boolean mixCommand, boolean mobile)
	{
		if(customStringList == null || customStringList.size() == 0) 
		{
			LogUtil.e(TAG,"commands empty!");
		}
		
		// Mobile scenes switch the engine channel type to "VIDEO"; every other scene clears it.
		if(mobile) 
		{
			recognizer.setChannelType("VIDEO");
		}
		else 
		{
			recognizer.setChannelType("");
		}
		
		sceneActive = true;
		sceneUseCommon = mixCommand;
		
		ArrayList models = null;
		// Mixing keeps all common models and adds the scene ones; otherwise only the scene grammar
		// is active.
		if(mixCommand) 
		{
			models = getCommonModels();
		} 
		else 
		{
			models = new ArrayList();
			models.add("scene");
		}
		
		// In AIDL mode every scene sub-grammar is disabled first, so only those matching the
		// current fixed command types end up enabled.
		if(fullVoiceCenter.type.equals("AIDL"))
		{
			disableSceneGrammars();
		}
		
		LogUtil.d(TAG,"inScene commands size :"+customStringList.size()+";fixedcommands size :"+fixCustomStringList.size());
		
		models.add("scene");
		
		// During a scene the common scene callbacks get priority 3 and settings 2;
		// resetSceneCommand puts settings back to 3.
		grammarModel.setPriority("scenecallback_common",3);
		grammarModel.setPriority("setting", 2);
		
		if(fullVoiceCenter.type.equals("AIDL")) 
		{
			grammarModel.setEnabled("scenecallback_common", true);
			models.add("scenecallback_common");
			if(fixCustomStringList != null && fixCustomStringList.size() > 0) 
			{
				for(int i = 0; i < fixCustomStringList.size(); i++) 
				{
					LogUtil.d(TAG,"fixedcommands : "+((String)fixCustomStringList.get(i)));
					
					// Fixed command types map to sub-grammars: a list enables numbers, a grid
					// enables grid and numbers, live enables channel and movie, TV enables
					// channel, and video enables episode and movie and also adds the list callback
					// model.
					if(((String)fixCustomStringList.get(i)).equals(FullVoiceType.TYPE_LIST.toString()))
					{	
						grammarModel.setEnabled("scene_number", true);
						models.add("scene_number");
						
					} else if (((String)fixCustomStringList.get(i)).equals(FullVoiceType.TYPE_GRID.toString())) {
						LogUtil.d(TAG,"inScene FullVoiceType.TYPE_GRID : is true" );
						grammarModel.setEnabled("scene_grid", true);
						grammarModel.setEnabled("scene_number", true);
						models.add("scene_grid");
						models.add("scene_number");
						
					} else if (((String)fixCustomStringList.get(i)).equals(FullVoiceType.TYPE_LIVE.toString())) {
						grammarModel.setEnabled("scenecallback_channel", true);
						grammarModel.setEnabled("scenecallback_movie", true);
						models.add("scenecallback_channel");
						models.add("scenecallback_movie");
						grammarModel.setPriority("scenecallback_channel", 3);
						grammarModel.setPriority("scenecallback_movie", 3);
						grammarModel.setPriority("setting", 2);
						
					} else if (((String)fixCustomStringList.get(i)).equals(FullVoiceType.TYPE_TV.toString())) {
						grammarModel.setEnabled("scenecallback_channel", true);
						models.add("scenecallback_channel");
						grammarModel.setPriority("scenecallback_channel", 3);
						grammarModel.setPriority("setting", 2);
						
					} else if (((String)fixCustomStringList.get(i)).equals(FullVoiceType.TYPE_VIDEO.toString())) {
						grammarModel.setEnabled("scene_episode", true);
						grammarModel.setEnabled("scenecallback_movie", true);
						models.add("scene_episode");
						models.add("scenecallback_movie");
						models.add("scenecallback_list");
						grammarModel.setPriority("scenecallback_movie", 3);
						grammarModel.setPriority("scenecallback_list", 3);
						grammarModel.setPriority("setting", 2);
						
					}
				}	
			} 
		}
		
		// The engine gets the new model list before the scene rules are rebuilt and compiled.
		recognizer.setModels(models);
		
		// Old scene rules are cleared so commands from a previous scene no longer match.
		grammarModel.clearTag("scene");
		// The template leaves {0} and {1} as placeholders in the protocol produced for a matched
		// scene command.
		String template = "{\"service\":\"DOMAIN_FULLVOICE\",\"text\":\"{0}\",\"code\":\"ACT_VOICE_CLICK\",\"tag\":\"{1}\"}";
		ArrayList tags = new ArrayList();
		tags.add("MESSAGE");
		tags.add("Scene");
		
		Map rules = new HashMap();
		rules.put("Scene", customStringList);
		grammarModel.addSceneRule("scene", commandFilePath, template, tags, rules); 
		
		// The scene tag is never stored in grammarDataMap, so hasNewGrammarData sees no stored
		// data and the scene grammar compiles whenever it is not already compiled.
		dataReady = true;
		fixDataCompiled = false;
		compileFixData();
		
		if(fullVoiceCallback != null) 
		{
			fullVoiceCallback.onInScene(commandFilePath);
		}
	}
	
	/**
	 * Leaves the scene: it disables scene sub-grammars in AIDL mode, restores setting priority 3,
	 * clears the channel type and scene flags, drops the scene rules and reactivates only the
	 * common models.
	 */
	public void resetSceneCommand() {
		LogUtil.d(TAG,"resetSceneCommand");
		
		if(fullVoiceCenter.type.equals("AIDL")) {
			disableSceneGrammars();
		}
		
		grammarModel.setPriority("setting",3);
		recognizer.setChannelType("");
		sceneActive 	= false;
		sceneUseCommon 	= false;
		grammarModel.clearTag("scene");
	
		recognizer.setModels(getCommonModels());
	}

	/**
	 * Switches later talks to free-text type and tells the scene callback about it.
	 */
	private void setSceneFreeText() 
	{
		LogUtil.d(TAG, "setSceneFreeText");

		talkType = "TYPE_FREETEXT";
		if (fullVoiceCallback != null)
		{
			fullVoiceCallback.onSetFreeText();
		}
	}
	
	/**
	 * Removes every scene-family tag from the full tag list, leaving the models active outside
	 * scenes.
	 */
	private ArrayList getCommonModels() 
	{
		ArrayList models = grammarModel.getAllTags();
		models.remove("scene");
		models.remove("scene_grid");
		models.remove("scene_episode");
		models.remove("scene_number");
		models.remove("scene_page");
		models.remove("scenecallback_common");
		models.remove("scenecallback_list");
		models.remove("scenecallback_channel");
		models.remove("scenecallback_movie");
		models.remove("scenecallback_history");
		models.remove("scenecallback_collection");
		return models;
	}
	
	/**
	 * Switches off the scene sub-grammars (the base "scene" tag is not among them); it does
	 * nothing before the grammar model exists.
	 */
	private void disableSceneGrammars() 
	{
		if (grammarModel != null) 
		{
			grammarModel.setEnabled("scene_grid", false);
			grammarModel.setEnabled("scene_episode", false);
			grammarModel.setEnabled("scene_number", false);
			grammarModel.setEnabled("scene_page", false);
			grammarModel.setEnabled("scenecallback_common", false);
			grammarModel.setEnabled("scenecallback_list", false);
			grammarModel.setEnabled("scenecallback_channel", false);
			grammarModel.setEnabled("scenecallback_movie", false);
			grammarModel.setEnabled("scenecallback_history", false);
			grammarModel.setEnabled("scenecallback_collection", false);
		}
	}
	
	/**
	 * Each key has the form "path;grammarKey" and each value holds ';'-separated commands. For
	 * example key "open;tv" with value "on;start" becomes rule "open_tv" with commands [on,
	 * start], using the setting template for "open" and "tv".
	 */
	private void setCustomUserData(boolean mixCommand, HashMap customData) 
	{
		LogUtil.d(TAG, "setCustomUserData");
		
		if (customData == null || customData.size() == 0) 
		{
			LogUtil.e(TAG, "data empty!");
			return;
		}
		
		// Without mixing, only the "custom" grammar stays active, so common commands stop matching
		// until the models are reset.
		if (mixCommand) 
		{
			recognizer.setModels(getCommonModels());
		}
		else 
		{
			ArrayList customGrammarList = new ArrayList();
			customGrammarList.add("custom");
			recognizer.setModels(customGrammarList);
		}
		
		grammarModel.clearTag("custom");

		Set key = customData.keySet();
		for (Iterator it = key.iterator(); it.hasNext();) 
		{
			String sp = (String) it.next();
			String autoCommand = (String) customData.get(sp); 
			
			String commnadPath = null;
			String grammerKey = null;
			
			if (sp != null) 
			{
				// A key of only separators such as ";" splits into an empty array and is skipped;
				// a key without ';' gets an empty grammar key, giving a rule name like "open_".
				String[] tagKey = sp.split(";");
				
				if (tagKey.length > 0) 
				{
					commnadPath = tagKey[0];
					
					if (tagKey.length > 1) 
					{
						grammerKey = tagKey[1];
					}
					else 
					{
						grammerKey = "";
					}
				}
				else 
				{
					Log.e(TAG, "Key illegal:" + sp);
					continue;
				}
			}
			else 
			{
				Log.e(TAG, "Key null,value" + autoCommand);
				continue;
			}
			
			String template = getSettingTemplate(commnadPath, grammerKey);
			ArrayList tags = new ArrayList();
			tags.add("MESSAGE");
			tags.add("Custom");
			
			Map rules = new HashMap();
			ArrayList customList = new ArrayList();
			String[] dataArray = autoCommand.split(";");
			customList.addAll((Collection<? extends String>) Arrays.asList(dataArray));
			
			rules.put("Custom", customList);
			
			// Rules are named "path_grammarKey" and carry the MESSAGE and Custom tags, so they are
			// cleared together by clearTag("custom").
			grammarModel.addRule(commnadPath + "_" + grammerKey, template, tags, rules);
		}
		
		// Marking the data ready and clearing the compiled flag lets compileFixData rebuild
		// grammars that changed.
		dataReady = true;
		fixDataCompiled = false;
		compileFixData();
	}

	/**
	 * Public entry that applies custom commands exactly as the grammar operator's
	 * setCustomUserData does.
	 */
	public void putCustomUserData(boolean mixCommand, HashMap customData) 
	{
		setCustomUserData(mixCommand, customData);
	}
	
	/**
	 * Reads the settings asset, where each line is "operators;operands;cmd1,cmd2", and adds one
	 * setting rule per line. Lines without exactly three fields or with no commands are skipped,
	 * and errors are swallowed.
	 */
	private void readSettingData() 
	{
		if(VuiConfig.settingFile == null || VuiConfig.settingFile.equals("")) 
		{
			return;
		}
		
		try 
		{
			InputStream is = context.getAssets().open(VuiConfig.settingFile);
			if(is == null) 
			{
				return;
			}
			// The whole asset is read with one read call into a buffer sized by available().
			byte [] buffer = new byte[is.available()];
			is.read(buffer);
			String settingText = new String(buffer,"utf-8");
			if(settingText == null || settingText.equals("")) 
			{
				return;
			}
			
			String[] rows = settingText.replaceAll("\r\n", "\n").split("\n");
			if(rows != null && rows.length > 0) 
			{
				for(int i = 0 ; i < rows.length ; i++) 
				{
					String row = rows[i];
					if(row == null || row.equals("")) 
					{
						continue;
					}
					String[] values = row.split(";");
					if(values != null && values.length == 3) 
					{
						String operators = values[0];
						String operands = values[1];
						String commands = values[2];
						
						if(operators == null) 
						{
							operators = "";
						}
						if(operands == null) 
						{
							operands = "";
						}
						if(commands == null) 
						{
							commands = "";
						}
						
						operators = operators.trim();
						operands = operands.trim();
						commands = commands.trim();
						
						if(commands.equals("")) 
						{
							continue;
						}
						
						ArrayList commandList = new ArrayList();
						// Commands are split on ',' and trimmed, and blanks are dropped, so " up ,
						// down ," yields [up, down].
						String[] commandArray = commands.split(",");
						if(commandArray != null && commandArray.length > 0) 
						{
							for(int j = 0; j < commandArray.length; j++) 
							{
								String command = commandArray[j];
								if(command == null) 
								{
									command = "";
								}
								command = command.trim();
								if(!command.equals("")) 
								{
									commandList.add(command);
								}
							}
						}
						
						addSettingUserData(operators, operands, commandList);
					}
				}
			}
		} 
		catch (Exception e) 
		{
			
		}
	}
	
	/**
	 * Adds a rule named "operators_operands" tagged MESSAGE and Setting whose words are the
	 * commands; an empty command list adds nothing.
	 */
	private void addSettingUserData(String operators, String operands, ArrayList commandList) {
		LogUtil.d(TAG, "addSettingUserData operator" + operators + "; operands" + operands);
		
		if(commandList == null || commandList.size() <= 0) 
		{
			LogUtil.d(TAG, "addSettingUserData: command is null");
			return;
		}
		
		String template = getSettingTemplate(operators, operands);
		ArrayList tags = new ArrayList();
		tags.add("MESSAGE");
		tags.add("Setting");
		
		Map rules = new HashMap();
		rules.put("Setting", commandList);
		
		grammarModel.addRule(operators + "_" + operands, template, tags, rules);
	}
	
	/**
	 * Builds the protocol template for a setting command, in array form for protocol "1.0" and
	 * object form otherwise. String.format fills %1$s and %2$s with operator and operands, while
	 * "{0}" stays literal for the recognized text.
	 */
	private String getSettingTemplate(String operator, String operands) 
	{
		if("1.0".equals(VuiConfig.protocolVersion)) 
		{
			return String.format("[{\"rc\":\"0\",\"id\":\"test_id\",\"message\":\"{0}\",\"domain\":\"SETTING\",\"hasAnswer\":false,\"semantic\":{\"intent\":{\"operator\":\"%1$s\",\"operands\":\"%2$s\"}},\"unsupportedText\":\"\u5f88\u62b1\u6b49\uff0c\u6682\u4e0d\u652f\u6301\u8bbe\u7f6e\u529f\u80fd.\",\"history\":\"SETTING\"}]", new Object[]{
					operator, operands
			});
		}
		else 
		{
			return String.format("{\"rc\":0,\"text\":\"{0}\",\"service\":\"cn.gardario.setting\",\"code\":\"SETTING_EXEC\",\"semantic\":{\"intent\":{\"operator\":\"%1$s\",\"operands\":\"%2$s\"}},\"history\":\"cn.gardario.setting\"}", new Object[]{
					operator, operands
			});
		}
	}
	
	/**
	 * Loads word lists per rule into the grammar model, then rebuilds a tag-to-words map from the
	 * model's user data. When net user data is "ON", chosen lists go to the engine. It always ends
	 * by marking data ready and compiling.
	 */
	public void setUserData(Map model) 
	{
		LogUtil.d(TAG, "setUserData Start");
		if (model != null && model.size() > 0) 
		{
			Map netUserDataMap = new HashMap();
			// Locks on the caller's map while reading it, so a caller that synchronizes on the
			// same map cannot change it during the copy.
			synchronized (model) 
			{
				Set key = model.keySet();
				if(key != null) 
				{
					for (Iterator it = key.iterator(); it.hasNext();) 
					{
						String grammarRules = (String) it.next();
						LogUtil.d(TAG, "set data:" + grammarRules);
						List words = (List) model.get(grammarRules);
						if (words != null) 
						{
							grammarModel.setData(grammarRules, words);
						}
					}
				}
			}
			
			// The model's user data is read back as text, and the parser below splits it into
			// per-tag word lists.
			String resultData = grammarModel.getUserData();
			
			resultData = resultData.replaceAll("([^\u4e00-\u9fa5a-zA-Z0-9])", "").trim();
			
			Map dataMap = new HashMap();
			
			if(resultData != null && !resultData.equals("")) 
			{
				resultData = resultData.replaceAll(";", "").replaceAll("\r\n", "\n");
				String[] rows = resultData.split("\n");
				if(rows != null) 
				{
					String tagName = "";
					for(int i = 0; i< rows.length; i++) 
					{
						String row = rows[i];
						if(row == null) 
						{
							continue;
						}
						row = row.trim();
						// Parsing rules: closing tags are ignored, an opening tag sets the current
						// tag, and every other line is added under it. For example
						// "<Song>\nA\nB\n</Song>" gives Song: [A, B], and lines before any tag are
						// dropped.
						if(row.startsWith("</") && row.endsWith(">")) 
						{
							
						}
						else if(row.startsWith("<") && row.endsWith(">")) 
						{
							tagName = row.substring(row.indexOf("<") + 1, row.indexOf(">"));
							if(tagName == null) 
							{
								tagName = "";
							}
							tagName = tagName.trim();
						}
						else 
						{
							if(tagName != null && !tagName.equals("")) 
							{
								if(dataMap.containsKey(tagName)) 
								{
									((List)dataMap.get(tagName)).add(row);
								}
								else 
								{
									ArrayList keyWords = new ArrayList();
									keyWords.add(row);
									dataMap.put(tagName, keyWords);
								}
							}
						}
					}
				}
			}
			
			// Lists are sent to the engine under numeric keys: Contact 1, Apps 2, Song 3, Singer
			// 4, Album 5 and Setting 6.
			if("ON".equals(VuiConfig.netUserDataState)) 
			{
				if(dataMap.containsKey("Contact")) 
				{
					List contactList = (List)dataMap.get("Contact");
					// A list holding at least the limit is cut to its first limit − 1 entries; for
					// example, limit 50 and 80 contacts leave 49, while 30 contacts pass whole.
					if(contactList.size() >= VuiConfig.netUserDataLimit) 
					{
						contactList = contactList.subList(0, VuiConfig.netUserDataLimit - 1);
					}
					netUserDataMap.put(1, contactList);
				}
				if(dataMap.containsKey("Apps")) 
				{
					List appList = (List)dataMap.get("Apps");
					if(appList.size() >= VuiConfig.netUserDataLimit) 
					{
						appList = appList.subList(0, VuiConfig.netUserDataLimit - 1);
					}
					netUserDataMap.put(2, appList);
				}
				if(dataMap.containsKey("Song")) 
				{
					List songList = (List)dataMap.get("Song");
					if(songList.size() >= VuiConfig.netUserDataLimit) 
					{
						songList = songList.subList(0, VuiConfig.netUserDataLimit - 1);
					}
					netUserDataMap.put(3, songList);
				}
				if(dataMap.containsKey("Album")) 
				{
					List albumList = (List)dataMap.get("Album");
					if(albumList.size() >= VuiConfig.netUserDataLimit) 
					{
						albumList = albumList.subList(0, VuiConfig.netUserDataLimit - 1);
					}
					netUserDataMap.put(5, albumList);
				}
				if(dataMap.containsKey("Singer")) 
				{
					List singerList = (List)dataMap.get("Singer");
					if(singerList.size() >= VuiConfig.netUserDataLimit) 
					{
						singerList = singerList.subList(0, VuiConfig.netUserDataLimit - 1);
					}
					netUserDataMap.put(4, singerList);
				}
				if(dataMap.containsKey("Setting")) 
				{
					List systemsettingList = (List)dataMap.get("Setting");
					if(systemsettingList.size() >= VuiConfig.netUserDataLimit) 
					{
						systemsettingList = systemsettingList.subList(0, VuiConfig.netUserDataLimit - 1);
					}
					netUserDataMap.put(6, systemsettingList);
				}
				
				LogUtil.d(TAG, "set net user data");
				recognizer.setNetUserData(netUserDataMap);
			}
			
		}
		
		// This runs even when the map was null or empty, so every call triggers a compile check.
		dataReady = true;
		fixDataCompiled = false;
		LogUtil.d(TAG, "compile fix user data");
		compileFixData();
	}

	/**
	 * Control role: it loads the server's mg grammar from grammarMgPath, parses the accompanying
	 * data text into per-tag lists in the same "<Tag>" line format, and feeds them to setUserData.
	 * Nothing happens when the file is missing or the data is empty.
	 */
	private void loadControlGrammar(String grammarData) {
		File file = new File(grammarMgPath);
		if(file != null && file.exists() && grammarData != null && !grammarData.equals("")) 
		{
			try 
			{
				FileInputStream inputStream = new FileInputStream(file);
				grammarModel.load(inputStream);
				
				Map dataMap = new HashMap();
				
				grammarData.replaceAll("\r\n", "\n");
				String[] rows = grammarData.split("\n");
				if(rows != null) 
				{
					String tagName = "";
					for(int i = 0; i< rows.length; i++) 
					{
						String row = rows[i];
						if(row == null) 
						{
							continue;
						}
						row = row.trim();
						if(row.startsWith("</") && row.endsWith(">")) 
						{
							
						}
						else if(row.startsWith("<") && row.endsWith(">")) 
						{
							tagName = row.substring(row.indexOf("<") + 1, row.indexOf(">"));
							if(tagName == null) 
							{
								tagName = "";
							}
							tagName = tagName.trim();
						}
						else 
						{
							// Setting entries from the server are excluded, so only other tags'
							// words reach the local model.
							if(tagName != null && !tagName.equals("") && !tagName.equals("Setting")) 
							{
								if(dataMap.containsKey(tagName)) 
								{
									((List)dataMap.get(tagName)).add(row);
								}
								else 
								{
									ArrayList keyWords = new ArrayList();
									keyWords.add(row);
									dataMap.put(tagName, keyWords);
								}
							}
						}
					}
				}
				
				setUserData(dataMap);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Control role: it stores mg text received from the server and then requests the matching
	 * grammar data. Empty text schedules a new mg request in 10 seconds through
	 * MSG_SEND_GRAMMAR_MG instead.
	 */
	private void saveGrammarMg(String data) 
	{
		if(!"VUI_TYPE_CONTROL".equals(VuiConfig.vuiType)) 
		{
			return;
		}
		if(controlClient == null) 
		{
			return;
		}
		if(data == null || data.equals("")) 
		{
			messageHandler.sendEmptyMessageDelayed(MSG_SEND_GRAMMAR_MG, 10000);
			return;
		}
		
		grammarMgData = data;
		
		FileHelper writeToFile = new FileHelper(grammarMgPath);
		try 
		{
			writeToFile.writeToFile(grammarMgData.getBytes("utf-8"), false);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		// The server answers with PROTOCAL_GRAMMAR_DATA, which parseDataFromClientSocket passes to
		// setGrammarMyselfData.
		sendControlMessage(controlClient, "PROTOCAL_GRAMMAR_DATA");
	}
	
	/**
	 * Control role: it stores the server's grammar data (null becomes "") and loads it together
	 * with the saved mg file.
	 */
	private void setGrammarMyselfData(String data) 
	{
		if(!"VUI_TYPE_CONTROL".equals(VuiConfig.vuiType)) 
		{
			return;
		}
		if(controlClient == null) 
		{
			return;
		}
		
		if(data == null) 
		{
			data = "";
		}
		grammarMyselfData = data;
		
		loadControlGrammar(grammarMyselfData);
	}
	
	//==========================================================================
	// 	Compile
	// =========================================================================
	
	private void initModel() 
	{
		// Builds the list of model files for the engine: the default grammar, the setting grammar,
		// then one file per tag. A tag uses its stored path, or grammarDir + tag + "." + extension
		// when none is stored; for example tag "app" with grammarDir "/g/" and extension "dat"
		// gives "/g/app.dat". Only existing files are loaded.
		LogUtil.d(TAG, "initModel");
		
		if(grammarModel == null) 
		{
			return;
		}
		
		ArrayList grammarDataList = grammarModel.getAllTags();
		ArrayList modelFileList = new ArrayList();
		
		String grammarComPath = VuiConfig.defaultGrammarDir + VuiConfig.defaultGrammarName;
		File mainGrammarFile = new File(grammarComPath);
		if(mainGrammarFile.exists()) 
		{
			modelFileList.add(grammarComPath);
		}
		
		String grammarSettingPath = VuiConfig.settingGrammarPath;
		File settingFile = new File(grammarSettingPath);
		if(settingFile.exists()) 
		{
			modelFileList.add(grammarSettingPath);
		}
		
		for(int i = 0; i < grammarDataList.size(); i++) 
		{
			String grammarType = (String)grammarDataList.get(i);
			String dataPath = VuiConfig.grammarDir + grammarType + "." + VuiConfig.grammarExtension;
			
			if(grammarPaths != null && grammarPaths.containsKey(grammarType)) 
			{
				String path = (String)grammarPaths.get(grammarType);
				if(path == null || path.equals("")) 
				{
					
				}
				else 
				{
					dataPath = path;
				}
			}
			if(grammarListener != null && grammarModel != null) 
			{
				// A grammar listener may replace the path; a null or nonexistent result leaves the
				// tag out of the list.
				dataPath = grammarListener.onInitModel(grammarType,dataPath,grammarModel.isCompiled(grammarType));
			}
			
			// Each loaded path is recorded with null data so the stored words for that tag stay as
			// they were.
			if(dataPath != null && new File(dataPath).exists()) 
			{
				modelFileList.add(dataPath);
				saveGrammarData(grammarType, dataPath, null);
			}
		}
		
		if(recognizer != null) 
		{
			recognizer.loadModels(modelFileList);
		}
		
		// Set even when no recognizer exists, which opens the compileFixData gate from now on.
		modelLoaded = true;
	}

	/**
	 * Compiles every uncompiled grammar whose file is missing or whose JSGF text has new lines,
	 * then reloads it in the engine. Start and done events go to both listeners, and it returns
	 * early unless the model is loaded, data is ready and no compile has happened since the last
	 * change.
	 */
	private void compileFixData() 
	{
		LogUtil.d(TAG, "compileFixData isLoadMode:"+modelLoaded+"; isDataReady: "+dataReady+"; isCompileFixData:"+fixDataCompiled);
		if(!modelLoaded || fixDataCompiled || !dataReady) 
		{
			return;
		}
		LogUtil.d(TAG, "compileFixData5 start");
		if(talkListener != null) {
			talkListener.onDataCompileStart();
		}
		if(grammarListener != null) {
			grammarListener.onModelCompile();
		}
		// The flag is set before the loop, so a call that arrives from a listener callback during
		// compilation stops at the gate.
		fixDataCompiled = true;
		if(grammarModel == null)
		{
			return;
		}
		
		// Iterating a copy keeps rule changes made during compilation from disturbing the loop.
		ArrayList grammarDataList = new ArrayList(grammarModel.getAllTags());
		for(int i = 0; i < grammarDataList.size() && grammarModel != null; i++) 
		{
			String grammarType = (String)grammarDataList.get(i);
			LogUtil.d(TAG, "tag start:" + grammarType);
			String dataPath = VuiConfig.grammarDir + grammarType + "." + VuiConfig.grammarExtension;
			
			if(grammarPaths != null && grammarPaths.containsKey(grammarType)) 
			{
				String path = (String)grammarPaths.get(grammarType);
				if(path == null || path.equals("")) 
				{
					
				}
				else 
				{
					dataPath = path;
				}
			}
			if(dataPath == null) 
			{
				dataPath = "";
			}
			File file = new File(dataPath);
			
			if(grammarModel != null && !grammarModel.isCompiled(grammarType)) 
			{
				// While a scene is active, app and contact grammars are skipped and stay
				// uncompiled until a later pass outside the scene.
				if(sceneActive && (grammarType.equals("app") || grammarType.equals("contact"))) 
				{
					continue; 
				}
				
				LogUtil.d(TAG, "--------grammar err begian");
				
				String tag = grammarModel.getGrammarName(grammarType);
				
				LogUtil.d(TAG, "--------grammar err toJsgfString");
				
				String grammarData = grammarModel.toJsgfString(grammarType);
				
				LogUtil.d(TAG, "--------grammar err end");
				
				// A compile happens when the target file is missing, or when it exists and
				// hasNewGrammarData finds lines not yet stored; for example stored "|a|b|" and new
				// text containing "c" triggers it.
				if(!file.exists() || (file.exists() && hasNewGrammarData(grammarType, grammarData))) 
				{
					LogUtil.d(TAG, "in compile");
					if(recognizer != null && grammarData != null && !grammarData.trim().equals("")) 
					{
						LogUtil.d(TAG, "tag:" + grammarType);
						LogUtil.d(TAG, "path:" + dataPath);
						// The scene grammar gets a "grammar scene;" header, while other tags use
						// the name the model reports.
						if(grammarType.equals("scene"))
						{
							recognizer.compileGrammar("grammar " + grammarType +";", grammarData, dataPath);
						}
						else
						{
							recognizer.compileGrammar(tag, grammarData, dataPath);
						}
						
						// The formatted words are stored first, so the next hasNewGrammarData
						// check compares against what was just compiled; the engine then reloads
						// the new file.
						saveGrammarData(grammarType, dataPath, formatGrammarData(grammarData));							
						resetGrammarModel(grammarType, dataPath);
					}
				}
			}
		}
		
		LogUtil.d(TAG, "setUserData Finish");
		if(grammarListener != null) {
			grammarListener.onModelCompileDone();
		}
		if(talkListener != null) {
			talkListener.onDataCompileDone();
		}
		if(talkListener != null) {
			talkListener.onUserDataReady();
		}
	}
	
	/**
	 * Reloads one compiled grammar file in the engine between start and done events to the grammar
	 * listener, and records the path with data left unchanged.
	 */
	private void resetGrammarModel(String grammarType, String dataPath) {
		LogUtil.d(TAG, "resetGrammarModel tag:" + grammarType + "; path:" + dataPath);
		
		if(grammarListener != null) {
			grammarListener.onResetModelStart(grammarType);
		}
		
		if(recognizer != null) {
			recognizer.resetGrammarModel(grammarType, dataPath);
		}
		LogUtil.d(TAG, "Recognizer resetGrammarModel done");
		saveGrammarData(grammarType, dataPath, null);
		if(grammarListener != null) {
			grammarListener.onResetModelDone(grammarType);
		}
	}
	
	/**
	 * Sets the engine's active models; it does nothing when the recognizer is absent.
	 */
	private void applyModels(ArrayList list) {
		if(recognizer == null) 
		{
			return;
		}
		recognizer.setModels(list);
	}
	
	
	//==========================================================================
	//
	// RecognizeTalk
	//
	//===========================================================================
	
	public void setScreenSize(int screenWidth, int screenHeight) {
		// Screen size goes straight to the engine, so the recognizer must already exist.
		if(recognizer == null) {
			throw new RuntimeException("You must call init first!");
		}
		
		recognizer.setScreenSize(screenWidth, screenHeight);
	}
	
	/**
	 * Pushes logs, clears and nulls shared maps and the grammar model, releases and detaches the
	 * recognizer, wakeup and shared recorder, and unregisters the receiver, which also releases
	 * the full-voice center. After this, grammar persistence calls return early.
	 */
	public void release() {
		LogUtil.d(TAG,"release");
		
		wakeupStarted = false;
		
		UscLogPush.pushEventLog(context);
		
		if(grammarPaths != null) {
			grammarPaths.clear();
			grammarPaths = null;
		}
		
		if(grammarDataMap != null) {
			grammarDataMap.clear();
			grammarDataMap = null;
		}

		if(clientInfo != null) {
			clientInfo.clear();
			clientInfo = null;
		}
			
		if(grammarModel != null) {
			grammarModel.clear();
			grammarModel = null;
		}
		
		if(recognizer != null) 
		{
			recognizer.release();
			recognizer.setListener((RecognizerCallback)null);
			recognizer = null;
		}
		
		if(wakeup != null) 
		{
			wakeup.release();
			wakeup.setListener((WakeUpListener)null);
			wakeup = null;
		}
		
		if(audioRecorder != null) 
		{
			audioRecorder.release();
			audioRecorder =  null;
		}
		
		unregisterConnectivityReceiver();

		UscLogPush.setLogServiceEvent(context, "LogPushAppExit","");
	}
	
	/**
	 * Starts a talk with the current talkType and no location or city.
	 */
	public void startTalk() {
		doStartTalk(talkType, "", "", "");
	}
	
	public void startTalk(String type, String latitude, String longitude, String city) {
		doStartTalk(type, latitude, longitude, city);
	}
	
	/**
	 * Starts one talk. It first waits for wakeup to stop, then chooses a mode from network state
	 * and netMode, rejects unsupported cases with an error, resets per-talk state, arms the
	 * timeout and starts the engine.
	 */
	private void doStartTalk(String type, String latitude, String longitude, String city) {
		LogUtil.d(TAG,"startTalk type="+type+";lat="+latitude+";lng="+longitude+";city="+city);
		
		UscLogPush.setLogServiceEvent(context, "LogPushControlButton","");
		
		// Errors and the handled flag from the previous talk must not leak into this one.
		offlineError = null;
		onlineError = null;
		talkResultHandled = false;
			
		// 1.
		if (wakeupStarted && wakeup != null) {
			// While wakeup runs, the request is stored and one stop is issued; the wakeup or
			// recorder callbacks call startTalk again, and that call finds wakeupStopAcked set,
			// clears it and continues.
			LogUtil.d(TAG, "Must stop wakeup, please waitting...  "+wakeupStopAcked);
			pendingTalkRestart = true;
			pendingTalkType = type;
			pendingLat 		= latitude;
			pendingLng 		= longitude;
			pendingCity 	= city;
			if(!wakeupStopAcked) {
				if(!wakeupStopRequested) {
					wakeupOperator.stopWakeup();
					audioRecorder.stop();
				}
				return;
			}
			wakeupStopAcked = false;
		}
		pendingTalkRestart = false;
		
		// 2.
		if(type == null || type.equals("")) {
			type = "TYPE_COMMAND";
		}
		String mode = "";
		
		// The recognizer is rebuilt when it is absent, so a start after the engine was dropped
		// does not fail here.
		if(recognizer == null) 
		{
			initRecognizer();
		}
		String requestMode = recognizer.getRecognizeMode();
		
		// Reachability and network type are read once and drive every mode branch below.
		boolean isValid = Network.hasNetWorkConnect();
		String netTpye = Network.judgeCurrentNetTpe(context);
		
		LogUtil.d(TAG, "startTalk NetType= "+netTpye+" NetMode= "+VuiConfig.netMode);
		
		// 3.
		if(VuiConfig.netMode.equals("DEFAULT")) 
		{
			// Default mode: with a network the engine's requested mode is used. Without one, only
			// mixed or offline requests continue, forced to offline; for example a "MODE_ONLINE"
			// request offline fails with -101002.
			if(isValid) 
			{
				mode = requestMode;
			}
			else 
			{
				if(!"MODE_MIX".equals(requestMode) && !"MODE_OFFLINE".equals(requestMode)) 
				{
					onTalkError(getError(-101002));
					return;
				}
				else 
				{
					mode = "MODE_OFFLINE";
				}
			}
		}
 
		else if(VuiConfig.netMode.equals("WIFI_ONLINE_ONLY")) 
		{
			// Same as the default, except only a Wi-Fi connection counts as online.
			if(netTpye.equals("TYPE_WIFI")) 
			{
				mode = requestMode;
			}
			else 
			{
				if(!"MODE_MIX".equals(requestMode) && !"MODE_OFFLINE".equals(requestMode)) 
				{
					onTalkError(getError(-101002));
					return;
				}
				else 
				{
					mode = "MODE_OFFLINE";
				}
			}
		}
		
		else if (VuiConfig.netMode.equals("ONLINE_ONLY"))
		{
			// Online-only mode always uses "MODE_ONLINE" and fails with -101002 when there is no
			// network.
			if(!isValid) 
			{
				onTalkError(getError(-101002));
				return;
			}
			mode = "MODE_ONLINE";
		}
		
		else if (VuiConfig.netMode.equals("OFFLINE_ONLY"))
		{
			// Offline-only mode needs an engine that supports mixed or offline mode and always
			// forces offline; an unrecognized netMode leaves the mode "" for the engine.
			if(!"MODE_MIX".equals(requestMode) && !"MODE_OFFLINE".equals(requestMode))
			{
				onTalkError(getError(-101002));
				return;
			}
			mode = "MODE_OFFLINE";
		}
		
		// 4.
		if(!offlineSupported) {
			// Without offline support, an offline choice fails with -101003 before the mixed or
			// offline request is mapped to offline.
			if(mode.equals("MODE_OFFLINE")) {
				onTalkError(getError(-101003));
				return;
			}
			
			if("MODE_MIX".equals(requestMode) || "MODE_OFFLINE".equals(requestMode)) {
				mode = "MODE_OFFLINE";
			}
		}
		
		// 5. 
		recognizer.setImei(PrivatePreference.IMEI);
		// Device data, history, location and city are pushed before start, and every per-talk flag
		// and result field is reset so callbacks from this talk start clean.
		recognizer.setVersion(PrivatePreference.VERSION);
		recognizer.setHistory(semanticHistory);
		recognizer.setLocation(latitude, longitude);
		recognizer.setCity(city);
		recognizeMode = mode;
		useOfflineProtocol = true;
		hasRecognizerOutput = false;
		errorPending = false;
		onlineRecognizerResult = "";
		offlineRecognizerResult = "";
		onlineText = "";
		offlineText = "";
		
		// 6.
		if(recordingTimeout > 0) {
			// The timeout is armed before the engine starts; stopRecognizer and cancelRecognizer
			// remove it.
			messageHandler.sendEmptyMessageDelayed(MSG_CANCEL_RECORDING, recordingTimeout);
		}
		recognizer.start(mode, type);
		
		onTalkStart();
		
		// In fake status a separate session request also runs, and its result arrives through
		// sessionListener.
		if(VuiConfig.vuiStatus.equals("VUI_STATUS_FAKE")) {
			startFakeSession(); 
		}
	}
	
	/**
	 * Stops recording and waits for results, unlike cancelTalk, and notifies the listener and
	 * remote peer immediately.
	 */
	public void stopTalk() {
		stopRecognizer();
		
		onTalkStop();
	}
	
	/**
	 * Marks the cancel as user-requested so the engine's onCancel notifies the listener.
	 */
	public void cancelTalk() {
		cancelRequested = true;
		cancelRecognizer();
	}
	
	/**
	 * Turning auto-stop off also disables the recording timeout; turning it on again leaves the
	 * timeout at -1 until setRecordingTimeout is called.
	 */
	public void setAutoStop(boolean autoStop) {
		if(!autoStop) {
			recordingTimeout = -1;
		}
		autoStopEnabled = autoStop;
	}
	
	/**
	 * Sends text instead of audio for online understanding with the given type, which becomes the
	 * new default talk type; results come back through the same translate and protocol callbacks.
	 * Without a recognizer it reports -101001, and without a network -101002.
	 */
	public void putCustomText(String type, String text) {
		LogUtil.d(TAG,"putCustomText type:"+type+";text:"+text);
		
		boolean isValid = Network.hasNetWorkConnect();
		
		if(recognizer == null) 
		{
			onTalkError(getError(-101001));
			return;
		}
		if(isValid) 
		{
			recognizeMode = "MODE_ONLINE";
			useOfflineProtocol = true;
			hasRecognizerOutput = false;
			onlineRecognizerResult = "";
			offlineRecognizerResult = "";
			onlineText = "";
			offlineText = "";
			talkType = type;
			
			recognizer.setImei(PrivatePreference.IMEI);
			recognizer.setVersion(PrivatePreference.VERSION);
			recognizer.setHistory(semanticHistory);
			recognizer.setCity(PrivatePreference.getValue("default_city", ""));
			recognizer.putCustomText(talkType,text);
			
			if(VuiConfig.vuiStatus.equals("VUI_STATUS_FAKE"))
			{
				startFakeSession();
			}
		}
		else 
		{
			onTalkError(getError(-101002));
		}
	}
	
	public void putCustomText(String text) {
		putCustomText(talkType, text);
	}
	
	/**
	 * Returns the operator for the requested feature type, or null when the type is unknown or
	 * that feature is off in configuration.
	 */
	public Object getOperate(String type) {
		if("OPERATE_SERVER".equals(type)) {
			if("VUI_TYPE_SERVER".equals("VUI_TYPE_SERVER")) {
				return serverOperator;
			}
		} 
		else if("OPERATE_CONTROL".equals(type)) {
			if("VUI_TYPE_CONTROL".equals(VuiConfig.vuiType)) {
				return controlOperator;
			}
		}
		else if("OPERATE_GRAMMAR".equals(type)) {
			return grammarOperator;
		}
		else if("OPERATE_WAKEUP".equals(type)){
			if("ON".equals(VuiConfig.wakeupState)) {
				return wakeupOperator;
			}
		}
		else if("OPERATE_NEW_CHANNEL".equals(type)){
			if(VuiConfig.newChannelState.equals("ON")) {
				return newChannelOperator;
			}
		}
		else if("OPERATE_UPDATE".equals(type)) {
			if("ON".equals(VuiConfig.updateState)) {
				return updateOperator;
			}
		}
		else if("OPERATE_ACTIVATE".equals(type)) {
			if("ON".equals(VuiConfig.activateState)) {
				return activateOperator;
			}
		}
		else if("OPERATE_FULLVOICE".equals(type)) {
			// The full-voice operator comes from the center built in initAll, so this call needs
			// init first.
			return fullVoiceCenter.getOperate();
		}
		return null;
	}
	
	public Object getControlOperate() {
		if("VUI_TYPE_CONTROL".equals(VuiConfig.vuiType)) {
			return controlOperator;
		}
		return null;
	}
	
	public Object getServerOperate() {
		if("VUI_TYPE_SERVER".equals("VUI_TYPE_SERVER")) {
			return serverOperator;
		}
		return null;
	}
	
	public Object getWakeupOperate() {
		if("ON".equals(VuiConfig.wakeupState)) {
			return wakeupOperator;
		}
		return null;
	}
	
	public Object getNewChannelOperate() {
		
		LogUtil.i(TAG,"getNewChannelOperator.."+ VuiConfig.newChannelState);
		if(VuiConfig.newChannelState.equals("ON")) {
			return newChannelOperator;
		}
		return null;
	}

	public String getVuiType() {
		return VuiConfig.vuiType;
	}
	//==========================================================================
	//
	// Network
	//
	//===========================================================================
	
	public void setTalkType(String talkType) {
		this.talkType = talkType;
	}
	
	/**
	 * Writes the shared configuration value, so it affects every later start.
	 */
	public void setNetMode(String mode) {
		VuiConfig.netMode = mode;
	}
	
	public void setSavePath(String path) {
		if(recognizer != null) {
			recognizer.setSavePath(path);
		}
	}
	
	/**
	 * The filter field also marks registration, and unregisterConnectivityReceiver checks it.
	 */
	private void registerConnectivityReceiver() {
		connectivityFilter = new IntentFilter();
		connectivityFilter.addAction(
				"android.net.conn.CONNECTIVITY_CHANGE"
				);
		context.registerReceiver(connectivityReceiver, connectivityFilter);
	}
	
	private void unregisterConnectivityReceiver() {
		try {
			// A null filter means the receiver is not registered, which prevents a second
			// unregister. The full-voice center is released here as part of release(), and all
			// exceptions are swallowed.
			if(connectivityFilter != null) {
				context.unregisterReceiver(connectivityReceiver);                     
				connectivityFilter = null;
			}
			if(fullVoiceCenter != null) 
			{
				fullVoiceCenter.release();
			}
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Opens the package installer on the downloaded file; it needs the path used by downloadCenter
	 * and a non-null context.
	 */
	private void installUpdate() {
		if(context != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// A new-task flag is needed because the start comes from a plain context, not an
			// Activity.
			intent.setDataAndType(Uri.parse("file://" + VuiConfig.updateDir + "update.apk"), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}	
	
	//==========================================================================
	//
	// Recognize Operator
	//
	//===========================================================================
	
	private void stopRecognizer() {
		// The pending recording timeout is removed first so it cannot stop a later talk.
		if(messageHandler.hasMessages(MSG_CANCEL_RECORDING)) {
			messageHandler.removeMessages(MSG_CANCEL_RECORDING);
		}

		if(recognizer != null) {
			recognizer.stop();
		}
	}
	
	/**
	 * Same timeout removal as stopRecognizer, but the engine discards the talk instead of
	 * finishing it.
	 */
	private void cancelRecognizer() {
		if(messageHandler.hasMessages(MSG_CANCEL_RECORDING)) {
			messageHandler.removeMessages(MSG_CANCEL_RECORDING);
		}

		if(recognizer != null) {
			recognizer.cancel();
		}
	}
	
	//===========================================================================
	//	Result processing
	//==========================================================================
	
	private void onTalkResult() {
		// Picks the offline or online text according to useOfflineProtocol, once
		// hasRecognizerOutput is set. A marker such as "NO_RESULT" is sent as an empty result; for
		// example, offline mode with offlineText "NO_RESULT" calls onTalkResult("").
		LogUtil.d(TAG,"onTalkResult: offline:"+offlineText+"; online:"+onlineText
				+"; mRecognizerOutput:"+hasRecognizerOutput+"; mUseOfflineProtocal:"+useOfflineProtocol);
		
		String realString = "";
		if(hasRecognizerOutput) {
			if(useOfflineProtocol) {
				if(!TextUtils.isEmpty(offlineText)) {
					realString = offlineText;
				}
			}
			else {
				if(!TextUtils.isEmpty(onlineText)) {
					realString = onlineText;
				}
			}
		}
		
		// Nothing is delivered when no output exists yet or the chosen text is empty, so a second
		// translate callback can still deliver later.
		if(realString != null && !realString.equals("")) 
		{
			if(realString.equals("NO_RESULT") || realString.equals("UNRELIABLE_RESULT") || realString.equals("ERROR_RESULT")) 
			{
				realString = "";
			}
			onTalkResult(realString);
		}
	}
	
	/**
	 * Filters the result to CJK ideographs, ASCII letters, digits and dots, replaces one fixed
	 * word with another, forwards it to the server in the control role, stores it for scene
	 * handling and passes it to the listener.
	 */
	private void onTalkResult(String result) {
		String data = result.replaceAll("([^\u4e00-\u9fa5a-zA-Z0-9.])", "");
		if(data.equals("\u767b\u9646")) {
			data = "\u767b\u5f55";
		}
		LogUtil.d(TAG,"onTalkResult: result:"+data);
		
		UscLogPush.setLogServiceEvent(context, "LogPushRecognizeResult", "");
		
		if("VUI_TYPE_CONTROL".equals(VuiConfig.vuiType)) {
			sendControlMessage(controlClient, "PROTOCAL_TALK_RESULT", data);
		}
		
		lastTalkResult = data;
		if(talkListener != null) 
		{
			talkListener.onTalkResult(data);
		}
	}
	
	/**
	 * Delivers the first protocol of a talk: it cancels the engine, replaces markers and empty
	 * input with the default protocol, saves the history value for the next request, logs the
	 * response id, and lets the scene handler act before talkListener.
	 */
	private void onTalkProtocal(String protocol) {
		LogUtil.d(TAG,"onTalkProtocal:"+protocol);
		if(talkResultHandled) {
			return;
		}
		talkResultHandled = true;
		
		// Cancelling here stops further engine output for this talk; cancelRequested is not set,
		// so no cancel event reaches the listener.
		cancelRecognizer(); 
		
		if(protocol.equals("NO_RESULT") || protocol.equals("UNRELIABLE_RESULT") || protocol.equals("ERROR_RESULT"))
		{
			protocol = "";
		}
		
		if(protocol == null || protocol.equals("")) 
		{
			protocol = VuiConfig.defaultProtocol;
		}
		
		// history
		String head = "\"history\"";
		String middle = "\"";
		// The value is taken between the first two quotes after the key; for example
		// {"history":"music"} gives "music", while an empty value or a missing key gives
		// "UNKNOWN".
		int valueHeadIndex  = protocol.indexOf(head);
		if(valueHeadIndex >= 0) 
		{
			int valueStartIndex = protocol.indexOf(middle, valueHeadIndex + head.length());
			int valueTailIndex  = protocol.indexOf(middle, valueStartIndex + middle.length());
			if(valueTailIndex > valueStartIndex + middle.length()) 
			{
				semanticHistory = protocol.substring(valueStartIndex + middle.length(), valueTailIndex);
			}
			else 
			{
				semanticHistory = "UNKNOWN";
			}
		}
		else 
		{
			semanticHistory = "UNKNOWN";
		}
		
		// id
		String idString = "\"responseId\"";
		// The responseId is extracted the same way and logged, defaulting to "UNKNOWN".
		int idHeadIndex = protocol.indexOf(idString);
		String id = null;
		if(idHeadIndex >= 0) 
		{
			int idStartIndex = protocol.indexOf(middle, idHeadIndex + idString.length());
			int idTailIndex  = protocol.indexOf(middle, idStartIndex + middle.length());
			if(idTailIndex > idStartIndex + middle.length()) 
			{
				id = protocol.substring(idStartIndex + middle.length(), idTailIndex);
			}
			else 
			{
				id = "UNKNOWN";
			}
		}
		else 
		{
			id = "UNKNOWN";
		}
		
		UscLogPush.addSematicLog("semanticsId", id);

		boolean isProcessed = false;
		// With a scene active, the scene handler gets the protocol first; only unhandled protocols
		// go on.
		if(sceneActive && fullVoiceCenter != null)
		{
			isProcessed  = fullVoiceCenter.handleProtocol(protocol, lastTalkResult, sceneUseCommon);
		}
		if(!isProcessed) 
		{
			// In the control role with a client, the protocol is not passed to talkListener.
			if("VUI_TYPE_CONTROL".equals(VuiConfig.vuiType) && controlClient != null) 
			{
				
				
			}
			else if(talkListener != null) 
			{
				talkListener.onTalkProtocal(protocol);
			}
		}
	}
	
	/**
	 * Ends the talk with an error: it cancels the engine, reports "code;message" to the server in
	 * the control role, notifies the listener and stops the shared recorder.
	 */
	private void onTalkError(ErrorUtil error) {
		LogUtil.d(TAG,"onTalkError error:"+error);
		
		cancelRecognizer();
		
		if("VUI_TYPE_CONTROL".equals(VuiConfig.vuiType)) {
			String errorText = String.valueOf(error.code)+";"+error.message;
			sendControlMessage(controlClient, "PROTOCAL_TALK_ERRORUTIL", errorText);
		}
		
		if(talkListener != null) 
		{
			talkListener.onTalkError(error);
		}
		
		if(audioRecorder != null) 
		{
			audioRecorder.stop();
		}	
	}

	/**
	 * Recording-start events go to the server in the control role and to the listener in every
	 * role.
	 */
	private void onTalkRecordingStart() {
		LogUtil.d(TAG,"onTalkRecordingStart ");
		
		if("VUI_TYPE_CONTROL".equals(VuiConfig.vuiType)) {
			sendControlMessage(controlClient, "PROTOCAL_START_RECORDING");
		}
		
		if(talkListener != null) 
		{
			talkListener.onTalkRecordingStart();
		}
	}
	
	private void onTalkRecordingStop() {
		LogUtil.d(TAG,"onTalkRecordingStop ");
		
		if("VUI_TYPE_CONTROL".equals(VuiConfig.vuiType)) {
			sendControlMessage(controlClient, "PROTOCAL_STOP_RECORDING");
		}
		
		if(talkListener != null) 
		{
			talkListener.onTalkRecordingStop();
		}
	}	
	
	/**
	 * Volume is sent as decimal text to the server when acting as control client, and always to
	 * the listener.
	 */
	private void onTalkVolume(int volume) {
		if("VUI_TYPE_CONTROL".equals(VuiConfig.vuiType) && controlClient != null) {
			String volumeText = String.valueOf(volume);
			sendControlMessage(controlClient, "PROTOCAL_VOICE_VOLUME", volumeText);
		}
		
		if(talkListener != null) 
		{
			talkListener.onVolumeUpdate(volume);
		}
	}
	
	/**
	 * Notifies the peer and listener, then pushes the stored screen name and parameter to the
	 * engine, which therefore must exist, and marks the talk active for volume updates.
	 */
	private void onTalkStart() {
		
		LogUtil.d(TAG,"onTalkStart ");
		
		if("VUI_TYPE_CONTROL".equals(VuiConfig.vuiType) && controlClient != null) {
			sendControlMessage(controlClient, "PROTOCAL_START_TALK", null);
		}
		if(talkListener != null) {
			talkListener.onTalkStart();
		}
		LogUtil.d(TAG,"mScren:" +screenName + ":mScrenparam:" +screenParam);
		recognizer.setScreen(screenName);
		recognizer.setScreenParam(screenParam);
		
		talking = true;
	}
	
	/**
	 * Marks the talk inactive, so engine volume updates stop reaching the listener.
	 */
	private void onTalkStop() {
		if("VUI_TYPE_CONTROL".equals(VuiConfig.vuiType) && controlClient != null) {
			sendControlMessage(controlClient, "PROTOCAL_STOP_TALK", null);
		}
		if(talkListener != null) 
		{
			talkListener.onTalkStop();
		}
		talking = false;
	}
	
	/**
	 * Reached through the engine's onCancel after cancelTalk, or directly for a remote cancel.
	 */
	private void onTalkCancel() {
		if("VUI_TYPE_CONTROL".equals(VuiConfig.vuiType) && controlClient != null) {
			sendControlMessage(controlClient, "PROTOCAL_CANCEL_TALK", null);
		}
		if(talkListener != null) 
		{
			talkListener.onTalkCancel();
		}
	}
	
	// Decodes a string stored as an obfuscated int array.
	private static String decode(int[] part) {
		if(part == null) {
			return "";
		}
		char[] value = new char[part.length];
		for(int i = 0; i < part.length; i++) {
			// Each character is the bitwise complement of its element minus twice its index, and a
			// null array gives "".
			value[i] = (char)((~part[i])-i-i);
		}
		return new String(value);
	}
	
	/**
	 * Cleans recognized text: it cuts at the last two-character sequence backslash plus 'n' when
	 * that sequence is not at the start, removes tags like "<s>", and keeps only CJK ideographs,
	 * ASCII letters, digits and a few sentence marks. For example "hi<s> there!" becomes
	 * "hithere!".
	 */
	private static String filterText(String string) {
		if(string == null || string.equals("")) {
			return "";
		}
		// cut off everything after the last literal "\n"
		int index = string.lastIndexOf("\\n");
		if(index > 0) {
			string = string.substring(0, index);
		}
		// Tags are removed before the character filter, so their letters do not end up in the
		// text.
		string = string.replaceAll("<[a-zA-Z0-9_/]*>", "");
		string = string.trim();
		string = string.replaceAll("([^\u4e00-\u9fa5a-zA-Z0-9。？！?!])", "");
		string = string.trim();
		
		return string;
	}
	
	/**
	 * Wraps text in a local-domain protocol, in array form for protocol "1.0" and object form
	 * otherwise, with DataTool filling the {0} placeholders.
	 */
	private static String toLocalProtocol(String string) {
		String humanString = "";
		if("1.0".equals(VuiConfig.protocolVersion)) 
		{
			humanString = "[{\"domain\":\"DOMAIN_LOCAL\",\"freetext\":\"{0}\",\"message\":\"{0}\"}]";
		}
		else 
		{
			humanString = "{\"service\":\"DOMAIN_LOCAL\",\"freetext\":\"{0}\",\"message\":\"{0}\"}";
		}
		return DataTool.formatString(humanString, string);
	}
	
	//===========================================================================
	// Request
	//===========================================================================
	
	private void startFakeSession() {
		// Starts a fresh request thread built from the same decoded configuration values as the
		// recognizer and from the current history, and cancels any previous one first.
		if(sessionTask != null) 
		{
			sessionTask.cancel();
		}
		
		sessionTask  = new OnlinePvrThread(
				"Session", decode(VuiConfig.sessionAppData), decode(VuiConfig.authData), decode(VuiConfig.serviceData), 
				PrivatePreference.IMEI, PrivatePreference.VERSION, semanticHistory, "", ""
				);
		sessionTask.setListener(sessionListener);
		sessionTask.start();
	}
	
	//===========================================================================
	// Multi-device
	//===========================================================================
	
	private String getTalkType() {
		return talkType;
	}
	
	/**
	 * Admits the caller when the address is null or empty, when no talker is registered (the
	 * caller then becomes the talker), or when the address is the talker. For example, after A
	 * claims the talk, B gets false until the set is cleared.
	 */
	private boolean isCanTalk(String address) {
		LogUtil.d(TAG, "onTalkClient size = " + talkingClients.size());
		boolean isContain = true;
		if(address != null && address.length() > 0) 
		{
			if(talkingClients.size() == 0) 
			{
				LogUtil.d(TAG, "isCanTalk is in");
				talkingClients.add(address);
				isContain = true;
			}
			else 
			{
				isContain = talkingClients.contains(address);
			}
		}
		
		return isContain;
	}
	
	//============================================================================
	// Transfer Data Opreator
	//===========================================================================
	
	private String parseDataFromServerSocket(RcConnection socket , String data) {
		String protocal = "";
		DeviceInfo deviceInfo = new DeviceInfo();
		if (socket != null) 
		{
			HashMap deviceMap = socket.getDeviceInfo();
			String uuid = "";
			if (deviceMap != null && deviceMap.get("UUID") != null) 
			{
				uuid = (String)deviceMap.get("UUID");
			}
			String name = "";
			if (deviceMap != null && deviceMap.get("NAME") != null) 
			{
				name = (String)deviceMap.get("NAME");
			}
			deviceInfo.setUUID(uuid);
			// The client's host address is its identity for the single-talker check.
			deviceInfo.setHost(socket.getSocket().getInetAddress().getHostAddress());
			deviceInfo.setFriendlyName(name);
			protocal = socket.getSocket().getInetAddress().getHostAddress();
		}
		
		String message = "";
		// The latest sender becomes the target of sendCustomDataToControl.
		currentClientSocket = socket;
		OldData dataTools = new OldData();
		dataTools.readString(data);
		
		String text = null;
		String oldVersionProtocal = dataTools.getmProtocal();
		String temptext = null;
		
		TransferData transferData = new TransferData();
		transferData.readString(data);

		text = transferData.getData();
		temptext =transferData.getType();
		
		if(text != null) 
		{
			LogUtil.d(TAG, "praseDataFromServerSocket data " + text +"type :"+temptext);
			try {
				// The payload is Base64; if decoding fails the text becomes null, and branches
				// that need text fall back to "" or 0.
				byte data2[]    = Base64Coder.decode(text, 0);
				text                 = new String(data2, "utf8");
				LogUtil.d(TAG, " praseDataFromServerSocket dncoder data " + text );
			}
			catch (Exception e) {
				text = null;
				e.printStackTrace();
			}
		}
		
		LogUtil.w(TAG, "praseDataFromServerSocket protocal " +oldVersionProtocal+"  length  : "+ oldVersionProtocal.length());
		
		if(!TextUtils.isEmpty(oldVersionProtocal)) 
		{
		    // Non-digits are stripped before parsing, so "P07" becomes 7 and selects
		    // PROTOCAL_START_MACHINE; unparseable input gives -1 and keeps the TransferData type.
		    oldVersionProtocal = oldVersionProtocal.replaceAll("\\D", "").trim();
		    int oldVersionProtocalValue = -1;
		    try 
		    {
		        oldVersionProtocalValue =Integer.parseInt(oldVersionProtocal);
		    } 
		    catch (Exception e) 
		    {
		    }
		    
		    switch (oldVersionProtocalValue) 
		    {
			    // Legacy code 0 carries a result: the "message" value is extracted from the JSON
			    // payload as the recognized text.
			    case 0:
			        String headString    = "\"message\"";
		            String middleString  = "\"";
		            int valueHeadIndex   = text.indexOf(headString);
		            
		            if (valueHeadIndex >= 0) 
		            {
		                int valueStartIndex = text.indexOf(middleString, valueHeadIndex + headString.length());
		                int valueTailIndex  = text.indexOf(middleString, valueStartIndex + middleString.length());
		                if (valueTailIndex > valueStartIndex + middleString.length()) {
		                    message = text.substring(valueStartIndex + middleString.length(), valueTailIndex);
		                }
		            }
		            text     = message;
			        temptext = "PROTOCAL_TALK_RESULT";
		            break;
	            case 1:
	                temptext = "PROTOCAL_TALK_ERROR";
	                break;
	            case 2:
	                temptext = "PROTOCAL_START_RECORDING";
	                break;
	            case 3:
	                temptext = "PROTOCAL_START_TALK_OLD_VERSION";
	                break;
	            case 4:
	                temptext = "PROTOCAL_STOP_TALK";
	                break;
	            case 5:
	                temptext = "PROTOCAL_CANCEL_TALK";
	                break;
	            case 6:
	                temptext = "PROTOCAL_TALK_VAD_STOP";
	                break;
	            case 7:
	                temptext = "PROTOCAL_START_MACHINE";
	                break;
	            case 8:
	                temptext = "PROTOCAL_STOP_MACHINE";
	                break;
	            case 9:
	                temptext = "PROTOCAL_BACK_ACTION";
	                break;
	            case 10:
	                temptext = "PROTOCAL_LETF_ACTION";
	                break;
	            case 11:
	                temptext = "PROTOCAL_RIGHT_ACTION";
	                break;
	            case 12:
	                temptext = "PROTOCAL_UP_ACTION";
	                break;
	            case 13:
	                temptext = "PROTOCAL_DOWN_ACTION";
	                break;
	            case 14:
	                temptext = "PROTOCAL_CENTER_ACTION";
	                break;
	            case 15:
	                temptext = "PROTOCAL_VOICE_VOLUME";
	                break;
	            case 16:
	                temptext = "PROTOCAL_RECOGNIZE_TYPE";
	                break;
		    }
			
		}
		
		// The type test comes first, so isCanTalk, which can claim the talk for this sender, runs
		// only for the branch whose type matches.
		if (temptext.equals("PROTOCAL_TALK_RESULT") && isCanTalk(protocal)) {
		    LogUtil.d(TAG, "PROTOCAL_TALK_RESULT");
		    if (text == null) {
		        text = "";
	        }
		    
		    // Text with no local grammar match is sent online as custom text; a match is delivered
		    // as result and protocol at once.
		    String grammarProtocal = grammarModel.toProtocol(text);
		    
		    LogUtil.d(TAG, "grammarProtocal : "+grammarProtocal +";dataFromBase64 : "+text );
		    
		    if (grammarProtocal == null || grammarProtocal.equals("")) 
	        {
	            putCustomText(text);
	        }
		    else
		    { 
		    	onTalkResult(text);
		    	onTalkProtocal(grammarProtocal);
		    }
		    // Clearing the talkers ends the exchange, letting any client claim the next talk.
		    talkingClients.clear();
		}
		else if (temptext.equals("PROTOCAL_TALK_PROTOCAL") && isCanTalk(protocal)) {
		    LogUtil.d(TAG, "PROTOCAL_TALK_PROTOCAL");
		    if (text == null) {
		        text = "";
		    }
		    // The message extracted from a legacy result is delivered as the result text, and the
		    // payload itself as the protocol.
		    onTalkResult(message);
		    onTalkProtocal(text);
		    talkingClients.clear();          
		} 
		else if (temptext.equals("PROTOCAL_TALK_ERROR") && isCanTalk(protocal)) {
		    LogUtil.d(TAG, "PROTOCAL_TALK_ERROR");
		    // A non-numeric error payload is reported as code 0.
		    int error = 0;
		    try {
		        error = Integer.parseInt(text);
	        } catch (Exception e) {
	        }
		    onTalkError(new ErrorUtil(error, "遥控器未知错误"));
		    talkingClients.clear();
		}      
		else if (temptext.equals("PROTOCAL_TALK_ERRORUTIL") && isCanTalk(protocal)) {
		    LogUtil.d(TAG, "PROTOCAL_TALK_ERRORUTIL");
		    String errorText = text;
		    // The payload "code;message" overrides the base error; for example "-3;busy" gives
		    // code -3 and message "busy". A non-numeric code turns the error into null.
		    ErrorUtil errorUtil = getError(0);
		    if (errorText != null) {
		        String[] texts = errorText.split(";");
		        if (texts.length > 1) {
		            errorUtil.message = texts[1].trim();
		        }
		        
		        if (texts.length > 0) {
		            try {
		                errorUtil.code = Integer.parseInt(texts[0].trim());
	                } catch (Exception e) {
	                	errorUtil = null;
	                }
		        }
		    }
		    onTalkError(errorUtil);
		    talkingClients.clear();
		}      
		else if (temptext.equals("PROTOCAL_START_TALK_OLD_VERSION")) {
		    LogUtil.d(TAG, "PROTOCAL_START_TALK_OLD_VERSION");
		    
		    UscLogPush.setLogServiceEvent(context, "LogPushMobileControl","");
		    
		    // A sender that holds the talk, or can claim it, starts the talk and recording; any
		    // other sender is reported to the "3" server listener as a blocked talk.
		    if (isCanTalk(protocal)) 
		    {
		        LogUtil.d(TAG, "PROTOCAL_START_TALK_OLD_VERSION");
		        onTalkStart();
		        onTalkRecordingStart();
		    } 
		    else 
		    {
		        LogUtil.d(TAG, "阻止另外一个说话");
		        if (server3Listener != null) 
		        {
		            server3Listener.onSingleTalk(deviceInfo, "PROTOCAL_START_TALK_OLD_VERSION");
		        }
		    }
		}              
		else if (temptext.equals("PROTOCAL_START_TALK")) {
		    
		    UscLogPush.setLogServiceEvent(context, "LogPushMobileControl","");
		    
		    if (isCanTalk(protocal)) 
		    {
		        LogUtil.d(TAG, "PROTOCAL_START_TALK");           
		        onTalkStart();
		        onTalkRecordingStart();
		    } 
		    else 
		    {
		        LogUtil.d(TAG, "阻止另外一个说话");  
		        if (server3Listener != null) 
		        {
		            server3Listener.onSingleTalk(deviceInfo, "PROTOCAL_START_TALK");
		        }
		    }
        }
		else if (temptext.equals("PROTOCAL_START_RECORDING") && isCanTalk(protocal)) 
		{
		}
		else if (temptext.equals("PROTOCAL_STOP_RECORDING")) {

		    LogUtil.d(TAG, "PROTOCAL_STOP_RECORDING");
		    // The talk holder ends recording and releases the talk; other senders are reported as
		    // blocked.
		    if (isCanTalk(protocal)) {
		        
		        onTalkRecordingStop();
		        talkingClients.clear();
		    } 
		    else if (server3Listener != null) 
		    {
		        server3Listener.onSingleTalk(deviceInfo, "PROTOCAL_STOP_RECORDING");
		    }
		}     
		else if (temptext.equals("PROTOCAL_STOP_TALK") && isCanTalk(protocal)) {
		    LogUtil.d(TAG, "PROTOCAL_STOP_TALK");
	        onTalkStop();        
		}      
		else if (temptext.equals("PROTOCAL_TALK_VAD_STOP") && isCanTalk(protocal)) {
		}      
		else if (temptext.equals("PROTOCAL_CANCEL_TALK")) {
		    LogUtil.d(TAG, "PROTOCAL_CANCEL_TALK");
		    // Cancel follows the same pattern: the holder cancels and releases, others are
		    // reported.
		    if (isCanTalk(protocal)) {
	            onTalkCancel();   
	            talkingClients.clear();
	        } else if (server3Listener != null) {
	        	server3Listener.onSingleTalk(deviceInfo, "PROTOCAL_CANCEL_TALK");
	        }
		}       
		else if (temptext.equals("PROTOCAL_START_MACHINE") && isCanTalk(protocal)) {
		    LogUtil.d(TAG, "PROTOCAL_START_MACHINE");
		    // Machine start and stop, like the key actions below, go to the plain server listener,
		    // or to the "3" listener when the plain one is absent.
		    if (serverListener != null) {
	            serverListener.onStartMachine();
	        } else if (server3Listener != null) {
	        	server3Listener.onStartMachine();
	        }
		}      
		else if (temptext.equals("PROTOCAL_STOP_MACHINE") && isCanTalk(protocal)) {
		    LogUtil.d(TAG, "PROTOCAL_STOP_MACHINE");
		    if (serverListener != null) {
	            serverListener.onStopMachine();
	        } else if (server3Listener != null) {
	        	server3Listener.onStopMachine();
	        }
		}       
		else if (temptext.equals("PROTOCAL_BACK_ACTION")) {
		    if (serverListener != null) {
	            serverListener.onControlDone(ControlKey.Back);
	        } else if (server3Listener != null) {
	        	server3Listener.onControlDone(ControlKey.Back);
	        }
		}      
		else if (temptext.equals("PROTOCAL_LETF_ACTION")) {
		    if (serverListener != null) {
	            serverListener.onControlDone(ControlKey.Left);
	        } else if (server3Listener != null) {
	        	server3Listener.onControlDone(ControlKey.Left);
	        }
		}      
		else if (temptext.equals("PROTOCAL_RIGHT_ACTION")) {
		    if (serverListener != null) {
	            serverListener.onControlDone(ControlKey.Right);
	        } else if (server3Listener != null) {
	        	server3Listener.onControlDone(ControlKey.Right);
	        }
		}       
		else if (temptext.equals("PROTOCAL_UP_ACTION")) {
		    if (serverListener != null) {
	            serverListener.onControlDone(ControlKey.Up);
	        } else if (server3Listener != null) {
	        	server3Listener.onControlDone(ControlKey.Up);
	        }
		}       
		else if (temptext.equals("PROTOCAL_DOWN_ACTION")) {
		    if (serverListener != null) {
	            serverListener.onControlDone(ControlKey.Down);
	        } else if (server3Listener != null) {
	        	server3Listener.onControlDone(ControlKey.Down);
	        }
		}       
		else if (temptext.equals("PROTOCAL_CENTER_ACTION")) {
		    if (serverListener != null) {
	            serverListener.onControlDone(ControlKey.Center);
	        } else if (server3Listener != null) {
	        	server3Listener.onControlDone(ControlKey.Center);
	        }
		}       
		else if (temptext.equals("PROTOCAL_HOME_ACTION")) {
		    if (serverListener != null) {
	            serverListener.onControlDone(ControlKey.Home);
	        } else if (server3Listener != null) {
	        	server3Listener.onControlDone(ControlKey.Home);
	        }
		}       
		else if (temptext.equals("PROTOCAL_MENU_ACTION")) {
		    if (serverListener != null) {
	            serverListener.onControlDone(ControlKey.Menu);
	        } else if (server3Listener != null) {
	        	server3Listener.onControlDone(ControlKey.Menu);
	        }
		}       
		else if (temptext.equals("PROTOCAL_VOICE_VOLUME") && isCanTalk(protocal)) {
		    LogUtil.d(TAG, "PROTOCAL_VOICE_VOLUME");
		    int volume = 0;
            try {
                volume = Integer.parseInt(text);
            } catch (Exception e) {
            }
		    onTalkVolume(volume);
		}
		else if(temptext.equals("PROTOCAL_RECOGNIZE_TYPE")) {
			// Replies with the current talk type so the client can show or use it.
			sendServerSocketMessage(socket, "PROTOCAL_RECOGNIZE_TYPE", getTalkType());
		}
		else if (temptext.equals("PROTOCAL_GRAMMAR_MG") || temptext.equals("PROTOCAL_GRAMMAR_MG_ZIP")) 
		{
		    if (context != null) {
				try 
				{
					// Sends the bundled grammar asset, compressed with ZipTool when the request
					// asked for the compressed form.
					InputStream is = context.getAssets().open("grammar.mg");
					if(is.available() > 0)
					{
					    byte buffer[] = new byte[is.available()];
					    is.read(buffer);
					    is.close();
					    String result = new String(buffer, "utf-8");
					    if (temptext.equals("PROTOCAL_GRAMMAR_MG_ZIP")) 
					    {
						    sendServerSocketMessage(socket, "PROTOCAL_GRAMMAR_MG", compress(result));
					    }
					    else 
					    {
						    sendServerSocketMessage(socket, "PROTOCAL_GRAMMAR_MG", result);
					    }
				    }
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
		    }
		}
		else if (temptext.equals("PROTOCAL_GRAMMAR_DATA")) 
		{
			if(grammarModel != null)
			{
				// The main grammar is rendered as JSGF text from the model and sent to the
				// requesting client.
				grammarMainData = grammarModel.toJsgfString("GRAMMAR_MAIN");
			}
		    if (temptext.equals("PROTOCAL_GRAMMAR_DATA_ZIP")) 
		    {
				sendServerSocketMessage(socket, "PROTOCAL_GRAMMAR_DATA", compress(grammarMainData));
		    }
		    else 
		    {
				sendServerSocketMessage(socket, "PROTOCAL_GRAMMAR_DATA", grammarMainData);
		    }
		}
		else if (temptext.equals("PROTOCAL_CUSTOMER_DATA")) 
		{
			if (serverListener != null) 
			{
				serverListener.onReceivedCustomDataFromControl(text);
			} 
			else if (server3Listener != null) 
			{
				// When the message came through the new channel the socket is null, so sender info
				// falls back to an empty host.
				HashMap deviceMap = socket == null ? null : socket.getDeviceInfo();
				String uuid = "";
				if (deviceMap != null && deviceMap.get("UUID") != null) 
				{
					uuid = (String)deviceMap.get("UUID");
				}
				String name = "";
				if (deviceMap != null && deviceMap.get("NAME") != null) 
				{
					name = (String)deviceMap.get("NAME");
				}
				DeviceInfo senderInfo = new DeviceInfo();
				senderInfo.setUUID(uuid);
				senderInfo.setHost(socket == null ? "" : socket.getSocket().getInetAddress().getHostAddress());
				senderInfo.setFriendlyName(name);
				
				server3Listener.onReceivedCustomDataFromControl(
						senderInfo, text
				);
			}
		}
		else if(temptext.equals("PROTOCAL_VOLUME_OP")) {
			String str = text == null ? "" :text;
			// The payload has the form "value###op"; for example "5###up" gives value "5" and op
			// "up", and missing parts stay "".
			String []op_y = str.split("###");
			String y = "";
			String op = "";
			if(op_y!=null) {
				if(op_y.length > 0) {
					y = op_y[0];
				}
				if(op_y.length > 1) {
					op = op_y[1];
				}
				if (serverListener != null) {
    	            serverListener.onVolumeDone(y ,op);
    	        } else if (server3Listener != null) {
    	        	server3Listener.onVolumeDone(y ,op);
    	        }
			}	
		} 
		else if(temptext.equals("PROTOCAL_CHANNEL_OP")) {
			String str = text == null ? "" :text;
			// The payload has the form "op###content", split the same way as volume operations.
			String []op_c = str.split("###");
			String op = "";
			String content = "";
			if(op_c!=null) {
				if(op_c.length > 0) {
					op = op_c[0];
				}
				if(op_c.length > 1) {
					content = op_c[1];
				}
				if (serverListener != null) {
    	            serverListener.onChannelDone(op ,content);
    	        } else if (server3Listener != null) {
    	        	server3Listener.onChannelDone(op ,content);
    	        }
			}	
		}
		return temptext;
	}
	
	/**
	 * Control role: it decodes TransferData from the server and stores the talk type, saves mg
	 * grammar, loads grammar data (compressed forms are expanded first) or forwards custom data to
	 * the control listener. It returns the message type.
	 */
	private String parseDataFromClientSocket(String data) 
	{
		String protocal = "";
		String text     = null;
		TransferData transferData = new TransferData();
		transferData.readString(data);
		protocal = transferData.getType();
		text = transferData.getData();
		if(text != null) 
		{
			LogUtil.d(TAG, "praseDataFromClientSocket data " + text);
			try {
				byte data2[]    = Base64Coder.decode(text, 0);
				text                 = new String(data2, "utf8");
				LogUtil.d(TAG, " praseDataFromClientSocket dncoder data " + text );
			}
			catch (Exception e) {
				text = null;
				e.printStackTrace();
			}
		}
		// The talk type from the server replaces the local default, which may set it to null when
		// decoding failed.
		if(protocal.equals("PROTOCAL_RECOGNIZE_TYPE")) {
			talkType = text;
		}
		else if(protocal.equals("PROTOCAL_GRAMMAR_MG")) {
			saveGrammarMg(text);
		} else if(protocal.equals("PROTOCAL_GRAMMAR_MG_ZIP")) {
			saveGrammarMg(uncompress(text));
		} else if(protocal.equals("PROTOCAL_GRAMMAR_DATA")) {
			setGrammarMyselfData(text);
		} else if(protocal.equals("PROTOCAL_GRAMMAR_DATA_ZIP")) {
			setGrammarMyselfData(uncompress(text));
		} 
		else if (protocal.equals("PROTOCAL_CUSTOMER_DATA")) 
		{
			if (controlListener != null) 
			{
				controlListener.onReceivedCustomDataFromServer(text);
			} 
			else if (control3Listener != null) 
			{
				control3Listener.onReceivedCustomDataFromServer(text);
			}
		}
		return protocal;
	}
	
	/**
	 * Server role only: it Base64-encodes the text into TransferData and sends it over the new
	 * channel when that is "ON", or over the given socket otherwise. Null text sends a type-only
	 * message instead.
	 */
	private void sendServerSocketMessage(RcConnection socket ,String type, String text) {
		LogUtil.i(TAG, "sendServerSocketMessage: type = "+type+";message = "+text);
		
		if(text != null) {
			
			if("VUI_TYPE_SERVER".equals(VuiConfig.vuiType)) {
				String data = "";
					try {
						data = Base64Coder.encodeToString(text.getBytes("utf8"), 0);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				
				TransferData transferData = new TransferData();
				transferData.setData(data);
				transferData.setType(type);
				// With the new channel on, newChannelListener must already be set through
				// newChannelOperator.setListener.
				if(VuiConfig.newChannelState.equals("ON")) 
				{
					LogUtil.i(TAG, "sendServerSocketMessag------------------type: "+type + " message:"+ text);
					
					newChannelListener.onSetChannelData(transferData.toString());
				} else {
					
					if(socket != null) 
					{
						LogUtil.i(TAG, "sendMsg: host = "+socket.getSocket().getInetAddress().getHostAddress() +";type = "+type+";message = "+text);
						socket.send(transferData.toString());
					}
				}
			}
		}
		else {
			sendServerSocketMessage(socket,type);
		}
	}
	
	/**
	 * Type-only variant for messages with no payload.
	 */
	private void sendServerSocketMessage(RcConnection socket, String type) {
		if("VUI_TYPE_SERVER".equals(VuiConfig.vuiType)) {
			TransferData transferData = new TransferData();
			transferData.setType(type);
			if(VuiConfig.newChannelState.equals("ON")) 
			{
				LogUtil.i(TAG, "sendServerSocketMessag------------------type: "+type);
				
				newChannelListener.onSetChannelData(transferData.toString());
			} else {
				if(socket != null) 
				{
					socket.send(transferData.toString());
				}
			}
		}
	}
	
	/**
	 * Control-role counterpart of sendServerSocketMessage, sending through the RcClient or the new
	 * channel.
	 */
	private void sendControlMessage(RcClient socket, String type, String text) {
		if(text != null) {
			if("VUI_TYPE_CONTROL".equals(VuiConfig.vuiType)) {
				String data = "";
					try {
						data = Base64Coder.encodeToString(text.getBytes("utf8"), 0);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				TransferData transferData = new TransferData();
				transferData.setData(data);
				transferData.setType(type);
				
				if(VuiConfig.newChannelState.equals("ON")) 
				{
					LogUtil.i(TAG, "sendServerSocketMessag------------------type: "+type + " message:"+ text);
					
					newChannelListener.onSetChannelData(transferData.toString());
				} else {
					if(socket != null) {
						socket.send(transferData.toString());
					}
				}
			}
		}
		else {
			sendControlMessage(socket, type);
		}
	}
	
	/**
	 * Type-only control message, used for grammar requests and talk state events.
	 */
	private void sendControlMessage(RcClient socket, String type) {
		if("VUI_TYPE_CONTROL".equals(VuiConfig.vuiType)) {
			TransferData transferData = new TransferData();
			transferData.setType(type);		
			
			if(VuiConfig.newChannelState.equals("ON")) {
				LogUtil.i(TAG, "sendServerSocketMessag------------------type: "+type);
				
				newChannelListener.onSetChannelData(transferData.toString());
			} else {
				if(socket != null) {
					socket.send(transferData.toString());
				}
			}
		}
	}
	
	/**
	 * Delay in milliseconds applied from the next talk start; zero or less disables the timeout.
	 */
	public void setRecordingTimeout(int time) 
	{
		recordingTimeout = time;
	}
	
	/**
	 * Forwards straight to the engine, which must already exist.
	 */
	public void setCurrentScreen(String scren) {
		recognizer.setCurrentScreen(scren);
	}
	
	public void setScreenInfo(String name, String param) {
		recognizer.setScreenInfo(name, param);
	}
	
	//===========================================================================
	//   Utility
	//===========================================================================
	
	private String formatProtocol(String hybdata, String data) {
		String humanString = "";
		humanString = DataTool.formatString(hybdata, data);
		return humanString;
	}
	
	private String compress(String data) 
	{
		return ZipTool.compress(data);
	}
	
	private String uncompress(String data) 
	{
		return ZipTool.uncompress(data);
	}
	
	/**
	 * Maps internal error codes to ErrorUtil objects with fixed messages. Unknown codes get a
	 * generic message, and code 0 carries a success message that the remote error parser uses as a
	 * base object.
	 */
	private ErrorUtil getError(int type) {
		ErrorUtil status = null;
		switch(type) {
		case -130007:
			status = new ErrorUtil(type, "客户端已断开连接");
			break;
		case -130006:
			status = new ErrorUtil(type, "扫描失败");
			break;
		case -130005:
			status = new ErrorUtil(type, "客户端和服务端Vendor不一致");
			break;
		case -130004:
			status = new ErrorUtil(type, "服务端已断开连接");
			break;
		case -130003:
			status = new ErrorUtil(type, "连接超时");
			break;
		case -130002:
			status = new ErrorUtil(type, "未知的主机连接");
			break;
		case -130001:
			status = new ErrorUtil(type, "连接失败");
			break;
		case -101011:
			status = new ErrorUtil(type, "激活服务反馈异常");
			break;
		case -101010:
			status = new ErrorUtil(type, "客户端异常断开了");
			break;
		case -101009:
			status = new ErrorUtil(type, "只能允许一个客户端使用语音");
			break;
		case -101008:
			status = new ErrorUtil(type, "没有指定更新文件，请先检测更新");
			break;
		case -101007:
			status = new ErrorUtil(type, "自动更新服务反馈异常");
			break;
		case -101006:
			status = new ErrorUtil(type, "语音助手启动失败：连接异常");
			break;
		case -101005:
			status = new ErrorUtil(type, "语音助手启动失败：服务异常");
			break;
		case -101004:
			status = new ErrorUtil(type, "语音助手启动失败：端口占用");
			break;
		case -101003:
			status = new ErrorUtil(type, "离线语音识别不能正常工作，该设备CPU缺少指令集");
			break;
		case -101002:
			status = new ErrorUtil(type, "当前语音识别需要网络支持，请检查网络");
			break;
		case -101001:
			status = new ErrorUtil(type, "识别引擎初始化失败");
			break;
		case 0 : 
			status = new ErrorUtil(type, "连接成功");
			break;
		default:
			status = new ErrorUtil(type, "未知错误");
			break;
		}
		return status;
	}
	
	/**
	 * Audio pass-through to the engine; each call does nothing before init or after release.
	 */
	public void setExternalAudio(boolean enable) {
	    if (recognizer != null) {
	        recognizer.setExternalAudio(enable);
	    }
	}
	
	public void setRecordingStopped(boolean enable) {
	    if (recognizer != null) {
	        recognizer.setRecordingStopped(enable);
	    }
	}
	
	public void writeAudio(byte[] data) {
	    if (recognizer != null) {
	        recognizer.writeAudio(data);
	    }
	}
	
	public void setScreenName(String scrren) {
		this.screenName = scrren;
	}
	
	public void setScreenParam(String param) {
		this.screenParam = param;
	}
	
	//===========================================================================
	//   Base Recorder Manager All Listener
	//===========================================================================
	
	private WakeUpListener wakeupListenerImpl = new WakeUpListener() 
	{

		// Fired once the background init finishes; the flag lets late listeners receive onInitDone
		// too.
		@Override
		public void onInitDone() 
		{
			LogUtil.d(TAG, "wakeupListenerImpl onInitDone");
			initialized = true;
			if (wakeupListener != null) 
			{
				wakeupListener.onInitDone();
			}
		}

		@Override
		public void onResult(int nDetectedWord, int score,  int result) 
		{
			LogUtil.d(TAG, "wakeupListenerImpl onResult wakeupStopRequested = "+ wakeupStopRequested );
			
			// Word 100 means wakeup has stopped. When a talk is waiting, the flags are cleared,
			// the recorder stopped and the talk restarted, and the listener does not get onStop.
			if (nDetectedWord == 100) 
			{
				wakeupStopAcked = true;
				LogUtil.d(TAG, "pendingTalkRestart = "+pendingTalkRestart);
				if(pendingTalkRestart) 
				{
					LogUtil.d(TAG, "Wakeup Stoped, Auto Start Talk");
					
					wakeupStopRequested = false;
					wakeupStarted = false;
					audioRecorder.stop();
					startTalk(pendingTalkType, pendingLat, pendingLng, pendingCity);
					pendingTalkType = pendingLat = pendingLng = pendingCity = "";
					
					return;
				}
				else 
				{
					// A stop with no waiting talk clears the handshake flags, notifies the
					// listener and releases the engine's recording-stopped state.
					wakeupStopAcked = false;
					wakeupStopRequested = false;
				}
				
				if (wakeupListener != null) 
				{
					wakeupListener.onStop();
				} 
				
				if(recognizer != null) {
				    recognizer.setRecordingStopped(false);
				}
				wakeupStarted 		= false;
				wakeupStopRequested = false;
				audioRecorder.stop();
			}
			else 
			{
				// Any other value is a detected word. In normal mode the listener is told and
				// wakeup ends; in command mode wakeup keeps listening and the queued audio is
				// dropped.
				if(!wakeupByCommand) 
				{
					if (wakeupListener != null) 
					{
						wakeupListener.onResult(nDetectedWord);
					}
					
					wakeupStarted = false;
					audioRecorder.stop();
				}
				else 
				{
					if(audioQueue != null) 
					{
						audioQueue.clear();
					}
				}
			}
		}

		@Override
		public void onError(int recognizerType, ErrorUtil error) {
			LogUtil.d(TAG, "wakeupListenerImpl onError = " + error.message
					+ "; mRecordThreadIsStart =" + wakeupStarted);

			if(wakeupListener != null) 
			{
				wakeupListener.onError(error);
			}
			
			// An error counts as a stop acknowledgement, so a waiting talk still starts.
			wakeupStopAcked = true;
			if (pendingTalkRestart) 
			{
				LogUtil.d(TAG, "Wakeup Stoped, Auto Start Talk ,error:" + error.message);
				
				wakeupStopRequested = false;
				wakeupStarted = false;
				audioRecorder.stop();
				startTalk(pendingTalkType, pendingLat, pendingLng, pendingCity);
				pendingTalkType = pendingLat = pendingLng = pendingCity = "";

				return;
			}
			else 
			{
				wakeupStopAcked = false;
				wakeupStopRequested = false;
			}
		}
		
		@Override
		public void buffer(byte[] buffer, int size) 
		{
			// Wake audio is fed to the recognizer as it arrives.
			if(recognizer != null) 
			{
				recognizer.writeAudio(buffer);
			}
		}
	};
	
	
	/**
	 * Handles the shared recorder's lifecycle while command-mode wakeup uses its queue.
	 */
	private RecordingListener recordingCallback = new RecordingListener()
	{
		@Override
		public void onRecordingError() {
			LogUtil.d(TAG, "onBaseRecordingError" );
			wakeupStarted 	= false;
		}

		@Override
		public void onRecordingStart() {
			// Base Recording Audio Start
			LogUtil.d(TAG, "onBaseRecordingStart " );
			
			if (wakeupListener != null) {
			    wakeupListener.onStart();
			}
			
			recordingStarted = true;
		}
		
		@Override
		public void onRecordingStop() 
		{
			LogUtil.d(TAG, "onBaseRecordingStop  need start wakeup  "+ wakeupRestartPending);
			
			wakeupStopRequested = false;
			recordingStarted = false;
			if(wakeupListener != null) {
			    wakeupListener.onStop();
			} 
			wakeupStarted = false;
			
			// A talk waiting for wakeup to stop is also started from here when the recorder stops.
			if(pendingTalkRestart) 
			{
				LogUtil.d(TAG, "Wakeup Stoped, Auto Start Talk");
					
				startTalk(pendingTalkType, pendingLat, pendingLng, pendingCity);
				pendingTalkType 	= pendingLat = pendingLng = pendingCity = "";
				
			}

			// A command-mode wakeup deferred during recording starts now, on a fresh queue from
			// the shared recorder.
			if(wakeupRestartPending)
			{
				wakeupRestartPending = false;
				
				wakeupStarted 		= true;
				wakeup.setUseOwnRecorder(false);
				audioQueue = audioRecorder.getQueue();
				wakeup.setAudioQueue(audioQueue);
				
				audioRecorder.setListener(recordingCallback);
				audioRecorder.start();
				wakeup.start();
			}
		}
	};
	
	
	//===========================================================================
	//	Update
	//===========================================================================
	
	private IUpdateOperate updateOperator = new IUpdateOperate() {
		
		// Runs an update check; the result arrives through updateCenterListener, which stores the
		// download address.
		@Override
		public void update() {
			if(updateCenter != null) 
			{
				LogUtil.d(TAG, "Operate Start...");
				updateCenter.update();
			}
		}
		
		@Override
		public void setUpdateListener(Object listener) {
			updateListener  = (IUpdateListener)listener;
		}
		
		@Override
		public void install() {
			installUpdate();
		}
		
		@Override
		public void download() {
			// Download needs the address from a successful check and reports -101008 otherwise.
			if(updateUrl == null || updateUrl.equals("")) {
				if(updateListener != null) {
					updateListener.onError( getError(-101008));
				}
				return;
			}
			LogUtil.d(TAG, "download:"+updateUrl);
			if(downloadCenter != null) {
				downloadCenter.setUrl(updateUrl);
				downloadCenter.download();
			}			
		}
		
		@Override
		public void cancel() {	
			// Cancelling clears the address, so a new check is needed before downloading again.
			updateUrl = "";
			if(updateCenter != null) {
				updateCenter.cancel();
			}
			if(downloadCenter != null) {
				downloadCenter.cancel();
			}
			if(updateListener != null) {
				updateListener.onCancel();
			}
		}

		@Override
		public String getUpdateUrl() {
			return updateUrl;
		}
	};
	
	
	//===========================================================================
	//	RemoteControl Operate
	//===========================================================================
	
	private IControlOperate controlOperator = new IControlOperate() {

		@Override
		public void setControlListener(Object listener) 
		{
			LogUtil.d(TAG, "setControlListener");
			
			// Only one listener field is set per call, chosen by interface; other objects are
			// ignored.
			if(listener != null && listener instanceof IControlListener) 
			{
				controlListener = (IControlListener)listener;
			}
			else if (listener != null && listener instanceof IControl3Listener) 
			{
				control3Listener = (IControl3Listener)listener;
			}
		}
		
		@Override
		public void releaseControlListener() {
			LogUtil.d(TAG, "releaseControlListener");
			controlListener = null;
			control3Listener = null;
		}

		@Override
		public void startTalk(boolean enable) 
		{
			LogUtil.d(TAG, "startTalk locationReq = "+enable);
			
			// Sends "talkType###mode" to the server, for example "TYPE_COMMAND###MODE_ONLINE"; the
			// engine's own mode is used only when no mode was recorded and enable is true.
			String res = "";
			if(recognizeMode == null || recognizeMode.equals(""))
			{
				if(enable && recognizer != null) 
				{
					String newRecognizeMode   = recognizer.getRecognizeMode();
					res = newRecognizeMode;
				}
			}
			else 
			{
				res = recognizeMode;
			}
			
			if(controlClient != null)
			{
				sendControlMessage(controlClient, 
						"PROTOCAL_RECOGNIZE_TYPE", talkType+"###"+res);
			}
		}

		@Override
		public void stopTalk(boolean enable) {
			LogUtil.d(TAG, "stopTalk: "+enable);
			
			if(controlClient != null) 
			{
				// The flag travels as the text "true" or "false".
				String value = "";
				if(enable) 
				{
					value = "true";
				}
				else 
				{
					value = "false";
				}
				
				sendControlMessage(controlClient,"PROTOCAL_STOP_TALK", value);
			}
		}

		@Override
		public void sendCustomDataToServer(String data) {
			LogUtil.d(TAG, "sendCustomDataToServer");
			if(controlClient != null) {
				sendControlMessage(controlClient, "PROTOCAL_CUSTOMER_DATA", data);
			}
		}
		
		@Override
		public void setName(String name) {
			RecognizerTalk.this.setName(name);
		}
	};
	
	
	//===========================================================================
	//	RemoteControl Operate
	//===========================================================================
	
	private IServerOperate serverOperator = new IServerOperate() {

		@Override
		public void stopServer() {
			// Stopping drops both objects, so startServer builds new ones.
			LogUtil.d(TAG, "stopServer");
			if(serverCore != null) 
			{
				serverCore.stop();
				serverCore = null;
			}
			if(serverDiscovery != null) 
			{
				serverDiscovery.stop();
				serverDiscovery = null;
			}
		}

		@Override
		public void startServer() 
		{
			LogUtil.d(TAG, "startServer");
			
			if(serverCore == null) 
			{
				serverCore = new RcServer(
						VuiConfig.vendor
				);
			}
			serverCore.start(VuiConfig.serverPort,serverSocketListener);
			
			if(serverDiscovery == null) 
			{
				serverDiscovery = new UpnpServer(context , VuiConfig.vendor);
			}
			
			// Server and discovery report to the same listener, which handles sockets and scans.
			serverDiscovery.start(serverSocketListener);
		}

		@Override
		public void setServerListener(Object listener) {
			LogUtil.d(TAG, "setServerListener");
			if(listener == null) 
			{
				return;
			}
			// Only one listener field is set per call, chosen by interface.
			if(listener instanceof IServerListener)
			{
				serverListener = (IServerListener)listener;
			}
			else if (listener instanceof IServer3Listener) 
			{
				server3Listener = (IServer3Listener)listener;
			}
		}

		@Override
		public boolean hasControlConnected() {
			return controlConnected;
		}

		@Override
		public String getServerIpAddress() {
			return AddressUtil.getIpAddress(context);
		}
		
		@Override
		public void sendCustomDataToControl(String data) 
		{
			sendServerSocketMessage(currentClientSocket, "PROTOCAL_CUSTOMER_DATA", data);
		}
		
		@Override
		public void setName(String name) {
			RecognizerTalk.this.setName(name);
		}
	};
	
	private TestCallback serverSocketListener = new TestCallback()
	{

		@Override
		public void onDisconnect(RcConnection socket, String message) {
			LogUtil.d(TAG, "IServerListener onDisconnect : " + message + ";address : "
			        + socket.getSocket().getInetAddress().getHostAddress()+"onTalkClient size : "+talkingClients.size());
			
            // A disconnect by the talking client fails the talk with -101010; a different client
            // is reported to the "3" listener as a blocked stop.
            if (talkingClients.contains(socket.getSocket().getInetAddress().getHostAddress())) {
                
                if (talkListener != null) {
                    talkListener.onTalkError(getError(-101010));
                }
                
            }else if (server3Listener != null) {
				
				HashMap deviceMap = socket.getDeviceInfo();
				String uuid = "";
				if (deviceMap != null && deviceMap.get("UUID") != null) 
				{
					uuid = (String)deviceMap.get("UUID");
				}
				String name = "";
				if (deviceMap != null && deviceMap.get("NAME") != null) 
				{
					name = (String)deviceMap.get("NAME");
				}
				DeviceInfo deviceInfo = new DeviceInfo();
				deviceInfo.setUUID(uuid);
				deviceInfo.setHost(socket.getSocket().getInetAddress().getHostAddress());
				deviceInfo.setFriendlyName(name);
				server3Listener.onSingleTalk(deviceInfo, "PROTOCAL_STOP_RECORDING");
				
			} 
            
            // Any disconnect frees the talk so another client can claim it.
            talkingClients.clear();
            
		    controlConnected = false;
			if(serverListener != null) {
				serverListener.onDisconnectClient(socket.getSocket().getInetAddress().getHostAddress());
			} else if (server3Listener != null) {
				HashMap deviceMap = socket.getDeviceInfo();
				String uuid = "";
				if (deviceMap != null && deviceMap.get("UUID") != null) 
				{
					uuid = (String)deviceMap.get("UUID");
				}
				String name = "";
				if (deviceMap != null && deviceMap.get("NAME") != null) 
				{
					name = (String)deviceMap.get("NAME");
				}
				DeviceInfo deviceInfo = new DeviceInfo();
				deviceInfo.setUUID(uuid);
				deviceInfo.setHost(socket.getSocket().getInetAddress().getHostAddress());
				deviceInfo.setFriendlyName(name);
				server3Listener.onDisconnectClient(deviceInfo);
			}
		}

		@Override
		public void onAcceptedClient(RcConnection socket) {
			LogUtil.d(TAG, "IServerListener onAcceptedClient;address : "+socket.getSocket().getInetAddress().getHostAddress());
			
			controlConnected = true;
			
			if(serverListener != null)
			{
				serverListener.onConnectClient(socket.getSocket().getInetAddress().getHostAddress());
			} else if (server3Listener != null) { 
				HashMap deviceMap = socket.getDeviceInfo();
				String uuid = "";
				if (deviceMap != null && deviceMap.get("UUID") != null) 
				{
					uuid = (String)deviceMap.get("UUID");
				}
				String name = "";
				if (deviceMap != null && deviceMap.get("NAME") != null) 
				{
					name = (String)deviceMap.get("NAME");
				}
				DeviceInfo deviceInfo = new DeviceInfo();
				deviceInfo.setUUID(uuid);
				deviceInfo.setHost(socket.getSocket().getInetAddress().getHostAddress());
				deviceInfo.setFriendlyName(name);
				server3Listener.onConnectClient(deviceInfo);
			}
		}

		@Override
		public void onStartResult(int status, String message) {
			LogUtil.d(TAG, "onStartResult result:" + status + "; msg:" + message);
			if(serverListener != null) {
				// Start failures map as follows: status 1 to -101004, 2 to -101005 and 3 to
				// -101006; other statuses are ignored.
				switch(status) {
				case 1:
					serverListener.onError(-101004, message);
					break;
				case 2:
					serverListener.onError(-101005, message);
					break;
				case 3:
					serverListener.onError(-101006, message);
					break;
				default:
					break;
				}
			}
			else if (server3Listener != null) {
				switch(status) {
				case 1:
					server3Listener.onError(getError(-101004));
					break;
				case 2:
					server3Listener.onError(getError(-101005));
					break;
				case 3:
					server3Listener.onError(getError(-101006));
					break; 
				default:
					break;
				}
			}
		}

		@Override
		public void onScannedByDevice(final InetAddress server, final HashMap deviceMap) {
			String ip = server == null ? "null" : server.getHostAddress();
			String name = deviceMap == null ? "" : (String)deviceMap.get("NAME");
			LogUtil.d(TAG, "onScannedByDevice host:"+name+"; ip:"+ip);
		}

		@Override
		public void onReceived(RcConnection socket, HashMap deviceList, String message) {
			LogUtil.e(TAG, "onReceived = "+message);
			// Messages without a socket are ignored here; new-channel data enters through
			// parseReceiveData instead.
			if(socket == null) {
				return;
			} 
			parseDataFromServerSocket(socket, message);
		}
		
	};

	//===========================================================================
	//	Activate Operate
	//===========================================================================
	
	private IActivateOperate activateOperator = new IActivateOperate() {
		
		@Override
		public void setActivateListener(Object listener) {
			activateListener = (IActivateListener)listener;
		}
		
		@Override
		public void activate() {
			if(activateCenter != null) 
			{
				// Without stored parameters the online activation runs. A stored flag of "0"
				// reports result 0. A date more than activateMaxDays days back reports 2, so 31
				// days with the default 30 gives 2. Otherwise the online activation runs again.
				if(activateParams == null || activateParams.length < 2) 
				{
					activateCenter.activate();
					return;
				}
				try 
				{
					if(activateParams[2].equals("0")) 
					{
						activateListener.onActivateResult(0);
					}
					else if(ActivateUtil.getLimitDate(
							ActivateUtil.mDateFormat.parse(activateParams[1]),
							ActivateUtil.mDateFormat.parse(ActivateUtil.generateDate())
					) > activateMaxDays) 
					{
						if(activateListener != null) 
						{
							activateListener.onActivateResult(2);
						}
					}
					else 
					{
						activateCenter.activate();
					}
				} 
				catch (ParseException e) 
				{
					e.printStackTrace();
				}
			}
		}
	};
	
	
	//===========================================================================
	//	 Wakup Operate
	//===========================================================================
	
	IWakeupOperate wakeupOperator = new IWakeupOperate() 
	{

		@Override
		public void setWakeupListener(Object listener) 
		{
			LogUtil.d(TAG, "setWakeupListener");
			
			if(listener == null || !(listener instanceof IWakeupListener)) 
			{
				return;
			}
			wakeupListener = (IWakeupListener)listener;
			
			// A listener added after init still gets onInitDone at once.
			if(initialized)
			{																				
				wakeupListener.onInitDone();
			}
		}

		@Override
		public void startWakeup() {
			LogUtil.d(TAG, "startWakeup: mWakeUpIsStart:" + wakeupStarted);
			
			// Plain wakeup does not touch the shared recorder, and a second start while running is
			// ignored.
			wakeupByCommand = false;
			if(wakeup == null || wakeupStarted) 
			{
				return;
			}
			wakeupStarted = true;
			wakeup.start();
		}
		
		@Override
		public void startWakeupByCommand() {
			LogUtil.d(TAG, "startWakeupByCommand: mWakeUpIsStart:" +wakeupStarted + " recordStated : " +recordingStarted);
			
			// Command mode runs wakeup on the shared recorder's queue; if that recorder is
			// mid-recording, the start is deferred to its stop callback.
			wakeupByCommand = true;
			if(wakeup == null || wakeupStarted) 
			{
				return;
			}
			if(recordingStarted) 
			{
				wakeupRestartPending = true;
			}
			else 
			{
				wakeupStarted 		= true;
				wakeup.setUseOwnRecorder(false);
				audioQueue = audioRecorder.getQueue();
				wakeup.setAudioQueue(audioQueue);
				
				audioRecorder.setListener(recordingCallback);
				audioRecorder.start();
				wakeup.start();
			}
		}

		@Override
		public void stopWakeup() {
			LogUtil.d(TAG, "stopWakeup : " +wakeupByCommand );
			
			// Only requests the stop; the acknowledgement arrives as wake result 100 or an error.
			wakeupStopRequested = true;
			if(wakeup != null) 
			{
				wakeup.stop();
			}	
		}

		@Override
		public void setCommandData(List data) {
			LogUtil.d(TAG, "setCommandData");
			if(wakeup != null) 
			{
				wakeup.setCommandData(data);
			}
		}
		
		@Override
		public List getCommandData() {
			LogUtil.d(TAG, "setCommandData");
			if(wakeup != null) 
			{
				return wakeup.getCommandData();
			}
			return null;
		}

		@Override
		public void setBenchmark(final double mark) {
			LogUtil.d(TAG, "setBenchmark:mark "+mark);
			if(wakeup != null) 
			{
				wakeup.setBenchmark(mark);
			}
		}
		
		// Passes the far-field setting to the wake recognizer when it exists.
		public void setFarFeild(boolean farFeild) {
			if(wakeup!=null) 
			{
				wakeup.setFarField(farFeild);
			}
		}
	};
	
	//===========================================================================
	//  NewChannel Operate
	//===========================================================================
	
	private INewChannelOperate newChannelOperator = new INewChannelOperate() {
		
		@Override
		public void setListener(Object listener) {
			newChannelListener = (INewChannelListener)listener;
		}
		
		@Override
		public void stateChanged(int state) {
			// State 1 is connect, 2 disconnect and 3 receiver error; the control role also
			// requests the server's compressed mg grammar on connect.
			if("VUI_TYPE_CONTROL".equals(VuiConfig.vuiType)) {
				LogUtil.i(TAG, "--stateChanged--Client" + state);
				if(state == 1) {
					LogUtil.d(TAG, "New Channel Client connect : "+state);
					if(controlListener != null) 
					{
						controlListener.onConnectResult(0);
					}
					else if (control3Listener != null) 
					{
						control3Listener.onConnectResult(0);
					}
					sendControlMessage(controlClient, "PROTOCAL_GRAMMAR_MG_ZIP");
				}
				else if(state == 2) {
					LogUtil.d(TAG, "New Channel Client disconnect :"+state);
					if(controlListener != null) {
						controlListener.onDisconnect(2);
					} else if (control3Listener != null) {
						control3Listener.onDisconnect(getError(2));
					}
				}
				else if(state == 3) {
					LogUtil.d(TAG, "New Channel receiver state error:"+state);
				}
			} else if("VUI_TYPE_SERVER".equals(VuiConfig.vuiType)) {
				LogUtil.i(TAG, "--stateChanged--Server" + state);
				if(state == 1) {
					LogUtil.d(TAG,"New Channel Server connect : "+state);
					// The server role reports new-channel peers with an empty host or null device
					// info, since no socket is involved.
					controlConnected = true;
					if(serverListener != null) 
					{
						serverListener.onConnectClient("");
					}
					else if (server3Listener != null) 
					{
						server3Listener.onConnectClient(null);
					}
				}
				else if(state == 2) {
					LogUtil.d(TAG,"New Channel Server disconnect : "+state);
					controlConnected = false;
					if(serverListener != null) {
						serverListener.onDisconnectClient("");
					}  else if (server3Listener != null) {
						server3Listener.onDisconnectClient(null);
					}
				}
				else if(state == 3) {
					LogUtil.d(TAG,"New Channel receiver state error:"+state);
				}
			} 
		}

		@Override
		public void parseReceiveData(String data) {
			// Incoming new-channel data goes to the parser for the configured role, with a null
			// socket on the server side.
			if("VUI_TYPE_CONTROL".equals(VuiConfig.vuiType)) {
				LogUtil.i(TAG, "--parseReceiveData--Client" + data);
				parseDataFromClientSocket(data);
			} else if("VUI_TYPE_SERVER".equals(VuiConfig.vuiType)) {
				LogUtil.i(TAG, "--parseReceiveData--Server" + data);
				parseDataFromServerSocket((RcConnection)null, data);
			}
		}
	};
	
	//===========================================================================
	//  Grammar Operate
	//===========================================================================
	
	private IGrammarOperate grammarOperator = new IGrammarOperate() {
		
		@Override
		public void setGrammarListener(Object listener) {
			grammarListener = (IGrammarListener)listener;
		}
		
		@Override
		public void resetModel(String tag, String filePath) {
			// Lets an external caller reload a compiled grammar file and record its path.
			resetGrammarModel(tag, filePath);
		}
		
		@Override
		public ArrayList getAllTags() {
			if(grammarModel != null) 
			{
				return grammarModel.getAllTags();
			}
			return null;
		}
		
		@Override
		public void setModel(ArrayList value) {
			applyModels(value);
		}
		
		@Override
		public void setCustomUserData(boolean mixCommand, HashMap customData) {
			RecognizerTalk.this.setCustomUserData(mixCommand, customData);
		}
	};
	
	
	//===========================================================================
	//	Update Listener
	//===========================================================================
	
	private cn.gardario.common.update.IUpdateListener updateCenterListener = new cn.gardario.common.update.IUpdateListener() {

		@Override
		public void onUpdateStart() {
			LogUtil.d(TAG, "onUpdateStart "+updateListener);
			if(updateListener != null) {
				updateListener.onUpdateStart();
			}
		}
		
		@Override
		public void onResult(String result) {
			LogUtil.d(TAG, "onResult:"+result);
			
			JSONObject json = JsonTool.parseToJSONObject(result);
			if(json != null) {
				// rc 0 carries version, change text and the download address; any other rc becomes
				// an error with the returned message, and unparseable JSON gives -101007.
				int rc = JsonTool.getJsonValue(json, "rc", -1);
				if(rc == 0) {
					String version = JsonTool.getJsonValue(json, "version", "");
					String message = JsonTool.getJsonValue(json, "change", "");
					updateUrl = JsonTool.getJsonValue(json, "url", "");
					if(updateListener != null) {
						updateListener.onUpdateResult(version, message);
					}
				}
				else {
					String message = JsonTool.getJsonValue(json, "message", "");
					if(updateListener != null) {
						updateListener.onError(new ErrorUtil(rc, message));
					}
				}
			}
			else {
				if(updateListener != null) {
					updateListener.onError(getError(-101007));
				}
			}
		}
		
		@Override
		public void onError(ErrorUtil error) {
			LogUtil.d(TAG, "onError:"+error.code+";"+error.message);
			if(updateListener != null) {
				updateListener.onError(error);
			}
		}
	};
	
	private IDownloadListener downloadListenerImpl = new IDownloadListener() {
		
		@Override
		public void onProgress(long current, long total) {
			LogUtil.d(TAG, "onProgress:"+current+";"+total);
			if(updateListener != null) {
				updateListener.onDownloadProgress(current, total);
			}
		}
		
		@Override
		public void onError(ErrorUtil error) {
			LogUtil.d(TAG, "onError:"+error.code+";"+error.message);
			if(updateListener != null) {
				updateListener.onError(error);
			}
		}
		
		@Override
		public void onDownloadStart() {
			LogUtil.d(TAG, "onDownloadStart");
			if(updateListener != null) {
				updateListener.onDownloadStart();
			}
		}
		
		@Override
		public void onDownloadComplete(String path) {
			LogUtil.d(TAG, "onDownloadComplete:"+path);
			// Completion clears both addresses, so the same package is not downloaded twice.
			if(downloadCenter != null) {
				downloadCenter.setUrl("");
			}
			if(updateListener != null) {
				updateListener.onDownloadComplete(path);
			}
			updateUrl = "";
		}
	};
	
	
	//===========================================================================
	//	Activate Listener
	//===========================================================================
	
	private cn.gardario.common.activate.IActivateListener activateCenterListener = new cn.gardario.common.activate.IActivateListener() {
		@Override
		public void onActivateStart() {
			LogUtil.d(TAG, "onActivateStart");
			if(activateListener != null) {
				activateListener.onActivateStart();
			}
		}

		@Override
		public void onActivateResult(String arg) {
			LogUtil.d(TAG, "onActivateResult arg = "+arg);
			
			JSONObject json = JsonTool.parseToJSONObject(arg);
			if(json != null) {
				int rc = JsonTool.getJsonValue(json, "rc", -1);
				if(rc == 0) {
					// On success the flag is written with the stored date when parameters exist,
					// then reported as an integer; a non-zero rc is reported as an error, and
					// unparseable JSON as -101011.
					String flag = JsonTool.getJsonValue(json, "activate_flag", "");
					if(activateParams != null && activateParams.length >= 2) {
						activateFile.writeToFile(DataTool.formatString(ActivateUtil.ACTIVATE_DATA_FORMAT, "false",activateParams[1], flag), false);
					}
					if(activateListener != null) {
						activateListener.onActivateResult(Integer.parseInt(flag));
					}
				}
				else {
					String message = JsonTool.getJsonValue(json, "message", "");
					if(activateListener != null) {
						activateListener.onError(new ErrorUtil(rc, message));
					}
				}
			}
			else {
				if(activateListener != null) {
					activateListener.onError(getError(-101011));
				}
			}
		}

		@Override
		public void onActivateError(ErrorUtil error) {
			LogUtil.d(TAG, "onActivateError error code = "+error.code+";error message = "+error.message);		
			if(activateListener != null) {
				activateListener.onError(error);
			}
		}
		
	};
	
	//===========================================================================
	//	Full Voice
	//===========================================================================
	
	private FullVoiceListener fullVoiceListener = new FullVoiceListener()
	{
		@Override
		public void onInScene(String commandFilePath, ArrayList commandsList,
				ArrayList fixCommandsList, boolean mixCommand, boolean mobile) 
		{
			// Scene events from the full-voice center are applied through inScene,
			// resetSceneCommand and setSceneFreeText.
			inScene(
					commandFilePath, commandsList, fixCommandsList, mixCommand, mobile
			);
		}

		@Override
		public void onResetScene() 
		{
			resetSceneCommand();
		}
		
		@Override
		public void onSetFreeText() {
		
			setSceneFreeText();
		}

		@Override
		public void setCallback(Object callback) 
		{
			fullVoiceCallback = (FullVoiceCallback) callback;
		}
		
		@Override
		public void onSceneMessage(String type) {
		    // Scene messages reach the listener as protocols directly, bypassing
		    // talkResultHandled.
		    LogUtil.d(TAG,"onFullVoiceSceneMessage : " +type);
		    if (talkListener != null) {
		        talkListener.onTalkProtocal(type);
            }
		}
	};
	
	//===========================================================================
	//	Protocol Translate Listener
	//===========================================================================
	   
	private long recordingStartTime;
    /**
     * Timestamps measured from recording start, logged as online and offline latency in
     * milliseconds.
     */
    private long onlineEndTime;
    private long offlineEndTime;
	/**
	 * Converts engine output to protocols and drives talk events; the returned protocol strings go
	 * back to the engine, whose final choice arrives through onPVRResult.
	 */
	private RecognizerCallback protocolTranslator = new RecognizerCallback() {
		
		@Override
		public String onlineTrans2Protocol(String type, String text) {
			LogUtil.d(TAG,"onlineTrans2Protocol type:"+type+"; result:"+text);
			
			onlineEndTime = System.currentTimeMillis();
			
			UscLogPush.addVoiceLog("onlineTime", (onlineEndTime - recordingStartTime)+"");
			
			// Fake status returns the default protocol at once, without filtering or result
			// handling.
			if(VuiConfig.vuiStatus.equals("VUI_STATUS_FAKE")) {
				return VuiConfig.defaultProtocol;
			}
			
			onlineText = filterText(text);
			
			String protocal = "";
			
			// Empty text becomes the "NO_RESULT" marker with the default protocol, so the talk
			// still ends with a protocol.
			if(onlineText == null || onlineText.equals("")) {
				onlineText = "NO_RESULT";
				protocal = VuiConfig.defaultProtocol;
			} 
			else 
			{
				// && binds tighter than ||, so either a contact-type text found in Contact or an
				// app-type text found in Apps yields a local protocol.
				if("TYPE_CONTACT".equals(type) && grammarModel.contains("Contact", onlineText)
						|| "TYPE_APP".equals(type) && grammarModel.contains("Apps", onlineText)) 
				{
					protocal = toLocalProtocol(onlineText);
				}
				
				if(protocal == null || protocal.equals("")) 
				{
				    protocal = grammarModel.toProtocol(onlineText);
				    
				    // A free-text talk without a "confirm" field in the grammar protocol is
				    // answered locally instead.
				    if("TYPE_FREETEXT".equals(type) && (protocal == null || protocal.indexOf("\"confirm\"") < 0)) {
		                protocal = toLocalProtocol(onlineText);
		            }
				}
			}
			
			// Only online mode lets the online callback mark output and choose online; in mixed
			// and offline modes the offline callback decides.
			if("MODE_ONLINE".equals(recognizeMode)) 
			{
				hasRecognizerOutput  = true;
				useOfflineProtocol  = false;
			}
			else if("MODE_MIX".equals(recognizeMode) || "MODE_OFFLINE".equals(recognizeMode)) 
			{
				
				
			}
			
			LogUtil.d(TAG,"onlineTrans2Protocol protocal:"+protocal);	
			
			// Delivery depends on the flags, so in mixed mode this call may deliver nothing if the
			// offline result has not arrived yet.
			onTalkResult();
			
			return protocal;
		}

		@Override
		public String offlineTrans2Protocol(String type, String text) {
			LogUtil.d(TAG,"offlineTrans2Protocol type:"+type+"; result:"+text);
			
			// Offline latency is measured from the same recording start as the online one.
			offlineEndTime = System.currentTimeMillis();
			
			UscLogPush.addVoiceLog("offlineTime", (offlineEndTime - recordingStartTime)+"");
			
			if(VuiConfig.vuiStatus.equals("VUI_STATUS_FAKE")) {
				return VuiConfig.offlineNoResultProtocol;
			}
			String protocal = text;
			
			// Keeps the first line and, from each middle line, the part starting at its first
			// "</"; the last line is dropped. For example "H\nfoo</a>\nT" becomes "H\n</a>".
			String[] sentences = protocal.split("\\n");
			if(sentences != null && sentences.length >= 2) 
			{
				protocal = sentences[0];
				for(int i = 1; i < sentences.length - 1; i++) 
				{
					protocal = protocal + "\n";
					String sentence = sentences[i];
					if(sentence == null || sentence.length() <= 0) 
					{
						continue;
					}
					int valuePosition = sentence.indexOf("</");
					
					if(valuePosition >= 0 && valuePosition < sentence.length()) 
					{
						sentence = sentence.substring(valuePosition, sentence.length());
						protocal = protocal + sentence; 
					}
				}
			}
			
			offlineText = filterText(protocal);
			// The offline callback always marks output, in every mode.
			hasRecognizerOutput  = true;
			
			String recognizedText = offlineText;
			protocal = "";
						
			if(offlineText != null && !offlineText.equals("")) 
			{
				if("TYPE_CONTACT".equals(type) && grammarModel.contains("Contact", offlineText)
						|| "TYPE_APP".equals(type) && grammarModel.contains("Apps", offlineText)) 
				{
					protocal = toLocalProtocol(offlineText);
				}
				
				if(protocal == null || protocal.equals("")) 
				{
				    // The grammar model parses the raw engine text; its flags map to the
				    // unreliable, error and no-result protocols from configuration.
				    protocal       = grammarModel.parseOfflineResult(text);
				    
				    if(protocal != null && !protocal.equals("") && !GrammarManager.NO_RESULT_FLAG.equals(protocal))
	                {
						if(GrammarManager.UNRELIABLE_FLAG.equals(protocal))
						{
							offlineText	= "UNRELIABLE_RESULT";
							protocal	= VuiConfig.offlineUnreliableProtocol;
						}
						else if(GrammarManager.ERROR_FLAG.equals(protocal))
						{
							offlineText	= "ERROR_RESULT";
							protocal	= VuiConfig.offlineErrorProtocol;
						}
						else if("TYPE_FREETEXT".equals(type) && protocal.indexOf("\"confirm\"") < 0) 
						{
							// Free text without "confirm" counts as no result offline, unlike the
							// online path, which answers locally.
							offlineText  = "NO_RESULT";
						    protocal = VuiConfig.offlineNoResultProtocol;
			            } 
	                }
				    else
				    {
				    	offlineText = "NO_RESULT";
				    	protocal = VuiConfig.offlineNoResultProtocol;
				    }
				}
			}
			else 
			{
				offlineText = "NO_RESULT";
				protocal = VuiConfig.offlineNoResultProtocol;
			}
			
			if("MODE_ONLINE".equals(recognizeMode)) 
			{
				useOfflineProtocol = false;
			}
			else if("MODE_MIX".equals(recognizeMode)) 
			{
				// In mixed mode any offline marker protocol hands the choice to the online result;
				// a real offline match keeps the offline one.
				if(VuiConfig.offlineNoResultProtocol.equals(protocal) 
						|| VuiConfig.offlineUnreliableProtocol.equals(protocal)
						|| VuiConfig.offlineErrorProtocol.equals(protocal)) 
				{
					useOfflineProtocol = false;
				}
				else 
				{
					useOfflineProtocol = true;
				}
			}
			else if("MODE_OFFLINE".equals(recognizeMode)) 
			{
				useOfflineProtocol = true;
				
			}
			
			// The text is substituted into the protocol, and offlineText then takes the protocol's
			// "text" value, or "message" when there is none, unless the result was "NO_RESULT".
			String protocalOuter = formatProtocol(protocal, recognizedText);
			
			if(protocalOuter!= null && !protocalOuter.equals("") && (!offlineText.equals("NO_RESULT"))) 
			{
			    String head = "\"text\"";
			    String middle = "\"";
			    int valueHeadIndex = protocalOuter.indexOf(head);
			    if (valueHeadIndex < 0) {
			        head = "\"message\"";
                    valueHeadIndex  = protocalOuter.indexOf(head);
                }
			    if (valueHeadIndex >= 0) 
			    {
			        int valueStartIndex = protocalOuter.indexOf(middle, valueHeadIndex + head.length());
	                int valueTailIndex = protocalOuter.indexOf(middle, valueStartIndex+middle.length());
	                if (valueTailIndex > valueStartIndex + middle.length()) 
	                {
	                	offlineText = protocalOuter.substring(valueStartIndex + middle.length(), valueTailIndex);
	                }
	            }
			}
			
			LogUtil.d(TAG,"offlineTrans2Protocol protocal:"+protocalOuter);	
			
			onTalkResult();
			
			return protocalOuter;
		}
		
		@Override
		public void onRecognitionParticalResult(String recognizerResult) {
			LogUtil.d(TAG,"onRecognitionParticalResult");
			
			if(talkListener != null) 
			{
				talkListener.onTalkParticalResult(recognizerResult);
			}
		}

		@Override
		public void onRecognitionResult(int recognizer, String jsonResult) {
			LogUtil.d(TAG,"onRecognitionResult");
			
			// A final result ends shared recording.
			if(audioRecorder != null) 
			{
				audioRecorder.stop();
			}
			recognizing = false;
		}
		
		@Override
		public void onPVRResult(int recognizer, String jsonResult) {
			LogUtil.d(TAG,"onPVRResult recognizer:"+recognizer+"; result:"+jsonResult);
			
			// Fake status ignores engine protocols; the fake session delivers the protocol
			// instead.
			if(VuiConfig.vuiStatus.equals("VUI_STATUS_FAKE")) {
				return;
			}
			LogUtil.d(TAG, "onPVRResult recognizer="+recognizer+"; mUseOfflineProtocal="+useOfflineProtocol+"; result="+jsonResult);
			if(jsonResult == null) {
				jsonResult = "";
			}
			// A missing result becomes "NO_RESULT", which onTalkProtocal later replaces with the
			// default protocol.
			if(jsonResult.equals("")) {
				jsonResult = "NO_RESULT";
			}
			
		
			// Engine 1 is online and engine 2 offline; other indexes are ignored.
			switch(recognizer) {
			case 1:
				onlineRecognizerResult = jsonResult;
				break;
			case 2:
				offlineRecognizerResult = jsonResult;
				break;
			}
			
			// The chosen engine's protocol is delivered. An empty offline protocol is an error,
			// and an empty online one delivers a stored online error or sets errorPending so a
			// later error is reported.
			if(hasRecognizerOutput) {
				if(useOfflineProtocol) {
					if(!TextUtils.isEmpty(offlineRecognizerResult)) {					
						onTalkProtocal(offlineRecognizerResult);
					}
					else {
						LogUtil.d(TAG, "mOfflineProtocal:"+offlineRecognizerResult);
						onTalkError(new ErrorUtil(Integer.MIN_VALUE, "离线识别协议结果为空！"));
					}
				}
				else {
					if(!TextUtils.isEmpty(onlineRecognizerResult)) {				
						onTalkProtocal(onlineRecognizerResult);
					}
					else {
						if(onlineError != null) {
							onTalkError(onlineError);
						}
						else {
							errorPending = true;
						}
					}
				}			
			}		
		}

		@Override
		public void onUpdateVolume(final int volume) {
			// Volume reaches the listener only during an active talk.
			if(talking) {
				onTalkVolume(volume);
			}
		}

		@Override
		public void onRecordingStart() {
			
			LogUtil.d(TAG,"onRecordingStart");
			
			UscLogPush.pushEventLog(context);
			
			// Recording start time feeds the latency logs of both translate callbacks.
			recordingStartTime = System.currentTimeMillis();
			onTalkRecordingStart();
		}

		@Override
		public void onRecordingStop() {
			LogUtil.d(TAG,"onRecordingStop ");
			
			// Tells the engine that recording ended before the stop event goes out.
			recognizer.setRecordingStopped(true);
			
			onTalkRecordingStop();
		}

		@Override
		public void onVADTimeout() {
			
			// The engine's silence timeout stops the talk only when auto-stop is on.
			if(autoStopEnabled) 
			{
				stopTalk();
			}
		}

		@Override
		public void onError(int recognizer, ErrorUtil error) {
			LogUtil.e(TAG, "onError recognizer:"+recognizer+"; "+error);
			if(VuiConfig.vuiStatus.equals("VUI_STATUS_FAKE")) {
				return;
			}
			
			// An online error after output exists, an offline error in mixed or offline mode
			// before output, and errors from any other engine index set errorPending; other errors
			// are only stored for onPVRResult.
			switch(recognizer) {
			case 1:
				onlineError = error;
				if(hasRecognizerOutput) {
					errorPending = true;
				}
				break;
			case 2:
				offlineError = error;
				if("MODE_MIX".equals(recognizeMode) || "MODE_OFFLINE".equals(recognizeMode)) {
					if(!hasRecognizerOutput) {
						errorPending = true;
					}
				}
				break;
			default:
				errorPending = true;
				break;
			}
			
			// Once errorPending is set, every later non-null engine error in the talk also reaches
			// onTalkError.
			if(errorPending) {
				if(error != null) {
					onTalkError(error);
				}
			}
		}

		@Override
		public void onModelLoaded() {
			LogUtil.d(TAG,"onModelLoaded");
		}

		@Override
		public void onInitDone() {
			LogUtil.d(TAG,"onInitDone");
			
			// Model files must load first, because compileFixData returns early until modelLoaded
			// is set.
			initModel();
			
			if (talkListener != null) 
			{
				talkListener.onInitDone();
			}
			
			compileFixData();
		}

		@Override
		public void onCancel() {
			LogUtil.d(TAG,"Recognizer onCancel isCancel:"+cancelRequested);
			
			// Only user cancels reach the listener; internal cancels are silent.
			if(cancelRequested) 
			{
				cancelRequested = false;
				onTalkCancel();
			}
		}
	};
	
	//===========================================================================
	//	RemoteControl Connect Listener
	//===========================================================================
	
	ScanCallback controlClientListener = new ScanCallback() {

		@Override
		public void onConnectResult(int result, String message) {
			LogUtil.d(TAG, "onConnectResult result:" + result + "; msg:" + message);
			if(controlListener != null) {
				controlListener.onConnectResult(result);
			} 
			else if (control3Listener != null) {
				control3Listener.onConnectResult(result);
			}
			// Connect result 0 means success and triggers a request for the server's compressed mg
			// grammar.
			if(result == 0) {
				sendControlMessage(controlClient, "PROTOCAL_GRAMMAR_MG_ZIP");
			}
			
		}
		
		@Override
		public void onReceived(String message) {
			LogUtil.e(TAG, "onReceived = "+message);
			// Server messages go to the client-side parser.
			parseDataFromClientSocket(message);
		}

		@Override
		public void onDisconnect(int status) {
			LogUtil.d(TAG, "IClientListener onDisconnect result:"+status);
			if(controlListener != null) {
				controlListener.onDisconnect(status);
			} 
			else if (control3Listener != null) {
				control3Listener.onDisconnect(getError(status));
			}
		}

		@Override
		public void onScanStart() {
		}

		@Override
		public void onScanResult(int result, String host, HashMap deviceMap) 
		{
			String uuid = "";
			if (deviceMap != null && deviceMap.get("UUID") != null) 
			{
				uuid = (String)deviceMap.get("UUID");
			}
			String name = "";
			if (deviceMap != null && deviceMap.get("NAME") != null) 
			{
				name = (String)deviceMap.get("NAME");
			}
			
			LogUtil.d(TAG, "onScanResult result:" + result 
					+ "; name:" + name
					+ "; host:" + host);
			
			// Only scan result 6 is forwarded; other results are just logged.
			if(controlListener != null && result == 6) {
				controlListener.onScannerResult(host == null ? "" : host, name);
			}
			else if (control3Listener != null && result == 6) {
				DeviceInfo deviceInfo = new DeviceInfo();
				deviceInfo.setUUID(uuid);
				deviceInfo.setHost(host == null ? "" : host);
				deviceInfo.setFriendlyName(name);
				control3Listener.onScannerResult(deviceInfo);
			}
		}

		@Override
		public void onTestResult(String host, HashMap deviceMap, boolean result) {
			String uuid = "";
			if (deviceMap != null && deviceMap.get("UUID") != null) 
			{
				uuid = (String)deviceMap.get("UUID");
			}
			String name = "";
			if (deviceMap != null && deviceMap.get("NAME") != null) 
			{
				name = (String)deviceMap.get("NAME");
			}
			LogUtil.d(TAG, "onTestResult ip:" + host + "; name:" + name
					+ "; exist:" +result);
			// Probe results go to the plain listener with host and name, or to the "3" listener as
			// device info.
			if(controlListener != null) {
				controlListener.onCheckResult(host, result, name);
			} 
			else if (control3Listener != null) {
				DeviceInfo deviceInfo = new DeviceInfo();
				deviceInfo.setUUID(uuid);
				deviceInfo.setHost(host == null ? "" : host);
				deviceInfo.setFriendlyName(name);
				control3Listener.onCheckResult(deviceInfo, result);
			}
		}

		@Override
		public void onTestEnd() {
			if(controlListener != null) {
				controlListener.onTestEnd();
			} 
			else if (control3Listener != null) {
				control3Listener.onCheckEnd();
			}
		}

		@Override
		public void onHeartBeat(long time) {
			// Heartbeat times are forwarded only to the "3" listener.
			if(control3Listener != null) {
				control3Listener.onReceivedHeartBeatTime(time);
			}
		}
	};
	
	//===========================================================================
	//	Server listener
	//===========================================================================
	
	private ResultListener sessionListener = new ResultListener() {
		
		// Results of the fake session started in fake status.
		@Override
		public void onResult(String data) {
			// An empty reply becomes the default protocol, delivered through the same
			// once-per-talk guard.
			if(data == null || data.equals("")) {
				data = VuiConfig.defaultProtocol;
			}			
			onTalkProtocal(data);
		}
		
		@Override
		public void onError(int status, ErrorUtil error) {
			// Session errors end the talk like engine errors.
			onTalkError(error);
		}
	};
	
}
