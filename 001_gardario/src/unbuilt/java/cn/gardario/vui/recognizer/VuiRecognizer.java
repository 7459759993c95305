/*
 * Voice-interaction engine that owns a Recognizer plus optional wake-up, control-client, server,
 * update, activation and full-voice helpers, each enabled at init() by UserPreference switches and
 * vuiType. startTalk picks online or offline mode, may pump queued PCM through the Handler, and
 * starts recognition. The RecognizerListener callbacks turn raw text into protocol strings, and
 * onPVRResult passes one of them to deliverProtocol or deliverError, where resultReturned lets
 * only the first outcome reach the TalkListener. Grammar data is loaded into GrammarStruct,
 * compiled by compileFixData and remembered in a resume file. In control mode talk events are
 * mirrored to a server, and in server mode only one client talks at a time.
 */
package cn.gardario.vui.recognizer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.gardario.common.DataTool;
import cn.gardario.common.DeviceTool;
import cn.gardario.common.FileHelper;
import cn.gardario.common.FileTool;
import cn.gardario.common.JsonTool;
import cn.gardario.common.ZipTool;
import cn.gardario.common.activate.ActivateCenter;
import cn.gardario.common.activate.IActivateListener;
import cn.gardario.common.download.DownloadCenter;
import cn.gardario.common.download.IDownloadListener;
import cn.gardario.common.logpush.USCLogPush;
import cn.gardario.common.net.Network;
import cn.gardario.common.update.UpdateCenter;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.preference.UserPreference;
import cn.gardario.proguard.AudioRequest;
import cn.gardario.proguard.AudioStreamRequest;
import cn.gardario.proguard.Base64Coder;
import cn.gardario.proguard.ClientSession;
import cn.gardario.proguard.ControlClient;
import cn.gardario.proguard.ControlServer;
import cn.gardario.proguard.ErrorCallback;
import cn.gardario.proguard.FullVoiceCenter;
import cn.gardario.proguard.FullVoiceCenterListener;
import cn.gardario.proguard.FullVoiceListener;
import cn.gardario.proguard.FullVoiceType;
import cn.gardario.proguard.GrammarStruct;
import cn.gardario.proguard.IpAddressUtil;
import cn.gardario.proguard.OnlinePvrThread;
import cn.gardario.proguard.Recognizer;
import cn.gardario.proguard.RecognizerListener;
import cn.gardario.proguard.RecordingListener;
import cn.gardario.proguard.RecordingManager;
import cn.gardario.proguard.ResultCallback3;
import cn.gardario.proguard.ResultListener;
import cn.gardario.proguard.ServiceClient;
import cn.gardario.proguard.SocketHolder;
import cn.gardario.proguard.WakeUpRecognitionListener;
import cn.gardario.proguard.WakeUpRecognizer;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 类:VuiRecognizer.java <br>
 * 描述:语音识别引擎，提供语音交互相关功能，是语音识别的入口及核心引擎<br>
 * 包括:<br>
 * 一.识别引擎 <br>
 * 二.可选语音功能项 <br>
 * 1.控制功能<br>
 * 2.服务功能<br>
 * 3.唤醒功能<br>
 * 4.新通道功能<br>
 * 5.语法功能 <br>
 * 6.升级功能<br>
 */
public class VuiRecognizer {
	/**
	 * Handler message codes; the two grammar codes re-request grammar from the server after a
	 * delay, code 3 is the recording timeout, codes 4 and 5 drive the PCM pump loop, and code 8 is
	 * the post-recording cancel timer.
	 */
	private static final int MSG_CONTROL_SEND_GRAMMAR_MESSAGE_DELAY = 1;
	private static final int MSG_CONTROL_SEND_GRAMMAR_DATA_MESSAGE_DELAY = 2;
	private static final int MSG_RECORDING_MESSAGE_DELAY = 3;
	private static final int MSG_START_RECORDING = 4;
	private static final int MSG_STOP_RECORDING = 5;
	private static final int MSG_START_WAKEUP_RECORDING = 6;
	private static final int MSG_STOP_WAKEUP_RECORDING = 7;
	private static final int MSG_CANCEL_RECOGNIZER = 8;

	/**
	 * 语法模型路径、语法数据及待重置模型集合
	 */
	private Map grammarPaths = new HashMap();
	/**
	 * Per-tag record of the last compiled grammar text, in the "|a|b|" form built by
	 * toGrammarLine; hasNewGrammarData compares fresh data against it, and it is saved to the
	 * resume file alongside grammarPaths.
	 */
	private Map grammarData = new HashMap();
	/**
	 * Tag to model path resets waiting to be applied; filled by addResetGrammar and drained by
	 * applyResetGrammars, and used as the lock for both.
	 */
	private Map pendingGrammarResets = new HashMap();

	/**
	 * 识别类
	 */
	private Recognizer recognizer = null;

	/**
	 * 识别模式
	 */
	private String recognizeMode = "MODE_ONLINE";
	/**
	 * 是否有识别结果
	 */
	private boolean hasRecognizerOutput = false;
	/**
	 * 在线pvr结果
	 */
	private String onlinePvrResult;
	/**
	 * 离线pvr结果
	 */
	private String offlinePvrResult;

	/**
	 * Cleaned text of the current talk from each channel; notifyTalkResult picks one by
	 * useOfflineProtocol, and the markers NO_RESULT, UNRELIABLE_RESULT and ERROR_RESULT mean there
	 * is no usable text.
	 */
	private String onlineResultText;
	private String offlineResultText;
	/**
	 * 是否使用离线协议
	 */
	private boolean useOfflineProtocol = true;

	/**
	 * When false, a VAD timeout from the recognizer no longer calls stop(), so the caller must end
	 * the talk.
	 */
	private boolean autoStopEnabled = true;

	/**
	 * 是否正在识别
	 */
	private boolean isTalking = false;
	/**
	 * 语法结构
	 */
	private GrammarStruct grammarStruct = null;

	/**
	 * 唤醒类
	 */
	private WakeUpRecognizer wakeupRecognizer = null;
	/**
	 * 升级地址
	 */
	private String updateUrl = "";

	/**
	 * 识别监听类
	 */
	private TalkListener talkListener = null;
	/**
	 * 控制器监听类
	 */
	private IControlListener controlListener = null;
	/**
	 * Each module accepts either the older listener or its "3" variant; when both are set, the
	 * older one wins everywhere because every notification tests it first with else-if.
	 */
	private IServerListener serverListener = null;
	private IControl3Listener control3Listener = null;
	private IServer3Listener server3Listener = null;
	/**
	 * 唤醒模块监听类
	 */
	private IWakeupListener wakeupListener = null;
	/**
	 * 语法模块监听类
	 */
	private IGrammarListener grammarListener = null;
	/**
	 * pvr线程类
	 */
	private OnlinePvrThread session = null;

	/**
	 * 升级中心类
	 */
	private UpdateCenter updateCenter = null;
	/**
	 * 下载中心类
	 */
	private DownloadCenter downloadCenter = null;
	/**
	 * 更新监听类
	 */
	private IUpdateListener updateListener = null;
	/**
	 * 语音缓存存取类
	 */
	private RecordingManager voiceBufferHelper = null;
	/**
	 * 语音缓存
	 */
	private BlockingQueue voiceBuffer;
	/**
	 * 录音中标记
	 */
	private boolean isRecording = true;
	/**
	 * 启动录音标记
	 */
	private boolean needRecordingStart = false;
	/**
	 * 是否需要启动唤醒
	 */
	private boolean wakeupStartPending = false;
	/**
	 * 全语音监听
	 */
	private FullVoiceCenterListener fullVoiceCenterListener = null;
	/**
	 * 全语音
	 */
	private FullVoiceCenter fullVoiceCenter = null;
	/**
	 * 全局上下文类
	 */
	private Context context = null;

	/**
	 * 上次识别协议中的history
	 */
	private String talkHistory = "";

	/**
	 * 识别类型
	 */
	private String talkType = "TYPE_COMMAND";
	/**
	 * 是否正在取消录音
	 */
	private boolean isCanceling = false;

	/**
	 * 控制客户端
	 */
	private ControlClient controlClient = null;
	/**
	 * Created only in control mode; startCheckIps and stopCheckIps drive it, and its results
	 * arrive through controlClientListener.onTestResult and onTestEnd.
	 */
	private AudioStreamRequest ipChecker = null;
	/**
	 * Created only in control mode; startScanner gives it this device's IP and port, and
	 * stopScanner stops it together with upnpClient.
	 */
	private AudioRequest discoveryRequest = null;

	/**
	 * 服务端
	 */
	private ControlServer server = null;
	/**
	 * Socket of the client whose message was parsed last; parseClientData overwrites it on every
	 * message, so sendCustomDataToControl answers that client.
	 */
	private SocketHolder serverClient = null;
	private ServiceClient upnpClient = null;

	/**
	 * Made in initServer and again in startServer if stopServer cleared it; it receives
	 * serverListenerAdapter as its error callback.
	 */
	private ClientSession serverDiscovery = null;

	/**
	 * 是否已连接
	 */
	private boolean controlConnected = false;

	/**
	 * 唤醒语音等待标记
	 */
	private boolean wakeupTalkPending = false;
	/**
	 * Talk arguments stored so the RecordingListener's onRecordingStop can start the talk once
	 * wake-up recording ends; they are reset to empty strings after use.
	 */
	private String pendingTalkType;
	private String pendingLat;
	private String pendingLng;
	private String pendingCity;

	/**
	 * isLoadMode and isDataReady must both be true, and isCompileFixData false, before
	 * compileFixData does any work; isInitMode records that a model load was attempted, and
	 * isDataNeedUpdate forces the main model to recompile.
	 */
	private boolean isLoadMode = false;
	private boolean isInitMode = false;
	private boolean isCompileFixData = false;
	private boolean isDataReady = false;
	private boolean isDataNeedUpdate = false;

	/**
	 * Grammar payloads of the control/server exchange: the main protocol sent by a server, the
	 * grammar text received by a control client, and the data text that follows it.
	 */
	private String grammarMainProtocol = "";
	private String grammarMainData = "";
	private String grammarDataString = "";
	private String grammarFilePath = "";

	/**
	 * Set when an error must reach the listener; it stays set for the rest of the talk, so a later
	 * onError is delivered too, and startTalkNow clears it.
	 */
	private boolean needErrorCallback = false;

	/**
	 * 结果返回
	 */
	private boolean resultReturned;

	/**
	 * 新通道监听
	 */
	private INewChannelListener newChannelListener;

	/**
	 * 设备信息参数
	 */
	private HashMap extraInfo = new HashMap();

	/**
	 * 唤醒是否初始化
	 */
	private boolean wakeupInitDone;
	/**
	 * Non-null only while connectivityReceiver is registered, which lets unregisterConnectivity
	 * skip unregistering twice.
	 */
	private IntentFilter connectivityFilter = null;
	/**
	 * Holds at most one host address, the client that owns the talk in server mode; acceptClient
	 * fills it and result, error, stop and cancel messages clear it.
	 */
	private HashSet talkClientSet = new HashSet();

	/**
	 * Scene state from enterScene; inScene keeps app and contact tags out of compilation and lets
	 * deliverProtocol offer protocols to the full-voice center together with lastTalkResult and
	 * sceneCommandsFlag.
	 */
	private boolean sceneCommandsFlag = false;
	private boolean inScene = false;
	private String lastTalkResult = "";
	private ErrorUtil lastError;

	/**
	 * Static, so it is shared by every instance; a positive value in milliseconds makes
	 * startTalkNow post a timeout that calls stop(), and setAutoStop(false) resets it to -1.
	 */
	private static int recordingTimeout = -1;
	/**
	 * Static switch read by startTalkNow: when false, a talk that would run offline fails with
	 * -101003.
	 */
	private static boolean allowOfflineFallback = true;

	/**
	 * Selects how startTalkNow records when needRecordingStart is set: 0 and 1 start the
	 * RecordingManager (type 6 or 1), while 2 only pumps its existing queue; other values start
	 * nothing.
	 */
	public int recordingType;
	private boolean recordingActive;

	/**
	 * 激活控制中心
	 */
	private ActivateCenter activateCenter = null;
	/**
	 * Activation file and its cached content; activateFields is that content split on ';', and
	 * field 1 holds the status flag that start and wake-up paths test.
	 */
	private FileHelper activateFile = null;
	private String activateContent;
	private String[] activateFields = null;
	private AlertDialog activeDialog;
	/**
	 * Timestamps in milliseconds; each end time minus talkStartTime is logged as that channel's
	 * latency.
	 */
	private long talkStartTime;
	private long onlineEndTime;
	private long offlineEndTime;

	/**
	 * 类:VuiRecognizer;Handler 描述:VuiRecognizer内部Handler
	 * 
	 */
	private Handler handler = new Handler() {

		// Runs on the thread whose Looper created the Handler, so the pump and stop messages are
		// handled in the order they were posted.
		@Override
		public void handleMessage(Message msg) {
			LogUtil.d("RecognizerTalk",
					"handleMessage: " + getMessageName(msg.what));
			switch (msg.what) {
			/**
			 * 发送控制语法数据
			 */
			case MSG_CONTROL_SEND_GRAMMAR_MESSAGE_DELAY:
				sendControlType(controlClient, "PROTOCAL_GRAMMAR_MG_ZIP");
				break;
			/**
			 * 发送相关语法数据
			 */
			case MSG_CONTROL_SEND_GRAMMAR_DATA_MESSAGE_DELAY:
				sendControlType(controlClient, "PROTOCAL_GRAMMAR_DATA_ZIP");
				break;
			/**
			 * 录音超时
			 */
			case MSG_RECORDING_MESSAGE_DELAY:
				LogUtil.d("RecognizerTalk", "Recording Timeout");
				stop();
				break;
			/**
			 * 发送录音数据到识别引擎
			 */
			case MSG_START_RECORDING:
				if (voiceBufferHelper != null && voiceBuffer != null) {
					try {
						// The 1 ms poll keeps the Handler from blocking when no audio is queued;
						// an empty poll simply falls through to the repost.
						byte[] data = (byte[]) voiceBuffer.poll(1L,
								TimeUnit.MILLISECONDS);
						if (data != null) {
							recognizer.writePcmData(data);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						LogUtil.e("RecognizerTalk", "USC  write Buffer error!!");
					}
				} else {
					LogUtil.e("RecognizerTalk", " Voice Buffer is Null!!  "
							+ voiceBuffer);
				}
				// Reposting itself turns this case into a loop that moves one buffer per pass
				// until isRecording turns false through MSG_STOP_RECORDING or onRecognitionResult.
				if (isRecording) {
					handler.sendEmptyMessage(MSG_START_RECORDING);
				}
				break;
			/**
			 * 更改录音标志位false(停止录音)
			 */
			case MSG_STOP_RECORDING:
				// Going through the Handler means the flag changes only after pump messages
				// already queued, so no buffer is written after the loop has been told to stop.
				isRecording = false;
				break;
			/**
			 * 识别超时,取消本次识别
			 */
			case MSG_CANCEL_RECOGNIZER:
				LogUtil.d("RecognizerTalk", "MSG_CANCEL_RECOGNIZER end");
				// Clears any other pending copy so that one cancel timer cannot fire twice for the
				// same talk.
				if (handler.hasMessages(MSG_CANCEL_RECOGNIZER)) {
					handler.removeMessages(MSG_CANCEL_RECOGNIZER);
				}
				cancelTalk();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 语音缓冲区监听
	 */
	private RecordingListener recognizerListener = new RecordingListener() {

		@Override
		public void onRecordingError() {
			LogUtil.d("RecognizerTalk", "onBaseRecordingError");
		}

		@Override
		public void onRecordingStart() {
			LogUtil.d("RecognizerTalk",
					"onBaseRecordingStart...................................");
			// Type 2 is the wake-up recording; its start is reported to the wake-up listener and
			// the pump is not started.
			if (wakeupListener != null && recordingType == 2) {
				wakeupListener.onStart();
			}
			// For types other than 2, the pump starts as soon as the RecordingManager reports that
			// recording has begun.
			if (recordingType != 2) {
				isRecording = true;
				handler.sendEmptyMessage(MSG_START_RECORDING);
			}
		}

		@Override
		public void onRecordingStop() {
			LogUtil.d("RecognizerTalk",
					"onBaseRecordingStop  need start wakeup  "
							+ wakeupStartPending);
			if (wakeupListener != null) {
				wakeupListener.onStop();
			}
			// A talk asked for during wake-up recording runs now with the stored arguments; the
			// fields are then blanked so it runs only once.
			if (wakeupTalkPending) {
				LogUtil.d("RecognizerTalk", "Wakeup Stoped, Auto Start Talk");
				startTalk(pendingTalkType, pendingLat, pendingLng, pendingCity);
				pendingTalkType = pendingLat = pendingLng = pendingCity = "";
			}
			if (wakeupStartPending) {
				wakeupStartPending = false;
			}
		}
	};
	/**
	 * 语音监听
	 */
	private FullVoiceListener fullVoiceListener = new FullVoiceListener() {
		public void setSceneFreeText() {
			VuiRecognizer.this.setSceneFreeText();
		}

		public void setFullVoiceCenterListener(Object listener) {
			fullVoiceCenterListener = (FullVoiceCenterListener) listener;
		}

		public void inScene(String text, ArrayList commands,
				ArrayList fixedCommands, boolean inAppModel, boolean inHomeModel) {
			enterScene(text, commands, fixedCommands, inAppModel, inHomeModel);
		}

		public void exitScene() {
			resetSceneCommand();
		}

		public void onFullVoiceSceneMessage(String message) {
			LogUtil.d("RecognizerTalk", "onFullVoiceSceneMessage : " + message);
			if (talkListener != null) {
				talkListener.onProtocol(message);
			}
		}
	};
	/**
	 * 升级操作类
	 */
	private IUpdateOperate updateOperator = new IUpdateOperate() {
		@Override
		public void update() {
			// Checks for updates; the result comes back through updateCenterListener.onResult,
			// which also stores updateUrl.
			if (updateCenter != null) {
				LogUtil.d("RecognizerTalk", "Operate Start...");
				updateCenter.update();
			}
		}

		@Override
		public void setUpdateListener(Object listener) {
			updateListener = (IUpdateListener) listener;
		}

		@Override
		public void install() {
			installUpdate();
		}

		@Override
		public void download() {
			// Downloading needs the URL stored by a successful update check; without one the
			// listener gets -101008 instead.
			if (updateUrl != null && !updateUrl.equals("")) {
				LogUtil.d("RecognizerTalk", "download:" + updateUrl);
				if (downloadCenter != null) {
					downloadCenter.setUrl(updateUrl);
					downloadCenter.download();
				}
				return;
			}
			if (updateListener != null) {
				updateListener.onError(getErrorUtil(-101008));
			}
		}

		@Override
		public void cancel() {
			// Forgetting the URL means a later download() fails with -101008 until a new update
			// check succeeds.
			updateUrl = "";
			if (updateCenter != null) {
				updateCenter.cancel();
			}
			if (downloadCenter != null) {
				downloadCenter.cancel();
			}
			if (updateListener != null) {
				updateListener.onCancel();
			}
		}

		@Override
		public String getUpdateUrl() {
			return updateUrl;
		}

	};

	/**
	 * 控制操作类
	 */
	private IControlOperate controlOperator = new IControlOperate() {
		@Override
		public void stopScanner() {
			LogUtil.d("RecognizerTalk", "stopScanner");
			if (upnpClient == null) {
				return;
			}
			if (discoveryRequest == null) {
				return;
			}
			// Both stop calls run on a new thread so the caller does not wait for them; it reads
			// the fields on that thread after the null checks above.
			new Thread(new Runnable() {
				@Override
				public void run() {
					upnpClient.stop();
					discoveryRequest.stop();
				}
			}).start();
		}

		@Override
		public void stopMachine() {
			LogUtil.d("RecognizerTalk", "stopMachine");
			sendControlMessage(controlClient, "PROTOCAL_STOP_MACHINE", null);
			if (controlListener != null) {
				controlListener.onStopMachine();
			} else if (control3Listener != null) {
				control3Listener.onStopMachine();
			}
		}

		@Override
		public void startScanner() {
			LogUtil.d("RecognizerTalk", "startScanner mUpnpClient = " + upnpClient);
			if (upnpClient == null) {
				return;
			}
			upnpClient.start();
			if (discoveryRequest == null) {
				return;
			}
			// Tells discoveryRequest this device's IP address and the configured port.
			discoveryRequest.setServerInfo(IpAddressUtil.getIpAddress(context),
					UserPreference.port);
		}

		@Override
		public void startMachine() {
			LogUtil.d("RecognizerTalk", "startMachine");
			sendControlMessage(controlClient, "PROTOCAL_START_MACHINE", null);
			if (controlListener != null) {
				controlListener.onStartMachine();
			} else if (control3Listener != null) {
				control3Listener.onStartMachine();
			}
		}

		@Override
		public void setControlListener(Object listener) {
			LogUtil.d("RecognizerTalk", "setControlListener");
			if (listener == null) {
				return;
			}
			if (listener instanceof IControlListener) {
				// Stores the listener by interface; an object of another type is ignored and
				// leaves both fields as they were.
				controlListener = (IControlListener) listener;
			} else if (listener instanceof IControl3Listener) {
				control3Listener = (IControl3Listener) listener;
			}
		}

		@Override
		public void doControl(ControlKey key) {
			LogUtil.d("RecognizerTalk", "doControl key" + key);
			// Translates the key into its protocol type name, which the server side turns back
			// into the same ControlKey in parseClientData.
			String controlKey = null;
			if (key.equals(ControlKey.Back)) {
				controlKey = "PROTOCAL_BACK_ACTION";
			} else if (key.equals(ControlKey.Up)) {
				controlKey = "PROTOCAL_UP_ACTION";
			} else if (key.equals(ControlKey.Down)) {
				controlKey = "PROTOCAL_DOWN_ACTION";
			} else if (key.equals(ControlKey.Left)) {
				controlKey = "PROTOCAL_LETF_ACTION";
			} else if (key.equals(ControlKey.Right)) {
				controlKey = "PROTOCAL_RIGHT_ACTION";
			} else if (key.equals(ControlKey.Center)) {
				controlKey = "PROTOCAL_CENTER_ACTION";
			} else if (key.equals(ControlKey.Home)) {
				controlKey = "PROTOCAL_HOME_ACTION";
			} else if (key.equals(ControlKey.Menu)) {
				controlKey = "PROTOCAL_MENU_ACTION";
			}
			sendControlMessage(controlClient, controlKey, null);
			// The local listener is notified right after the message is sent; it does not wait for
			// any reply from the server.
			if (controlListener != null) {
				controlListener.onControlDone(key);
			} else if (control3Listener != null) {
				control3Listener.onControlDone(key);
			}
		}

		@Override
		public void disconnect() {
			LogUtil.d("RecognizerTalk", "disconnect");
			if (controlClient == null) {
				return;
			}
			controlClient.disconnect();
		}

		@Override
		public void connect(String destIp) {
			LogUtil.d("RecognizerTalk", "connect ip:" + destIp + ";port:"
					+ UserPreference.port);
			if (controlClient == null) {
				return;
			}
			// Connection outcome arrives in controlClientListener.onConnectResult; a result of 0
			// there requests the server's grammar.
			controlClient.connect(destIp, UserPreference.port,
					controlClientListener);
			// Clearing these makes the grammar data from this server compile again once it arrives
			// and setUserData marks it ready.
			isCompileFixData = false;
			isDataReady = false;
		}

		@Override
		public void sendCustomDataToServer(String customData) {
			LogUtil.d("RecognizerTalk", "sendCustomDataToServer:" + customData);
			sendControlMessage(controlClient, "PROTOCAL_CUSTOMER_DATA",
					customData);
		}

		@Override
		public void startCheckIps(ArrayList ips) {
			LogUtil.d("RecognizerTalk", "startCheckIps");
			if (ipChecker == null) {
				return;
			}
			int port = UserPreference.port;
			// The configured port is used for both port arguments; replies arrive through
			// onTestResult and onTestEnd.
			ipChecker.setStreamConfig(port, port, ips,
					UserPreference.checkIpsConfig);
		}

		@Override
		public void stopCheckIps() {
			LogUtil.d("RecognizerTalk", "stopCheckIps");
			if (ipChecker == null) {
				return;
			}
			ipChecker.stop();
		}

		@Override
		public void doVolume(String command, String param) {
			LogUtil.d("RecognizerTalk", "doVolume action:" + command
					+ "; param:" + param);
			command = command == null ? "" : command;
			param = param == null ? "" : param;
			// Command and parameter travel as one string joined by "###"; for example ("up", "5")
			// becomes "up###5", which the server splits back into command "up" and parameter "5".
			String data = command + "###" + param;
			sendControlMessage(controlClient, "PROTOCAL_VOLUME_OP", data);
			if (controlListener != null) {
				controlListener.onVolumeDone(command, param);
			} else if (control3Listener != null) {
				control3Listener.onVolumeDone(command, param);
			}
		}

		@Override
		public void doChannel(String command, String param) {
			LogUtil.d("RecognizerTalk", "doChannel action:" + command
					+ "; param:" + param);
			command = command == null ? "" : command;
			param = param == null ? "" : param;
			String data = command + "###" + param;
			sendControlMessage(controlClient, "PROTOCAL_CHANNEL_OP", data);
			if (controlListener != null) {
				controlListener.onChannelDone(command, param);
			} else if (control3Listener != null) {
				control3Listener.onChannelDone(command, param);
			}
		}

		@Override
		public void setName(String name) {
			setUserName(name);
		}

	};

	/**
	 * 服务操作类
	 */
	private IServerOperate serverOperator = new IServerOperate() {
		@Override
		public void stopServer() {
			LogUtil.d("RecognizerTalk", "stopServer");
			// The fields are cleared so that the next startServer builds fresh instances.
			if (server != null) {
				server.stop();
				server = null;
			}
			if (serverDiscovery != null) {
				serverDiscovery.stop();
				serverDiscovery = null;
			}
		}

		@Override
		public void startServer() {
			LogUtil.d("RecognizerTalk", "startServer");
			// startServer builds the server and discovery objects only when missing, so calling it
			// again reuses them.
			if (server == null) {
				server = new ControlServer(UserPreference.vendor);
			}
			server.start(UserPreference.port, serverListenerAdapter);
			if (serverDiscovery == null) {
				serverDiscovery = new ClientSession(context,
						UserPreference.vendor);
			}
			// serverListenerAdapter receives accepted clients, disconnects, start results and
			// incoming messages for both objects.
			serverDiscovery.setErrorCallback(serverListenerAdapter);
		}

		@Override
		public void setServerListener(Object listener) {
			LogUtil.d("RecognizerTalk", "setServerListener");
			if (listener == null) {
				return;
			}
			if (listener instanceof IServerListener) {
				serverListener = (IServerListener) listener;
			} else if (listener instanceof IServer3Listener) {
				server3Listener = (IServer3Listener) listener;
			}
		}

		@Override
		public boolean hasControlConnected() {
			return controlConnected;
		}

		@Override
		public String getServerIpAddress() {
			return IpAddressUtil.getIpAddress(context);
		}

		@Override
		public void sendCustomDataToControl(String customData) {
			sendServerMessage(serverClient, "PROTOCAL_CUSTOMER_DATA",
					customData);
		}

		@Override
		public void setName(String name) {
			setUserName(name);
		}
	};

	/**
	 * 唤醒操作类
	 */
	private IWakeupOperate wakeupOperator = new IWakeupOperate() {
		@Override
		public void setWakeupListener(Object listener) {
			LogUtil.d("RecognizerTalk", "setWakeupListener");
			if (listener != null && listener instanceof IWakeupListener) {
				wakeupListener = (IWakeupListener) listener;
				// If wake-up finished initialising before this listener was set, onInitDone is
				// replayed so it still learns the engine is ready.
				if (wakeupInitDone) {
					wakeupListener.onInitDone();
				}
				return;
			}
		}

		@Override
		public void startWakeup() {
			LogUtil.d("RecognizerTalk", "startWakeup");
			if (wakeupRecognizer != null) {
				wakeupRecognizer.start();
			}
		}

		@Override
		public void stopWakeup() {
			LogUtil.d("RecognizerTalk", "stopWakeup: " + needRecordingStart
					+ " mRecordingType:" + recordingType);
			if (wakeupRecognizer != null) {
				wakeupRecognizer.stop();
			}
		}

		@Override
		public void cancelWakeup() {
			LogUtil.d("RecognizerTalk", "cancelWakeup");
			if (wakeupRecognizer != null) {
				wakeupRecognizer.cancel();
			}
		}

		@Override
		public void setCommandData(List commandList) {
			LogUtil.d("RecognizerTalk", "setCommandData: command "
					+ commandList);
			if (wakeupRecognizer != null) {
				wakeupRecognizer.setCommandData(commandList);
			}
		}

		@Override
		public List getCommandData() {
			LogUtil.d("RecognizerTalk", "setCommandData");
			if (wakeupRecognizer != null) {
				return wakeupRecognizer.getCommandData();
			}
			return null;
		}

		@Override
		public void setBenchmark(double bench) {
			LogUtil.d("RecognizerTalk", "setBenchmark:mark " + bench);
			if (wakeupRecognizer != null) {
				wakeupRecognizer.setBenchmark(bench);
			}
		}

		@Override
		public void setFarFeild(boolean isFarFeild) {
			if (wakeupRecognizer != null) {
				wakeupRecognizer.setFarField(isFarFeild);
			}
		}

		@Override
		public void init() {
			LogUtil.d("RecognizerTalk", "init");
			if (wakeupRecognizer != null) {
				wakeupRecognizer.init();
			}
		}
	};

	/**
	 * 通道操作类
	 */
	private INewChannelOperate newChannelOperator = new INewChannelOperate() {
		@Override
		public void setListener(Object listener) {
			newChannelListener = (INewChannelListener) listener;
		}

		@Override
		public void stateChanged(int stateFlag) {
			// Flag 1 means connected, 2 disconnected and 3 a receiver error, which is only logged;
			// the role is chosen by vuiType.
			if ("VUI_TYPE_CONTROL".equals(UserPreference.vuiType)) {
				LogUtil.i("RecognizerTalk", "--stateChanged--Client" + stateFlag);
				if (stateFlag == 1) {
					LogUtil.d("RecognizerTalk", "New Channel Client connect : "
							+ stateFlag);
					if (controlListener != null) {
						controlListener.onConnectResult(0);
					} else if (control3Listener != null) {
						control3Listener.onConnectResult(0);
					}
					// Once the new channel is up, the client asks the server for its grammar, just
					// as onConnectResult does for a socket.
					sendControlType(controlClient, "PROTOCAL_GRAMMAR_MG_ZIP");
				} else if (stateFlag == 2) {
					LogUtil.d("RecognizerTalk",
							"New Channel Client disconnect :" + stateFlag);
					if (controlListener != null) {
						controlListener.onDisconnect(2);
					} else if (control3Listener != null) {
						control3Listener.onDisconnect(getErrorUtil(2));
					}
				} else if (stateFlag == 3) {
					LogUtil.d("RecognizerTalk",
							"New Channel receiver state error:" + stateFlag);
				}
			} else if ("VUI_TYPE_SERVER".equals(UserPreference.vuiType)) {
				LogUtil.i("RecognizerTalk", "--stateChanged--Server" + stateFlag);
				if (stateFlag == 1) {
					LogUtil.d("RecognizerTalk", "New Channel Server connect : "
							+ stateFlag);
					// Server side tracks the connection for hasControlConnected; no client address
					// is known on the new channel, so an empty string or null is passed.
					controlConnected = true;
					if (serverListener != null) {
						serverListener.onConnectClient("");
					} else if (server3Listener != null) {
						server3Listener.onConnectClient(null);
					}
				} else if (stateFlag == 2) {
					LogUtil.d("RecognizerTalk",
							"New Channel Server disconnect : " + stateFlag);
					controlConnected = false;
					if (serverListener != null) {
						serverListener.onDisconnectClient("");
					} else if (server3Listener != null) {
						server3Listener.onDisconnectClient(null);
					}
				} else if (stateFlag == 3) {
					LogUtil.d("RecognizerTalk",
							"New Channel receiver state error:" + stateFlag);
				}
			}
		}

		@Override
		public void parseReceiveData(String data) {
			// Data on the new channel goes to the same parsers as socket data; the server parser
			// gets a null holder, so the host name stays empty and acceptClient always accepts it.
			if ("VUI_TYPE_CONTROL".equals(UserPreference.vuiType)) {
				LogUtil.i("RecognizerTalk", "--parseReceiveData--Client" + data);
				parseControlData(data);
			} else if ("VUI_TYPE_SERVER".equals(UserPreference.vuiType)) {
				LogUtil.i("RecognizerTalk", "--parseReceiveData--Server" + data);
				parseClientData(null, data);
			}
		}
	};

	/**
	 * 语法操作类
	 */
	private IGrammarOperate grammarOperator = new IGrammarOperate() {
		@Override
		public void setGrammarListener(Object listener) {
			grammarListener = (IGrammarListener) listener;
		}

		@Override
		public void resetModel(String tag, String path) {
			resetGrammarModel(tag, path);
		}

		@Override
		public ArrayList getAllTags() {
			if (grammarStruct != null) {
				return grammarStruct.getTagNames();
			}
			return null;
		}

		@Override
		public void setModel(ArrayList items) {
			setModelList(items);
		}

		@Override
		public void setCustomUserData(boolean inMainMode, HashMap data) {
			applyCustomUserData(inMainMode, data);
		}
	};

	/**
	 * 类:VuiRecognizer;识别回调 描述:识别结果回调类
	 * 
	 */
	private RecognizerListener recognizerCallback = new RecognizerListener() {
		/**
		 * 在线语音识别回调
		 */
		@Override
		public String onlineTrans2Protocol(String whichService, String result) {
			LogUtil.d("RecognizerTalk", "onlineTrans2Protocol: type "
					+ whichService + ", result " + result);
			// Online latency is measured from onRecordingStart to this callback and logged in
			// milliseconds.
			onlineEndTime = System.currentTimeMillis();
			USCLogPush.addVoiceLog("onlineTime",
					onlineEndTime - talkStartTime + "");
			// In fake status the recognizer's result is ignored and the fixed no-result protocol
			// is returned; the protocol then comes from the OnlinePvrThread started by
			// startSession.
			if (UserPreference.vuiStatus.equals("VUI_STATUS_FAKE")) {
				return UserPreference.onlineNoResultProtocol;
			}
			// cleanRecognizedText strips tags and most punctuation; an empty outcome goes to the
			// else branch and is reported as NO_RESULT.
			onlineResultText = cleanRecognizedText(result);
			String protocolResult = "";
			if (onlineResultText != null && !onlineResultText.equals("")) {
				if ("TYPE_CONTACT".equals(whichService)
						|| "TYPE_APP".equals(whichService)
						&& grammarStruct.matchesGrammarItem("Apps",
								onlineResultText)) {

					protocolResult = toFreeTextProtocol(onlineResultText);
				}

				// When no free-text protocol was produced, the local grammar is tried without tags
				// to map the text to a command protocol.
				if (protocolResult == null || protocolResult.equals("")) {
					protocolResult = grammarStruct
							.transToProtocolNoTag(onlineResultText);
					// A free-text request keeps a grammar match only if it contains a "confirm"
					// item; otherwise the text is wrapped as plain free text.
					if ("TYPE_FREETEXT".equals(whichService)
							&& (protocolResult == null
									|| protocolResult.equals("") || protocolResult
										.indexOf("\"confirm\"") < 0)) {
						protocolResult = toFreeTextProtocol(onlineResultText);
					}
				}
			} else {
				// Empty text becomes the NO_RESULT marker, which notifyTalkResult later delivers
				// as an empty result.
				onlineResultText = "NO_RESULT";
				protocolResult = UserPreference.onlineNoResultProtocol;
			}
			// In pure online mode the online text counts as the talk's output and the online
			// protocol is chosen; in mix or offline mode this callback leaves the choice to the
			// offline callback.
			if ("MODE_ONLINE".equals(recognizeMode)) {
				hasRecognizerOutput = true;
				useOfflineProtocol = false;
			} else if ("MODE_MIX".equals(recognizeMode)
					|| "MODE_OFFLINE".equals(recognizeMode)) {

			}
			LogUtil.d("RecognizerTalk", "onlineTrans2Protocol: "
					+ protocolResult);
			// Text is reported before the protocol; the protocol itself follows through
			// onPVRResult.
			notifyTalkResult();
			return protocolResult;
		}

		@Override
		public String offlineTrans2Protocol(String whichService, String result) {
			LogUtil.d("RecognizerTalk", "offlineTrans2Protocol: type "
					+ whichService + ", result " + result);
			offlineEndTime = System.currentTimeMillis();
			USCLogPush.addVoiceLog("offlineTime",
					offlineEndTime - talkStartTime + "");
			if (UserPreference.vuiStatus.equals("VUI_STATUS_FAKE")) {
				return UserPreference.offlineNoResultProtocol;
			}
			String resultsString = null;
			String[] results = result.split("\\n");
			if (results != null && results.length >= 2) {
				resultsString = results[0];
				for (int i = 1; i < results.length - 1; i++) {
					resultsString = resultsString + "\n";
					String temp = results[i];
					if (temp != null && temp.length() > 0) {
						int index = temp.indexOf("</");
						if (index >= 0 && index < temp.length()) {
							temp = temp.substring(index, temp.length());
							resultsString = resultsString + temp;
						}
					}
				}
			} else {
				resultsString = result;
			}
			// Any offline callback counts as output, so onPVRResult can act from here on even if
			// the text was empty.
			offlineResultText = cleanRecognizedText(resultsString);
			hasRecognizerOutput = true;
			String formatResult = offlineResultText;
			String protocolResult = "";
			if (offlineResultText != null && !offlineResultText.equals("")) {
				if (("TYPE_CONTACT".equals(whichService) && grammarStruct
						.matchesGrammarItem("Contact", offlineResultText))
						|| ("TYPE_APP".equals(whichService) && grammarStruct
								.matchesGrammarItem("Apps", offlineResultText))) {
					protocolResult = toFreeTextProtocol(offlineResultText);
				}

				if (protocolResult == null || protocolResult.equals("")) {
					// The grammar is given the raw recognizer result, not the cleaned text,
					// because transToProtocol works on the tagged form.
					protocolResult = grammarStruct.transToProtocol(result);
					if (protocolResult == null
							|| protocolResult.equals("")
							|| GrammarStruct.RESULT_EMPTY
									.equals(protocolResult)) {
						offlineResultText = "NO_RESULT";
						protocolResult = UserPreference.offlineNoResultProtocol;
					} else if (GrammarStruct.RESULT_UNRELIABLE
							.equals(protocolResult)) {
						offlineResultText = "UNRELIABLE_RESULT";
						protocolResult = UserPreference.offlineUnreliableProtocol;
					} else if (GrammarStruct.RESULT_ERROR
							.equals(protocolResult)) {
						offlineResultText = "ERROR_RESULT";
						protocolResult = UserPreference.offlineErrorProtocol;
					} else if ("TYPE_FREETEXT".equals(whichService)
							&& protocolResult
									.indexOf("\"confirm\"") < 0) {
						offlineResultText = "NO_RESULT";
						protocolResult = UserPreference.offlineNoResultProtocol;
					}
				}
			} else {
				offlineResultText = "NO_RESULT";
				protocolResult = UserPreference.offlineNoResultProtocol;
			}

			// Mix mode prefers the offline protocol only when it is a real match; any of the three
			// fallback protocols hands the choice back to the online result.
			if ("MODE_ONLINE".equals(recognizeMode)) {
				useOfflineProtocol = false;
			} else if ("MODE_MIX".equals(recognizeMode)) {
				if (UserPreference.offlineNoResultProtocol
						.equals(protocolResult)
						|| UserPreference.offlineUnreliableProtocol
								.equals(protocolResult)
						|| UserPreference.offlineErrorProtocol
								.equals(protocolResult)) {
					useOfflineProtocol = false;
				} else {
					useOfflineProtocol = true;
				}
			} else if ("MODE_OFFLINE".equals(recognizeMode)) {
				useOfflineProtocol = true;
			}

			// getFormatProtocol passes the cleaned text to DataTool.formatString with the protocol
			// as the format.
			formatResult = getFormatProtocol(protocolResult,
					formatResult);
			if (formatResult != null
					&& !formatResult.equals("")
					&& !offlineResultText.equals("NO_RESULT")) {
				// Takes the quoted value after the "text" key, or after "message" when there is no
				// "text"; for {"text":"hello"} the quotes sit at 8 and 14, giving "hello", while
				// an empty value leaves the text unchanged.
				String key = "\"text\"";
				int index = formatResult.indexOf(key);
				if (index < 0) {
					key = "\"message\"";
					index = formatResult.indexOf(key);
				}
				if (index >= 0) {
					String quotationMarks = "\"";
					int first = formatResult.indexOf(quotationMarks, index
							+ key.length());
					int last = formatResult.indexOf(quotationMarks,
							first + quotationMarks.length());
					if (last > first + quotationMarks.length()) {
						offlineResultText = formatResult.substring(first
								+ quotationMarks.length(), last);
					}
				}
			}

			LogUtil.d("RecognizerTalk", "offlineTrans2Protocol: " + formatResult);
			notifyTalkResult();
			return formatResult;
		}

		@Override
		public void onRecognitionParticalResult(String result) {
			LogUtil.d("RecognizerTalk", "onRecognitionParticalResult");
			if (talkListener != null) {
				talkListener.onPartialResult(result);
			}
		}

		@Override
		public void onRecognitionResult(int type, String result) {
			LogUtil.d("RecognizerTalk", "onRecognitionResult: recognizer "
					+ type + ", result " + result);
			// Final recognition ends the PCM pump loop on its next pass.
			isRecording = false;
		}

		/**
		 * pvr结果回调
		 */
		@Override
		public void onPVRResult(int type, String result) {
			LogUtil.d("RecognizerTalk", "onPVRResult recognizer: " + type
					+ ", result: " + result);
			if (UserPreference.vuiStatus.equals("VUI_STATUS_FAKE")) {
				return;
			}
			LogUtil.d("RecognizerTalk", "onPVRResult mUseOfflineProtocal="
					+ useOfflineProtocol + "; mRecognizerOutput="
					+ hasRecognizerOutput);
			String temp = result == null ? "" : result;
			// A null or empty result becomes "NO_RESULT", so each channel's field is non-empty
			// once its callback has run.
			String protocolResult = temp.equals("") ? "NO_RESULT" : temp;

			// Type 1 is the online channel and type 2 the offline one; the latest result of each
			// is kept until the next talk resets both.
			switch (type) {
			case 1:
				onlinePvrResult = protocolResult;
				break;
			case 2:
				offlinePvrResult = protocolResult;
				break;
			default:
				break;
			}

			// Nothing is delivered until a trans2Protocol callback has set hasRecognizerOutput;
			// the channel is then chosen by useOfflineProtocol.
			if (hasRecognizerOutput) {
				if (useOfflineProtocol) {
					/**
					 * 使用离线协议
					 */
					if (!TextUtils.isEmpty(offlinePvrResult)) {
						deliverProtocol(offlinePvrResult);
					} else {
						if (!"#ORIGIN_OFFLINE_PROTOCOL#".equals(offlinePvrResult)) {
							deliverError(new ErrorUtil(
									Integer.MIN_VALUE,
									"\u79bb\u7ebf\u8bc6\u522b\u534f\u8bae\u7ed3\u679c\u4e3a\u7a7a\uff01"));
						}
					}
				} else {
					/**
					 * 使用在线协议
					 */
					if (!TextUtils.isEmpty(onlinePvrResult)) {
						deliverProtocol(onlinePvrResult);
					} else {
						// An online error seen earlier is delivered at once; otherwise
						// needErrorCallback is set so the next onError delivers.
						if (lastError != null) {
							deliverError(lastError);
						} else {
							needErrorCallback = true;
						}
					}
				}
			}
		}

		/**
		 * 音量更新回调
		 */
		@Override
		public void onUpdateVolume(int volume) {
			// Volume is forwarded only between onTalkStart and onTalkStop.
			if (isTalking) {
				onVolumeChanged(volume);
			}
		}

		/**
		 * 开始录音回调
		 */
		@Override
		public void onRecordingStart() {
			LogUtil.d("RecognizerTalk", "onRecordingStart");
			USCLogPush.pushEventLog(context);
			// Start time for the latency logs of both channels.
			talkStartTime = System.currentTimeMillis();
			onTalkRecordingStart();
		}

		/**
		 * 录音停止回调
		 */
		@Override
		public void onRecordingStop() {
			LogUtil.d("RecognizerTalk", "onRecordingStop");
			onTalkRecordingStop();
		}

		/**
		 * VAD(语音活动检测)时间超时--录音超时回调
		 */
		@Override
		public void onVADTimeout() {
			LogUtil.d("RecognizerTalk", "onVADTimeout");
			// The fixed recording timeout is dropped because VAD has already ended the speech.
			if (handler.hasMessages(MSG_RECORDING_MESSAGE_DELAY)) {
				handler.removeMessages(MSG_RECORDING_MESSAGE_DELAY);
			}
			// With auto stop disabled the talk continues after a VAD timeout until the caller
			// stops it.
			if (autoStopEnabled) {
				VuiRecognizer.this.stop();
			}
		}

		@Override
		public void onError(int type, ErrorUtil errorcode) {
			LogUtil.e("RecognizerTalk", "onError recognizer:" + type + "; "
					+ errorcode);
			if (UserPreference.vuiStatus.equals("VUI_STATUS_FAKE")) {
				return;
			}
			// Type 1 (online) always records the error but reports it only after output arrived;
			// type 2 (offline) reports only in mix or offline mode before any output; other types
			// always report.
			switch (type) {
			case 1:
				lastError = errorcode;
				if (hasRecognizerOutput) {
					needErrorCallback = true;
				}
				break;
			case 2:
				if ("MODE_MIX".equals(recognizeMode)
						|| "MODE_OFFLINE".equals(recognizeMode)) {
					if (!hasRecognizerOutput) {
						needErrorCallback = true;
					}
				}
				break;
			default:
				needErrorCallback = true;
				break;
			}
			// deliverError still ignores the error when a protocol or error was already delivered
			// for this talk.
			if (needErrorCallback) {
				if (errorcode != null) {
					deliverError(errorcode);
				}
			}
		}

		@Override
		public void onModelLoaded() {
			LogUtil.d("RecognizerTalk", "onModelLoaded");
		}

		/**
		 * 初始化完成回调
		 */
		@Override
		public void onInitDone() {
			LogUtil.d("RecognizerTalk", "onInitDone");
			if (talkListener != null) {
				talkListener.onInitDone();
			}
			/**
			 * 读取保存于本地的用户自定义数据
			 */
			loadGrammarData();

			// Models are loaded after the grammar and resume data, because initModel uses the
			// saved paths in grammarPaths.
			initModel();
			LogUtil.d("RecognizerTalk", "isInitMode: " + isInitMode);
			// isInitMode is set only when initModel actually asked the recognizer to load models.
			if (isInitMode && talkListener != null) {
				talkListener.onModelLoaded();
			}
			// Compiles only if user data has already arrived; otherwise setUserData triggers the
			// compile later.
			compileFixData();
		}

		@Override
		public void onCancel() {
			LogUtil.d("RecognizerTalk", "onCancel: isCancel=" + isCanceling);
			// Only cancels started through cancel() are reported; internal cancels from
			// deliverProtocol leave the flag clear and stay silent.
			if (isCanceling) {
				isCanceling = false;
				/**
				 * 回调识别取消方法
				 */
				onTalkCancel();
			}
		}

	};
	private ResultCallback3 controlClientListener = new ResultCallback3() {

		@Override
		public void onConnectResult(int result, String errorMsg) {
			LogUtil.d("RecognizerTalk", "onConnectResult result:" + result
					+ "; msg:" + errorMsg);
			if (controlListener != null) {
				controlListener.onConnectResult(result);
			} else if (control3Listener != null) {
				control3Listener.onConnectResult(result);
			}
			// On a successful connection the client immediately asks the server for its grammar in
			// compressed form.
			if (result == 0) {
				sendControlType(controlClient, "PROTOCAL_GRAMMAR_MG_ZIP");
			}
		}

		/**
		 * 接收服务端发送的数据并解析
		 */
		@Override
		public void onReceived(String buffer) {
			LogUtil.d("RecognizerTalk", "onReceived = " + buffer);
			parseControlData(buffer);
		}

		@Override
		public void onDisconnect(int result) {
			LogUtil.d("RecognizerTalk", "IClientListener onDisconnect result:"
					+ result);
			if (controlListener != null) {
				controlListener.onDisconnect(result);
			} else if (control3Listener != null) {
				control3Listener.onDisconnect(getErrorUtil(result));
			}
		}

		@Override
		public void onScanResult(int result, String ip, HashMap params) {
			String uuid = "";
			if (params != null && params.get("UUID") != null) {
				uuid = (String) params.get("UUID");
			}
			String name = "";
			if (params != null && params.get("NAME") != null) {
				name = (String) params.get("NAME");
			}
			LogUtil.d("RecognizerTalk", "onScanResult result:" + result
					+ "; name:" + name + "; host:" + ip);
			if (controlListener != null) {
				// Only scan result code 6 is passed on as a found device; other codes are only
				// logged.
				if (result == 6) {
					controlListener.onScannerResult(ip == null ? "" : ip, name);
				}
			} else if (control3Listener != null) {
				if (result == 6) {
					DeviceInfo device = new DeviceInfo();
					device.setUUID(uuid);
					device.setHost(ip == null ? "" : ip);
					device.setFriendlyName(name);
					control3Listener.onScannerResult(device);
				}
			}
		}

		@Override
		public void onInitTestError() {
		}

		@Override
		public void onTestResult(String ip, HashMap params, boolean isTalking) {
			String uuid = "";
			if (params != null && params.get("UUID") != null) {
				uuid = (String) params.get("UUID");
			}
			String name = "";
			if (params != null && params.get("NAME") != null) {
				name = (String) params.get("NAME");
			}
			LogUtil.d("RecognizerTalk", "onTestResult ip:" + ip + "; name:"
					+ name + "; exist:" + isTalking);
			if (controlListener != null) {
				controlListener.onCheckResult(ip, isTalking, name);
			} else if (control3Listener != null) {
				DeviceInfo device = new DeviceInfo();
				device.setUUID(uuid);
				device.setHost(ip == null ? "" : ip);
				device.setFriendlyName(name);
				control3Listener.onCheckResult(device, isTalking);
			}
		}

		@Override
		public void onTestEnd() {
			if (controlListener != null) {
				controlListener.onTestEnd();
			} else if (control3Listener != null) {
				control3Listener.onCheckEnd();
			}
		}

		@Override
		public void onReceiveHeartBeatTime(long time) {
			if (control3Listener != null) {
				control3Listener.onReceivedHeartBeatTime(time);
			}
		}
	};

	private ErrorCallback serverListenerAdapter = new ErrorCallback() {

		@Override
		public void onDisconnect(SocketHolder holder, String result) {
			LogUtil.d("RecognizerTalk",
					"IServerListener onDisconnect : "
							+ result
							+ ";address : "
							+ holder.getSocket().getInetAddress()
									.getHostAddress() + "onTalkClient size : "
							+ talkClientSet.size());
			// If the host that disconnected held the talk lock, the talk is failed with -101010;
			// any other host is only reported to the server3 listener.
			if (talkClientSet.contains(holder.getSocket().getInetAddress()
					.getHostAddress())) {
				if (talkListener != null) {
					talkListener.onError(getErrorUtil(-101010));
				}
			} else {
				if (server3Listener != null) {
					HashMap params = holder.getParams();
					String uuid = "";
					if (params != null && params.get("UUID") != null) {
						uuid = (String) params.get("UUID");
					}
					String name = "";
					if (params != null && params.get("NAME") != null) {
						name = (String) params.get("NAME");
					}
					DeviceInfo device = new DeviceInfo();
					device.setUUID(uuid);
					device.setHost(holder.getSocket().getInetAddress()
							.getHostAddress());
					device.setFriendlyName(name);
					server3Listener.onSingleTalk(device,
							"PROTOCAL_STOP_RECORDING");
				}
			}
			// Any disconnect releases the talk lock and marks the server as unconnected, whichever
			// client left.
			talkClientSet.clear();
			controlConnected = false;
			if (serverListener != null) {
				serverListener.onDisconnectClient(holder.getSocket()
						.getInetAddress().getHostAddress());
			} else if (server3Listener != null) {
				HashMap params = holder.getParams();
				String uuid = "";
				if (params != null && params.get("UUID") != null) {
					uuid = (String) params.get("UUID");
				}
				String name = "";
				if (params != null && params.get("NAME") != null) {
					name = (String) params.get("NAME");
				}
				DeviceInfo device = new DeviceInfo();
				device.setUUID(uuid);
				device.setHost(holder.getSocket().getInetAddress()
						.getHostAddress());
				device.setFriendlyName(name);
				server3Listener.onDisconnectClient(device);
			}
		}

		@Override
		public void onAcceptedClient(SocketHolder holder) {
			LogUtil.d(
					"RecognizerTalk",
					"IServerListener onAcceptedClient;address : "
							+ holder.getSocket().getInetAddress()
									.getHostAddress());
			controlConnected = true;
			if (serverListener != null) {
				serverListener.onConnectClient(holder.getSocket()
						.getInetAddress().getHostAddress());
			} else if (server3Listener != null) {
				HashMap params = holder.getParams();
				String uuid = "";
				if (params != null && params.get("UUID") != null) {
					uuid = (String) params.get("UUID");
				}
				String name = "";
				if (params != null && params.get("NAME") != null) {
					name = (String) params.get("NAME");
				}
				DeviceInfo device = new DeviceInfo();
				device.setUUID(uuid);
				device.setHost(holder.getSocket().getInetAddress()
						.getHostAddress());
				device.setFriendlyName(name);
				server3Listener.onConnectClient(device);
			}
		}

		@Override
		public void onStartResult(int result, String msg) {
			LogUtil.d("RecognizerTalk", "onStartResult result:" + result
					+ "; msg:" + msg);
			if (serverListener != null) {
				// Start failures 1, 2 and 3 map to -101004, -101005 and -101006; other values,
				// including success, send nothing.
				switch (result) {
				case 1:
					serverListener.onError(-101004, msg);
					break;
				case 2:
					serverListener.onError(-101005, msg);
					break;
				case 3:
					serverListener.onError(-101006, msg);
					break;
				default:
					break;
				}
			} else if (server3Listener != null) {
				switch (result) {
				case 1:
					server3Listener.onError(getErrorUtil(-101004));
					break;
				case 2:
					server3Listener.onError(getErrorUtil(-101005));
					break;
				case 3:
					server3Listener.onError(getErrorUtil(-101006));
					break;
				default:
					break;
				}
			}
		}

		@Override
		public void onScannedByDevice(InetAddress host, HashMap params) {
			String strIp = host == null ? "null" : host.getHostAddress();
			String strName = params == null ? ""
					: (String) params.get("NAME");
			LogUtil.d("RecognizerTalk", "onScannedByDevice host:" + strName
					+ "; ip:" + strIp);
		}

		@Override
		public void onReceived(SocketHolder holder, HashMap params,
				String buffer) {
			LogUtil.d("RecognizerTalk", "onReceived = " + buffer);
			if (holder == null) {
				return;
			}
			parseClientData(holder, buffer);

		}
	};
	/**
	 * 唤醒结果回调
	 */
	private WakeUpRecognitionListener wakeupRecognitionListener = new WakeUpRecognitionListener() {
		@Override
		public void onError(ErrorUtil error) {
			LogUtil.d("RecognizerTalk",
					"mWakeUpRecognitionListener.onError:error " + error);
			if (wakeupListener != null) {
				wakeupListener.onError(error);
			}
		}

		@Override
		public void onInitDone() {
			LogUtil.d("RecognizerTalk", "mWakeUpRecognitionListener.onInitDone");
			wakeupInitDone = true;
			if (wakeupListener != null) {
				wakeupListener.onInitDone();
			}
		}

		@Override
		public void onStart() {
			LogUtil.d("RecognizerTalk", "mWakeUpRecognitionListener.onStart");
			if (wakeupListener != null) {
				wakeupListener.onStart();
			}
		}

		@Override
		public void onStop() {
			LogUtil.d("RecognizerTalk", "mWakeUpRecognitionListener.onStop");
			if (wakeupListener != null) {
				wakeupListener.onStop();
			}
		}

		@Override
		public void onSuccess(String result) {
			LogUtil.d("RecognizerTalk",
					"mWakeUpRecognitionListener.onSuccess: result " + result);
			if (UserPreference.activateSwitch.equals("ON")) {
				if (activateFields != null && activateFields.length >= 1 ) {
					LogUtil.d("RecognizerTalk",
							"activate fileContent[1] :" + activateFields[1]);
					if (activateFields[1].equals("0")) {
						notifyWakeupSuccess(result);
					} else {
						handleWakeupResult(result);
					}
				} else {
					handleWakeupResult(result);
				}
			} else {
				notifyWakeupSuccess(result);
			}
		}
	};

	/**
	 * 升级回调
	 */
	private cn.gardario.common.update.IUpdateListener updateCenterListener = new cn.gardario.common.update.IUpdateListener() {

		@Override
		public void onUpdateStart() {
			LogUtil.d("RecognizerTalk", "onUpdateStart " + updateListener);
			if (updateListener != null) {
				updateListener.onUpdateStart();
			}
		}

		@Override
		public void onResult(String json) {
			LogUtil.d("RecognizerTalk", "onResult:" + json);
			JSONObject root = JsonTool.parseToJSONObject(json);
			if (root != null) {
				int rc = JsonTool.getJsonValue(root, "rc", -1);
				// rc 0 carries version, change note and download URL; any other rc is passed on
				// with the server's message.
				if (rc == 0) {
					String version = JsonTool.getJsonValue(root, "version", "");
					String note = JsonTool.getJsonValue(root, "change", "");
					updateUrl = JsonTool.getJsonValue(root, "url", "");
					if (updateListener != null) {
						updateListener.onUpdateResult(version, note);
					}

				} else {
					String message = JsonTool.getJsonValue(root, "message", "");
					if (updateListener != null) {
						updateListener.onError(new ErrorUtil(rc, message));
					}
				}
			} else {
				if (updateListener != null) {
					updateListener.onError(getErrorUtil(-101007));
				}
			}
		}

		@Override
		public void onError(ErrorUtil error) {
			LogUtil.d("RecognizerTalk", "onError:" + error.code + ";"
					+ error.message);
			if (updateListener != null) {
				updateListener.onError(error);
			}
		}
	};

	/**
	 * 下载回调
	 */
	private IDownloadListener downloadListener = new IDownloadListener() {
		@Override
		public void onProgress(long totalSize, long downloadSize) {
			LogUtil.d("RecognizerTalk", "onProgress:" + totalSize + ";"
					+ downloadSize);
			if (updateListener != null) {
				updateListener.onDownloadProgress(totalSize, downloadSize);
			}
		}

		@Override
		public void onError(ErrorUtil error) {
			LogUtil.d("RecognizerTalk", "onError:" + error.code + ";"
					+ error.message);
			if (updateListener != null) {
				updateListener.onError(error);
			}
		}

		@Override
		public void onDownloadStart() {
			LogUtil.d("RecognizerTalk", "onDownloadStart");
			if (updateListener != null) {
				updateListener.onDownloadStart();
			}
		}

		@Override
		public void onDownloadComplete(String filePath) {
			LogUtil.d("RecognizerTalk", "onDownloadComplete:" + filePath);
			if (downloadCenter != null) {
				// Clearing both URLs means install() uses the file just downloaded, and a new
				// download needs a new update check.
				downloadCenter.setUrl("");
			}
			if (updateListener != null) {
				updateListener.onDownloadComplete(filePath);
			}
			updateUrl = "";
		}
	};

	private IActivateListener activateListener = new IActivateListener() {
		@Override
		public void onActivateResult(int code) {
			LogUtil.d("RecognizerTalk", "onActivateResult:result " + code);
			// Only code 0 is written to the activation file; other codes are only logged.
			switch (code) {
			case 0:
				activateWithFlag(code);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 在线语音pvr回调
	 */
	private ResultListener ipvrListener = new ResultListener() {

		@Override
		public void onResult(String result) {
			LogUtil.d("RecognizerTalk", "mIPVRListener.onResult: result "
					+ result);
			// An empty reply from the session thread becomes the online no-result protocol, so the
			// listener always receives a protocol.
			if (result == null || result.equals("")) {
				result = UserPreference.onlineNoResultProtocol;
			}
			deliverProtocol(result);
		}

		@Override
		public void onError(int type, ErrorUtil errorcode) {
			LogUtil.d("RecognizerTalk", "mIPVRListener.onError: recognizer "
					+ type + ", error " + errorcode);
			deliverError(errorcode);
		}
	};

	private void notifyWakeupSuccess(String result) {
		LogUtil.d("RecognizerTalk", "onWakeupSuccess: result " + result);
		if (wakeupListener != null) {
			wakeupListener.onSuccess(result);
		}
	}

	private void handleWakeupResult(String result) {
		if (isActivationExpired() && !isTrialActive()) {
			notifyWakeupSuccess(result);
		} else {
			notifyWakeupSuccess(result);
		}
	}

	private boolean isTrialActive() {
		if (activateFields != null && activateFields.length >= 2) {
			// Needs at least two fields; status "5" counts as trial.
			return "5".equals(activateFields[1]) ? true : false;
		} else {
			return false;
		}
	}

	/**
	 * 激活逻辑处理
	 * 
	 * @param forceActivate
	 *            是否为手动触发
	 */
	private void activate(boolean forceActivate) {
		LogUtil.d("RecognizerTalk",
				"activate mActivateCenter :"
						+ activateCenter + ";activate_limit_day : "
						+ UserPreference.activateLimitDay + ";activate_limit_date : "
						+ UserPreference.activateLimitDate
						+ ",manual " + forceActivate);
		// When the status field is "0" no activation request is sent; a missing or short field
		// list always sends one.
		if (activateCenter != null) {
			if(activateFields != null && activateFields.length >= 1){
			 LogUtil.d("RecognizerTalk","activate fileContent[1] :" + activateFields[1]);
			 if(!"0".equals(activateFields[1])){
				 activateCenter.activate();
			 }
			}else{
				activateCenter.activate();
			}
		} else {
			LogUtil.e("RecognizerTalk", "mActivateCenter null!");
		}
	}

	private boolean isActivationExpired() {
		boolean isOverActiveTime = false;
		try {
			// Parses the stored limit date and today's date and treats any positive difference
			// from ActivateUtil.getLimitDate as expired; a parse failure leaves it not expired.
			int differDate = ActivateUtil.getLimitDate(
					ActivateUtil.mDateFormat.parse(UserPreference.activateLimitDate),
					ActivateUtil.mDateFormat.parse(ActivateUtil.generateDate()));
			if (differDate > 0) {
				isOverActiveTime = true;
			} else {
				isOverActiveTime = false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return isOverActiveTime;
	}

	private void activateWithFlag(int flag) {
		String date = ActivateUtil.generateDate();
		writeActiveFlag(date, flag);
	}

	/**
	 * 激活结果写入文件
	 * 
	 * @param date
	 * @param flag
	 */
	private void writeActiveFlag(String date, int flag) {
		LogUtil.d("RecognizerTalk", "updateActiveFlag:date " + date + ",flag "
				+ flag);
		// Overwrites the file with the date and flag in ACTIVATE_DATA_FORMAT, replacing any
		// earlier entry.
		activateFile.writeToFile(DataTool.formatString(
				ActivateUtil.ACTIVATE_DATA_FORMAT, date, flag), false);
		// The dialog is dismissed and the listener told only when the flag differs from the cached
		// one, so repeated identical results are silent.
		if (activateFields == null || activateFields.length < 2
				|| activateFields[1] == null
				|| !activateFields[1].equals(String.valueOf(flag))) {
			if (activeDialog != null && activeDialog.isShowing()) {
				activeDialog.dismiss();
			}
			if (talkListener != null) {
				talkListener.onActivateResult(flag);
			}
		}
		// Re-reading the file refreshes activateFields and the listener's active state.
		refreshActiveState();
	}

	private String getMessageName(int type) {
		switch (type) {
		case MSG_CONTROL_SEND_GRAMMAR_MESSAGE_DELAY:
			return "MSG_CONTROL_SEND_GRAMMAR_MESSAGE_DELAY";
		case MSG_CONTROL_SEND_GRAMMAR_DATA_MESSAGE_DELAY:
			return "MSG_CONTROL_SEND_GRAMMAR_DATA_MESSAGE_DELAY";
		case MSG_RECORDING_MESSAGE_DELAY:
			return "MSG_RECORDING_MESSAGE_DELAY";
		case MSG_START_RECORDING:
			return "MSG_START_RECORDING";
		case MSG_STOP_RECORDING:
			return "MSG_STOP_RECORDING";
		case MSG_START_WAKEUP_RECORDING:
			return "MSG_START_WAKEUP_RECORDING";
		case MSG_STOP_WAKEUP_RECORDING:
			return "MSG_STOP_WAKEUP_RECORDING";
		default:
			return "Unknown";
		}
	}

	/**
	 * 从文件中读取激活信息
	 */
	private void refreshActiveState() {
		LogUtil.d("RecognizerTalk", "updateActiveData");
		try {
			// talkListener is called here without a null check, so it must be set before init()
			// when activation is on.
			if (isActivationExpired()) {
				if (activateFile.checkFileExist()) {
					activateContent = activateFile.getFileContent();
					LogUtil.d("RecognizerTalk", "file active content: "
							+ activateContent);
					if (activateContent != null && activateContent.length() > 0) {
						// The file content is split on ';'; status field 1 of "0" or "5" means
						// active.
						activateFields = activateContent.split(";");
						if (activateFields[1].equals("0")
								|| activateFields[1].equals("5")) {
							LogUtil.d("RecognizerTalk", "active");
							talkListener.setActiveState(true);
						} else {
							talkListener.setActiveState(false);
							LogUtil.d("RecognizerTalk", "not active");
						}
					}
				} else {
					LogUtil.d("RecognizerTalk", "file active content is null");
					talkListener.setActiveState(false);
				}
			} else {
				// Before the limit date the device counts as active whatever the file says.
				talkListener.setActiveState(true);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			LogUtil.e("RecognizerTalk",
					"mFileActiveHelper.getFileContent()  is empty !");
		}
	}

	/**
	 * 类:VuiRecognizer;构造函数 描述:构造函数
	 * 
	 * @param context
	 *            : 全局上下文类
	 */
	public VuiRecognizer(Context context) {
		LogUtil.d("RecognizerTalk", "RecognizerTalk");
		this.context = context;
		// PrivatePreference must be set up before UserPreference.load and every later read of the
		// preferences.
		PrivatePreference.init(context);
		UserPreference.load();
		USCLogPush.addEventLog("CubeId",
				USCLogPush.getUserId() + System.currentTimeMillis());
		// RecordingManager comes from getInstance, so its audio queue is shared with any other
		// user of that object.
		voiceBufferHelper = RecordingManager.getInstance();
	}

	public void init() {
		LogUtil.d("RecognizerTalk", "init");
		// Activation is checked first so the cached activateFields exist before any talk can
		// start.
		if (UserPreference.activateSwitch.equals("ON")) {
			activateFile = new FileHelper(context.getFilesDir()
					.getAbsolutePath()
					+ File.separator
					+ "GardaRio/activate/activate.mg");
			refreshActiveState();
			initActivate();
			if (isActivationExpired()) {
				activate(false);
			}
		}
		initAll();
	}

	private void initAll() {
		// grammarStruct is created before initRecognizer, which reads its tag names through
		// getSceneTags.
		LogUtil.d("RecognizerTalk", "initallExpActivite");
		/**
		 * 初始化grammar
		 */
		grammarStruct = new GrammarStruct();
		LogUtil.d("RecognizerTalk", "init grammar done");
		/**
		 * 初始化识别引擎
		 */
		initRecognizer();
		/**
		 * 初始化控制功能
		 */
		initControl();
		/**
		 * 初始化服务功能
		 */
		initServer();
		/**
		 * 初始化唤醒功能
		 */
		initWakeup();
		/**
		 * 初始化升级功能
		 */
		initUpdate();
		LogUtil.d("RecognizerTalk", "init plugins done");
		registerConnectivity();
		initFullVoice();
		resetSceneFlags();
	}

	/**
	 * 识别引擎初始化
	 */
	private void initRecognizer() {
		LogUtil.d("RecognizerTalk", "initRecognizer");
		// A positive configured timeout is copied into the static recordingTimeout; other values
		// leave the current one.
		if(UserPreference.recordingTimeout > 0){
			 setRecordingTimeout(UserPreference.recordingTimeout);
		}
		// Credentials and host details are stored as int arrays and turned into strings by
		// decodeChars.
		recognizer = new Recognizer(context,
				decodeChars(UserPreference.encodedAppKey),
				decodeChars(UserPreference.encodedHost),
				decodeChars(UserPreference.encodedHostPort),
				decodeChars(UserPreference.encodedSecret));
		recognizer.setRecognizerListener(recognizerCallback);
		if(UserPreference.encodedDomain != null){
			recognizer.setUscDomain(decodeChars(UserPreference.encodedDomain));
		}
		if (grammarStruct != null) {
			// The recognizer starts with every non-scene tag as its model list.
			recognizer.setRecognizerModel(getSceneTags());
		}
	}

	/**
	 * 控制插件初始化
	 */
	private void initControl() {
		if ("VUI_TYPE_CONTROL".equals(UserPreference.vuiType)) {
			LogUtil.d("RecognizerTalk", "initControl");
			// Discovery, control client and IP checker all report through controlClientListener.
			discoveryRequest = new AudioRequest(UserPreference.vendor);
			discoveryRequest.setCallback(controlClientListener);

			controlClient = new ControlClient(UserPreference.vendor);
			ipChecker = new AudioStreamRequest(UserPreference.vendor);
			controlClient.setSocketConfig(UserPreference.socketConfig);
			controlClient.setClientConfig(UserPreference.clientConfig);
			controlClient.setClientOption(UserPreference.clientOption);
			controlClient.setClientExtraConfig(UserPreference.clientExtraConfig);
			controlClient.setSharedConfig(UserPreference.sharedConfig);
			// The device id travels as "UUID" with every discovery, check and connection.
			extraInfo.put("UUID", DeviceTool.getDeviceId(context));

			discoveryRequest.setParams(extraInfo);
			controlClient.setParams(extraInfo);
			ipChecker.setParams(extraInfo);
			ipChecker.setCallback(controlClientListener);
			if (upnpClient == null) {
				upnpClient = new ServiceClient(context, UserPreference.vendor);
				upnpClient.setCallback(controlClientListener);
			}

			// File where handleGrammarMg stores the server's grammar and from which
			// loadControlGrammarData reloads it.
			grammarFilePath = context.getFilesDir().getAbsolutePath()
					+ File.separator + "grammar" + File.separator + "grammar.mg";

			USCLogPush.addEventLog("projectType", "control");
		}
	}

	/**
	 * 服务插件初始化
	 */
	private void initServer() {
		if ("VUI_TYPE_SERVER".equals(UserPreference.vuiType)) {
			LogUtil.d("RecognizerTalk", "initServer");
			server = new ControlServer(UserPreference.vendor);
			server.setSocketConfig(UserPreference.socketConfig);
			server.setServerConfig(UserPreference.serverConfig);
			server.setSharedConfig(UserPreference.sharedConfig);
			serverDiscovery = new ClientSession(context, UserPreference.vendor);
			extraInfo.put("UUID", DeviceTool.getDeviceId(context));
			server.setParams(extraInfo);
			USCLogPush.addEventLog("projectType", "server");
		}
	}

	/**
	 * 唤醒插件初始化
	 */
	private void initWakeup() {
		if ("ON".equals(UserPreference.wakeupSwitch)) {
			LogUtil.d("RecognizerTalk", "initWakeup");
			wakeupRecognizer = new WakeUpRecognizer(context);
			wakeupRecognizer.setListener(wakeupRecognitionListener);
			wakeupRecognizer.setWakeupConfig(UserPreference.wakeupConfig);
			// The configured command list is comma separated; an empty string keeps the
			// recognizer's default commands.
			if (UserPreference.wakeupCommands != null
					&& !UserPreference.wakeupCommands.equals("")) {
				List temp = Arrays
						.asList(UserPreference.wakeupCommands.split(","));
				wakeupRecognizer.setCommandData(temp);
			}
			// Initialisation completes through wakeupRecognitionListener.onInitDone, which sets
			// wakeupInitDone.
			wakeupRecognizer.init();
		}
	}

	/**
	 * 升级插件初始化
	 */
	private void initUpdate() {
		if ("ON".equals(UserPreference.updateSwitch)) {
			LogUtil.d("RecognizerTalk", "initUpdate");
			updateCenter = new UpdateCenter();
			updateCenter.setListener(updateCenterListener);
			// Without an encrypted domain the update center keeps its own default domain.
			if (UserPreference.encryptedDomain != null) {
				updateCenter.setDomain(PrivatePreference
						.decrypt(UserPreference.encryptedDomain));
			}
			updateCenter.setVendor(UserPreference.vendor);
			updateCenter.setType(UserPreference.productType);
			updateCenter.setPackage(PrivatePreference.PACKAGE);
			updateCenter.setVersion(PrivatePreference.VERSION);
			updateCenter.setUdid(PrivatePreference.IMEI);
			downloadCenter = new DownloadCenter();
			downloadCenter.setListener(downloadListener);
			// The download target is updateDir + "update.apk", the same path installUpdate opens.
			downloadCenter.setFilePath(UserPreference.updateDir
					+ "update.apk");
		}
	}

	/**
	 * 激活插件初始化
	 */
	private void initActivate() {
		if ("ON".equals(UserPreference.activateSwitch)) {
			LogUtil.d("RecognizerTalk", "initActivate");
			activateCenter = new ActivateCenter();
			activateCenter.setListener(activateListener);
			if (UserPreference.encryptedDomain != null) {
				activateCenter.setDomain(PrivatePreference
						.decrypt(UserPreference.encryptedDomain));
			}
			activateCenter.setVendor(UserPreference.vendor);
			activateCenter.setType(UserPreference.productType);
			activateCenter.setPackage(PrivatePreference.PACKAGE);
			activateCenter.setVersion(PrivatePreference.VERSION);
			activateCenter.setUdid(PrivatePreference.IMEI);
			// The activation request carries the same app key as the recognizer.
			activateCenter.setAppKey(decodeChars(UserPreference.encodedAppKey));
		}
	}

	/**
	 * 全语音初始化
	 */
	private void initFullVoice() {
		if ("ON".equals(UserPreference.fullVoiceSwitch)) {
			LogUtil.d("RecognizerTalk", "initFullVoiceCenter");
			// The full-voice center reports back through fullVoiceListener, which routes scene
			// changes to enterScene and resetSceneCommand.
			fullVoiceCenter = new FullVoiceCenter(context,
					UserPreference.fullVoiceConfig, fullVoiceListener);
		}
	}

	/**
	 * 读取本地存储用户自定义数据
	 */
	private void loadGrammarData() {
		LogUtil.d("RecognizerTalk", "readGrammerData");
		// Clearing first makes each call rebuild the grammar from scratch instead of adding to the
		// previous one.
		grammarStruct.clearAll();
		File file = null;
		if (UserPreference.grammarPath != null
				&& !UserPreference.grammarPath.equals("")) {
			file = new File(UserPreference.grammarPath);
		}
		// A grammar file at the configured path takes the place of the bundled "grammar.mg" asset.
		if (file != null && file.exists()) {
			try {
				grammarStruct.loadGrammar(new FileInputStream(file));
				// With a custom grammar file the resume file is deleted, so saved paths and data
				// are not reused against the new grammar.
				File grammarResume = new File(UserPreference.modelDir
						+ UserPreference.grammarResumeFile);
				if (grammarResume != null && grammarResume.exists()) {
					grammarResume.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// With no grammar file, the bundled asset is loaded; a failure is only printed and
			// leaves the grammar empty.
			try {
				grammarStruct.loadGrammar(context.getAssets().open(
						"grammar.mg"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Setting data, saved resume records and the default grammar file are added after the base
		// grammar, in that order.
		loadSettingData();
		loadGrammarResume();
		installDefaultGrammar();
	}

	private void loadGrammarResume() {
		LogUtil.d("RecognizerTalk", "readGrammarResume");
		try {
			FileHelper hFile = new FileHelper(
					UserPreference.modelDir + UserPreference.grammarResumeFile);
			if (!hFile.checkFileExist()) {
				return;
			}
			String str = hFile.getFileContent();
			if (str != null && !str.equals("")) {
				// Each line reads "tag;path;data"; lines with fewer than three fields are skipped.
				String[] tags = str.replaceAll("\r\n", "\n").split("\n");
				if (tags != null && tags.length > 0) {
					for (String tag : tags) {
						if (tag != null && !tag.equals("")) {
							String[] items = tag.split(";");
							if (items != null && items.length > 2) {
								// Routing through saveGrammarData lowercases the tag and skips
								// custom and scene, but also rewrites the resume file once per
								// line.
								saveGrammarData(items[0], items[1], items[2]);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存本地存储数据
	 */
	private void saveGrammarResume() {
		LogUtil.d("RecognizerTalk", "saveGrammarResume");
		try {
			FileHelper hFile = new FileHelper(
					UserPreference.modelDir + UserPreference.grammarResumeFile);
			StringBuffer sb = new StringBuffer();
			// Iterates over a copy of the key set; the lock is on that local copy, so it does not
			// guard the maps themselves.
			Set allKeys = new HashSet(grammarPaths.keySet());
			synchronized (allKeys) {
				for (Object tmp : allKeys) {
					String key = (String) tmp;
					String path = (String) grammarPaths.get(key);
					String data = (String) grammarData.get(key);
					path = path == null ? "" : path;
					data = data == null ? "" : data;
					// Missing values are written as empty fields so every line keeps its three
					// fields.
					sb.append(key).append(";").append(path).append(";")
							.append(data).append("\n");
				}
			}
			// Rewrites the whole file each time (false is passed to writeToFile), so it always
			// mirrors the current maps.
			hFile.writeToFile(sb.toString().getBytes("utf-8"), false);
			LogUtil.d("RecognizerTalk", sb.toString());
			LogUtil.d("RecognizerTalk", "saveGrammarResume done!");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps a copy of the bundled default grammar in defaultGrammarDir; loadConfirmGrammar later
	 * queues it as the "main" model.
	 */
	private void installDefaultGrammar() {
		LogUtil.d("RecognizerTalk", "installDefaultGrammar");
		try {
			if (context != null) {
				InputStream stream = null;
				InputStream destStream = null;
				try {
					stream = context.getAssets().open(
							UserPreference.defaultGrammarFile);
				} catch (Exception e) {
				}
				String markPath = UserPreference.defaultGrammarDir
						+ UserPreference.defaultGrammarFile;
				File desFile = new File(markPath);
				if (stream != null) {
					boolean update = false;
					// The asset is copied when the copy is missing or when available() reports
					// different byte counts; an asset that cannot be opened removes the copy.
					if (!desFile.exists()) {
						update = true;
					} else {
						try {
							destStream = new FileInputStream(desFile);
						} catch (Exception e) {
						}
						if (destStream != null) {
							if (destStream.available() != stream.available()) {
								update = true;
								desFile.delete();
							}
						}

					}
					if (update) {
						FileTool.copyFile(stream, desFile);
					}
				} else {
					if (desFile.exists()) {
						desFile.delete();
					}
				}

			}
		} catch (Exception e) {
		}
	}

	/**
	 * Strips ';', since the resume file uses it as a separator, and turns line breaks into '|';
	 * for example "a\r\nb;c" becomes "|a|bc|".
	 */
	private String toGrammarLine(String text) {
		if (text == null || text.equals("")) {
			return "";
		}
		text = text.replaceAll(";", "").replaceAll("\r\n", "\n");
		text = text.replaceAll("\n", "|");
		return "|" + text + "|";
	}

	/**
	 * Reports true when the stored data for the key lacks any line of the new data; for stored
	 * "|a|b|" and data "a\nc", "|c|" is missing, so it is true.
	 */
	private boolean hasNewGrammarData(String key, String data) {
		if (data == null || data.equals("")) {
			return false;
		}
		// Data with no CJK, letter or digit character counts as nothing new.
		String tmp = data.replaceAll("([^\u4e00-\u9fa5a-zA-Z0-9])", "").trim();
		if (tmp == null || tmp.equals("")) {
			return false;
		}

		String[] items = data.replaceAll(";", "").replaceAll("\r\n", "\n")
				.split("\n");
		String oldData = (String) grammarData.get(key);
		if (oldData == null || oldData.equals("")) {
			return true;
		}
		for (int i = 0; i < items.length; i++) {
			// Each line must appear bounded by '|' so that a short item cannot match inside a
			// longer stored one.
			if (!oldData.contains("|" + items[i] + "|")) {
				return true;
			}
		}
		LogUtil.d("RecognizerTalk", "hasNewGrammarData: false");
		return false;
	}

	private void saveGrammarData(String key, String path, String data) {
		LogUtil.d("RecognizerTalk", "saveGrammarData: key " + key + ", file "
				+ path + ", data " + data);
		if (grammarPaths == null || grammarData == null) {
			return;
		}
		// Keys are lowercased, so "Contact" and "contact" share one record.
		key = key.toLowerCase();
		// Custom and scene data are never remembered, because they change with each call or scene.
		if (!"Custom".toLowerCase().equals(key)
				&& !"Scene".toLowerCase().equals(key)) {
			path = path == null ? "" : path;
			data = data == null ? "" : data;
			if (grammarPaths.containsKey(key)) {
				// An empty path or data never overwrites a stored value, so resetGrammarModel can
				// update the path alone.
				if (!path.equals("")) {
					grammarPaths.put(key, path);
				}
			} else {
				grammarPaths.put(key, path);
			}
			if (grammarData.containsKey(key)) {
				if (!data.equals("")) {
					grammarData.put(key, data);
				}
			} else {
				grammarData.put(key, data);
			}
			// Every change is written to the resume file at once.
			saveGrammarResume();
		}
	}

	/**
	 * 设置名称
	 */
	public void setUserName(String name) {
		name = name == null ? "" : name;
		extraInfo.put("NAME", name);
		// The name is added to the shared extra info and handed to every network helper of the
		// current role.
		if ("VUI_TYPE_CONTROL".equals(UserPreference.vuiType)) {
			discoveryRequest.setParams(extraInfo);
			ipChecker.setParams(extraInfo);
			controlClient.setParams(extraInfo);
		} else if ("VUI_TYPE_SERVER".equals(UserPreference.vuiType)) {
			server.setParams(extraInfo);
			serverDiscovery.setParams(extraInfo);
		}
	}

	/**
	 * 设置识别监听器类
	 * 
	 * @param listener
	 */
	public void setTalkListener(TalkListener listener) {
		talkListener = listener;
	}

	/**
	 * 设置识别场景
	 * 
	 * @param scenario
	 */
	public void setScenario(String scenario) {
		if (recognizer != null) {
			LogUtil.d("RecognizerTalk", "setScenario:scene " + scenario);
			recognizer.setScenario(scenario);
		} else {
			LogUtil.w("RecognizerTalk", "setScenario:mRecognizer null!");
		}
	}

	/**
	 * 设置VAD检测超时时间
	 * 
	 * @param vadBOSTimeout
	 * @param vadEOSTimeout
	 */
	public void setAudioParams(int vadBOSTimeout, int vadEOSTimeout) {
		if (recognizer != null) {
			recognizer.setVadTimeout(vadBOSTimeout, vadEOSTimeout);
		}
	}

	/**
	 * 获取控制中心操作类
	 * 
	 * @param clazz
	 * @return
	 */
	public Object getOperator(String clazz) {
		// Returns null when the requested operator is switched off or the tag is unknown.
		if ("OPERATE_SERVER".equals(clazz)) {
			if ("VUI_TYPE_SERVER".equals("VUI_TYPE_SERVER")) {
				return this.serverOperator;
			}
		} else if ("OPERATE_CONTROL".equals(clazz)) {
			if ("VUI_TYPE_CONTROL".equals(UserPreference.vuiType)) {
				return this.controlOperator;
			}
		} else if ("OPERATE_GRAMMAR".equals(clazz)) {
			return this.grammarOperator;
		} else if ("OPERATE_WAKEUP".equals(clazz)) {
			if ("ON".equals(UserPreference.wakeupSwitch)) {
				return this.wakeupOperator;
			}
		} else if ("OPERATE_NEW_CHANNEL".equals(clazz)) {
			if (UserPreference.newChannelSwitch.equals("ON")) {
				return this.newChannelOperator;
			}
		} else if ("OPERATE_UPDATE".equals(clazz)) {
			if ("ON".equals(UserPreference.updateSwitch)) {
				return this.updateOperator;
			}
		} else if ("OPERATE_FULLVOICE".equals(clazz)) {
			if ("ON".equals(UserPreference.fullVoiceSwitch) && fullVoiceCenter != null) {
				return fullVoiceCenter.getOperate();
			}
		}
		return null;
	}

	/**
	 * 获取控制中心操作类
	 * 
	 * @return
	 */
	public Object getControlOperator() {
		if ("VUI_TYPE_CONTROL".equals(UserPreference.vuiType)) {
			return this.controlOperator;
		} else {
			return null;
		}
	}

	/**
	 * 获取服务器中心操作类
	 * 
	 * @return
	 */
	public Object getServerOperator() {
		if ("VUI_TYPE_SERVER".equals("VUI_TYPE_SERVER")) {
			return this.serverOperator;
		} else {
			return null;
		}
	}

	/**
	 * 获取唤醒中心操作类
	 * 
	 * @return
	 */
	public Object getWakeupOperator() {
		if ("ON".equals(UserPreference.wakeupSwitch)) {
			return this.wakeupOperator;
		} else {
			return null;
		}
	}

	/**
	 * 获取新通道操作类
	 * 
	 * @return
	 */
	public Object getNewChannelOperator() {
		LogUtil.i("RecognizerTalk", "getNewChannelOperator.."
				+ UserPreference.newChannelSwitch);
		if (UserPreference.newChannelSwitch.equals("ON")) {
			return this.newChannelOperator;
		} else {
			return null;
		}
	}

	/**
	 * 获取控制中心类型
	 * 
	 * @return
	 */
	public String getVuiType() {
		return UserPreference.vuiType;
	}

	/**
	 * 释放内部占用资源
	 */
	public void release() {
		LogUtil.d("RecognizerTalk", "release");
		USCLogPush.pushEventLog(context);
		// Maps and the grammar are cleared and set to null, so saveGrammarData returns early
		// afterwards.
		if (grammarPaths != null) {
			grammarPaths.clear();
			grammarPaths = null;
		}
		if (grammarData != null) {
			grammarData.clear();
			grammarData = null;
		}
		if (pendingGrammarResets != null) {
			pendingGrammarResets.clear();
			pendingGrammarResets = null;
		}
		if (extraInfo != null) {
			extraInfo.clear();
			extraInfo = null;
		}
		if (grammarStruct != null) {
			grammarStruct.clearAll();
			grammarStruct = null;
		}
		// Listeners are detached after release so no callback reaches this object later.
		if (recognizer != null) {
			recognizer.release();
			recognizer.setRecognizerListener((RecognizerListener) null);
			recognizer = null;
		}
		if (wakeupRecognizer != null) {
			wakeupRecognizer.release();
			wakeupRecognizer.setListener((WakeUpRecognitionListener) null);
			wakeupRecognizer = null;
		}
		if (voiceBufferHelper != null) {
			voiceBufferHelper.release();
			voiceBufferHelper = null;
		}
		if (activeDialog != null) {
			activeDialog.dismiss();
			activeDialog = null;
		}
		// Unregistering also releases the full-voice center.
		unregisterConnectivity();
		USCLogPush.setLogServiceEvent(context, "LogPushAppExit", "");
	}

	/**
	 * 开始聆听操作
	 * 
	 * @param whichService
	 */
	public void startTalk(String whichService, String latit, String longit,
			String addr) {
		startTalkInternal(whichService, latit, longit, addr);
	}

	private void startTalkInternal(String whichService, String latit,
			String longit, String addr) {
		LogUtil.d("RecognizerTalk", "startTalk: type " + whichService
				+ ", lat " + latit + ", lng " + longit + ", city " + addr);
		// With activation on, a cached status of "0" goes straight to startTalkNow; any other
		// state passes through startTalkWithActivation first.
		if (UserPreference.activateSwitch.equals("ON")) {
			if (activateFields != null && activateFields.length >= 1) {
				LogUtil.d("RecognizerTalk",
						"activate fileContent[1] :"
								+ activateFields[1]);
				if (activateFields[1].equals("0")) {
					startTalkNow(whichService, latit, longit, addr);
				} else {
					startTalkWithActivation(whichService, latit, longit, addr);
				}
			} else {
				LogUtil.d("RecognizerTalk", "requestStartTalkWithUnActive");
				startTalkWithActivation(whichService, latit, longit, addr);
			}
		} else {
			startTalkNow(whichService, latit, longit, addr);
		}
	}

	private void startTalkWithActivation(String whichService, String latit,
			String longit, String addr) {
		if (!isActivationExpired()) {
			LogUtil.d("RecognizerTalk", "!is over push time");
			startTalkNow(whichService, latit, longit, addr);
		} else {
			if (isTrialActive()) {
				LogUtil.d("RecognizerTalk", "isTried");
				startTalkNow(whichService, latit, longit, addr);
			} else {
				LogUtil.d("RecognizerTalk", "show probation dialog");
				startTalkNow(whichService, latit, longit, addr);
			}
		}
	}

	/**
	 * 禁用全部语法标签
	 */
	private void disableAllTags() {
		if (grammarStruct != null) {
			ArrayList tags = grammarStruct.getTagNames();
			if (tags != null) {
				for (int i = 0; i < tags.size(); i++) {
					grammarStruct.setEnable((String) tags.get(i), false);
				}
			}
		}
	}

	private void startTalkNow(String whichService, String latit, String longit,
			String addr) {
		LogUtil.d("RecognizerTalk", "requestStartTalk: type " + whichService
				+ ",lat " + latit + ",lng " + longit + ",city " + addr);

		USCLogPush.setLogServiceEvent(context, "LogPushControlButton", "");
		// A leftover cancel flag is cleared so this talk's onCancel is not mistaken for the
		// earlier cancel.
		if (isCanceling) {
			LogUtil.d("RecognizerTalk", "isCanceling: " + isCanceling
					+ ", set 'isCanceling' value to false");
			isCanceling = false;
		}
		// Per-talk delivery state is reset so this talk can deliver one protocol or error.
		lastError = null;
		resultReturned = false;
		// While the activation dialog is showing, the talk is refused with -101012 and the
		// configured message.
		if (activeDialog != null && activeDialog.isShowing()) {
			LogUtil.e("RecognizerTalk", "active dialog showing,start talk failed!");
			if(talkListener != null){
				talkListener.onError(new ErrorUtil(-101012, UserPreference.activeDialogMessage));
			}
			return;
		}
		if (wakeupOperator != null) {
			wakeupTalkPending = true;
			pendingTalkType = whichService;
			pendingLat = latit;
			pendingLng = longit;
			pendingCity = addr;
		}
		wakeupTalkPending = false;
		// A null or empty talk type defaults to TYPE_COMMAND.
		whichService = whichService == null || whichService.equals("") ? "TYPE_COMMAND"
				: whichService;
		String mode = "";
		// After release() the recognizer is rebuilt here before use.
		if (recognizer == null) {
			initRecognizer();
		}
		String localMode = recognizer.getMode();
		boolean isNetworkConnected = Network.hasNetWorkConnect();
		String netType = Network.judgeCurrentNetTpe(context);
		LogUtil.d("RecognizerTalk", "startTalk type = " + whichService
				+ ";NetType= " + netType + " NetMode= " + UserPreference.netMode);
		// DEFAULT uses the recognizer's own mode when online and falls back to offline only for
		// mix or offline recognizers; for example, with no network an online-only recognizer fails
		// with -101002.
		if (UserPreference.netMode.equals("DEFAULT")) {
			if (isNetworkConnected) {
				mode = localMode;
			} else {
				if ("MODE_MIX".equals(localMode)
						|| "MODE_OFFLINE".equals(localMode)) {
					mode = "MODE_OFFLINE";
				} else {
					deliverError(getErrorUtil(-101002));
					return;
				}
			}
		} else if (UserPreference.netMode.equals("WIFI_ONLINE_ONLY")) {
			if (netType.equals("TYPE_WIFI")) {
				mode = localMode;
			} else {
				if ("MODE_MIX".equals(localMode)
						|| "MODE_OFFLINE".equals(localMode)) {
					mode = "MODE_OFFLINE";
				} else {
					deliverError(getErrorUtil(-101002));
					return;
				}
			}
		} else if (UserPreference.netMode.equals("ONLINE_ONLY")) {
			if (isNetworkConnected) {
				mode = "MODE_ONLINE";
			} else {
				deliverError(getErrorUtil(-101002));
				return;
			}
		} else if (UserPreference.netMode.equals("OFFLINE_ONLY")) {
			if ("MODE_MIX".equals(localMode) || "MODE_OFFLINE".equals(localMode)) {
				mode = "MODE_OFFLINE";
			} else {
				deliverError(getErrorUtil(-101002));
				return;
			}
		}
		// With offline fallback disallowed, a talk that would run offline fails with -101003.
		if (!allowOfflineFallback) {
			if (mode.equals("MODE_OFFLINE")) {
				deliverError(getErrorUtil(-101003));
				return;
			} else {
				if ("MODE_MIX".equals(localMode)
						|| "MODE_OFFLINE".equals(localMode)) {
					mode = "MODE_OFFLINE";
				}
			}
		}
		// Device id, version, last history, location and address are sent with every recognition.
		if (recognizer != null) {
			recognizer.setImei(PrivatePreference.IMEI);
			recognizer.setChannel(PrivatePreference.VERSION);
			recognizer.setProfile(talkHistory);
			recognizer.setGps(latit, longit);
			recognizer.setAddress(addr);
		}

		// Results of the last talk are cleared; the offline PVR field holds a marker until its
		// callback runs, and useOfflineProtocol starts true until a callback decides.
		recognizeMode = mode;
		useOfflineProtocol = true;
		hasRecognizerOutput = false;
		needErrorCallback = false;
		onlinePvrResult = "";
		offlinePvrResult = "#ORIGIN_OFFLINE_PROTOCOL#";
		onlineResultText = "";
		offlineResultText = "";
		// The timeout message calls stop() through the Handler unless a VAD timeout or
		// stopRecognizer removes it first.
		if (recordingTimeout > 0) {
			handler.sendEmptyMessageDelayed(MSG_RECORDING_MESSAGE_DELAY, recordingTimeout);
		}
		// Only when needRecordingStart is set does this class record itself; otherwise audio
		// arrives through feedAudio.
		if(needRecordingStart){
			int baseRecordingType  = -1;
			// Maps recordingType to the RecordingManager's start type: 0 to 6 and any other value
			// except 2 to 1.
			switch(recordingType){
			case 0:
				baseRecordingType = 6;
				break;
			case 2:
				break;
			default:
				baseRecordingType = 1;
				break;
			}
			if (recordingType == 0) {
				voiceBuffer = voiceBufferHelper.getAudioQueue();
				voiceBufferHelper.setListener(recognizerListener);
				voiceBufferHelper.startRecording(baseRecordingType);
				recordingActive = true;
			} else if (recordingType == 2) {
				isRecording = true;
				voiceBuffer = voiceBufferHelper.getAudioQueue();
				voiceBufferHelper.setListener(recognizerListener);
				handler.sendEmptyMessage(MSG_START_RECORDING);
			} else if (recordingType == 1) {
				voiceBuffer = voiceBufferHelper.getAudioQueue();
				voiceBufferHelper.setListener(recognizerListener);
				voiceBufferHelper.startRecording(baseRecordingType);
				recordingActive = true;
			} 
		}

		// Scene tags follow the talk type when talkTypeSceneSwitch is ON; otherwise main-grammar
		// mode limits the model to "main".
		if (UserPreference.talkTypeSceneSwitch.equals("ON")) {
			setTalkTypeScene(whichService);
		} else if (UserPreference.mainGrammarSwitch.equals("ON")) {
			ArrayList sceneTags = new ArrayList();
			sceneTags.add("main");
			recognizer.setRecognizerModel(sceneTags);
		}

		/**
		 * 调用识别方法
		 */
		recognizer.startRecognition(mode, whichService);

		/**
		 * 回调开始识别的Talk
		 */
		onTalkStart();
		// In fake status a session thread supplies the protocol through ipvrListener.
		if (UserPreference.vuiStatus.equals("VUI_STATUS_FAKE")) {
			startSession();
		}
	}

	/**
	 * 设置识别类型
	 * 
	 * @param whichService
	 */
	private void setTalkTypeScene(String whichService) {
		LogUtil.d("RecognizerTalk", "setTalkTypeScene: type " + whichService);
		ArrayList sceneTags = new ArrayList();

		// Contact and app types enable only their own tag and "confirm" and queue the main model;
		// multiple and confirm types queue the default grammar as "main".
		if ("TYPE_CONTACT".equals(whichService)) {
			LogUtil.d("RecognizerTalk", "IN TYPE_CONTACT");
			disableAllTags();

			grammarStruct.setEnable("contact", true);
			grammarStruct.setEnable("confirm", true);

			sceneTags.add("contact");
			sceneTags.add("confirm");
			loadMainGrammar();
		}
		if ("TYPE_APP".equals(whichService)) {
			LogUtil.d("RecognizerTalk", "IN TYPE_APP");
			disableAllTags();
			grammarStruct.setEnable("app", true);
			grammarStruct.setEnable("confirm", true);

			sceneTags.add("app");
			sceneTags.add("confirm");
			loadMainGrammar();
		}
		if ("TYPE_MUTIPLE".equals(whichService)) {
			LogUtil.d("RecognizerTalk", "IN TYPE_MUTIPLE");
			disableAllTags();
			grammarStruct.setEnable("command", true);
			sceneTags.add("command");
			grammarStruct.setEnable("confirm", true);
			sceneTags.add("confirm");
			loadConfirmGrammar();
		}
		if ("TYPE_CONFIRM".equals(whichService)) {
			LogUtil.d("RecognizerTalk", "IN TYPE_CONFIRM");
			disableAllTags();
			grammarStruct.setEnable("command", true);
			sceneTags.add("command");

			grammarStruct.setEnable("confirm", true);
			sceneTags.add("confirm");
			loadConfirmGrammar();
		}

		// Any other type enables the general tag set and the main model.
		if (sceneTags != null && sceneTags.size() == 0) {
			LogUtil.d("RecognizerTalk", "allTags size is empty");
			sceneTags.add("contact");
			sceneTags.add("app");
			sceneTags.add("setting");
			sceneTags.add("music");
			sceneTags.add("city");
			sceneTags.add("audio");
			sceneTags.add("nav");
			sceneTags.add("fm");

			sceneTags.add("custom");

			for (int i = 0; i < sceneTags.size(); i++) {
				grammarStruct.setEnable((String) sceneTags.get(i), true);
			}
			loadMainGrammar();
		}

		// Main-grammar mode always uses the "main" model, whatever was chosen above.
		if (UserPreference.mainGrammarSwitch.equals("ON")) {
			sceneTags.clear();
			sceneTags.add("main");
		}

		// Queued model resets are applied before the tag list is set, so recognition uses the new
		// models.
		applyResetGrammars();
		recognizer.setRecognizerModel(sceneTags);
	}

	/**
	 * Queues the compiled main model at modelDir + "main." + modelSuffix under tag "main".
	 */
	private void loadMainGrammar() {
		String key = "main";
		addResetGrammar(key, UserPreference.modelDir
				+ key + "." + UserPreference.modelSuffix);
	}

	/**
	 * Queues the bundled default grammar under the same "main" tag, so it replaces any main reset
	 * queued earlier.
	 */
	private void loadConfirmGrammar() {
		addResetGrammar("main", UserPreference.defaultGrammarDir
				+ UserPreference.defaultGrammarFile);
	}

	/**
	 * 结束聆听操作
	 */
	public void stop() {
		LogUtil.d("RecognizerTalk", "stop");
		// Recording is stopped first, the pump is told to end through the Handler, then
		// recognition is stopped and the listener told.
		stopRecording();
		/**
		 * 录音停止标志位
		 */
		handler.sendEmptyMessage(MSG_STOP_RECORDING);

		stopRecognizer();
		onTalkStop();
	}
	private void stopRecording() {
		if(voiceBufferHelper != null){
			// The manager is released as well as stopped, so the next talk sets its listener and
			// queue again.
			voiceBufferHelper.stopRecording();
			voiceBufferHelper.release();
			recordingActive = false;
		}
	}

	/**
	 * 取消聆听操作
	 * 
	 * @param isCallBack
	 *            是否需要回调
	 */
	public void cancel(boolean isCallBack) {
		LogUtil.d("RecognizerTalk", "cancel: callback " + isCallBack);
		// The flag lets onCancel tell this cancel apart from internal ones.
		isCanceling = true;
		cancelTalkInternal(isCallBack);
	}

	public void cancelTalk() {
		LogUtil.d("RecognizerTalk", "cancel");
		cancel(true);
	}

	/**
	 * 设置是否自动结束聆听操作
	 * 
	 * @param hasEnabled
	 */
	public void setAutoStop(boolean hasEnabled) {
		// Turning auto stop off also clears the static recording timeout; turning it on again
		// leaves the timeout at -1 until setRecordingTimeout is called.
		if (!hasEnabled) {
			recordingTimeout = -1;
		}
		autoStopEnabled = hasEnabled;
	}

	/**
	 * 置换自定义文本
	 * 
	 * @param whichService
	 * @param text
	 */
	public void putCustomText(String whichService, String text) {
		LogUtil.d("RecognizerTalk", "putCustomText type:" + whichService
				+ ";text:" + text);
		boolean isNetworkConnected = Network.hasNetWorkConnect();
		// Without a recognizer, the call fails with -101001.
		if (recognizer == null) {
			deliverError(getErrorUtil(-101001));
			return;
		}
		// Text can only be sent online; per-talk state is reset as in startTalkNow, and talkType
		// is stored for putText.
		if (isNetworkConnected) {
			recognizeMode = "MODE_ONLINE";
			useOfflineProtocol = true;
			hasRecognizerOutput = false;
			onlinePvrResult = "";
			offlinePvrResult = "#ORIGIN_OFFLINE_PROTOCOL#";
			onlineResultText = "";
			offlineResultText = "";
			talkType = whichService;
			if (recognizer != null) {
				recognizer.setImei(PrivatePreference.IMEI);
				recognizer.setChannel(PrivatePreference.VERSION);
				recognizer.setProfile(talkHistory);
				recognizer.setAddress(PrivatePreference.getValue("default_city",
						""));
				recognizer.putCustomText(talkType, text);
			}
			if (UserPreference.vuiStatus.equals("VUI_STATUS_FAKE")) {
				startSession();
			}
			return;
		}
		deliverError(getErrorUtil(-101002));
	}

	/**
	 * 置换文本
	 * 
	 * @param text
	 */
	public void putText(String text) {
		// Uses the last type stored by putCustomText, setRecognizerType or setSceneFreeText.
		putCustomText(talkType, text);
	}

	private void registerConnectivity() {
		connectivityFilter = new IntentFilter();
		connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// Network changes feed connectivityReceiver, which refreshes Network state and re-checks
		// activation.
		context.registerReceiver(connectivityReceiver, connectivityFilter);
	}

	private void unregisterConnectivity() {
		try {
			// The filter doubles as the "registered" flag; the try block swallows any failure
			// while unregistering.
			if (connectivityFilter != null) {
				context.unregisterReceiver(connectivityReceiver);
				connectivityFilter = null;
			}
			if (fullVoiceCenter != null) {
				fullVoiceCenter.release();
			}
		} catch (Exception e) {

		}
	}

	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.d("RecognizerTalk", action);
			// The network state is refreshed first because the activation check below reads it.
			if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
				Network.checkNetworkConnected(context);
				if (UserPreference.activateSwitch.equals("ON") && Network.hasNetWorkConnect()){
					if(isActivationExpired()){
						activate(false);
					}else{
						talkListener.setActiveState(true);
					}
				} 
			}
		}

	};

	private void installUpdate() {
		if (context != null) {
			// Opens the downloaded package with the installer; the new-task flag lets a
			// non-activity context start it.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(
					Uri.parse("file://" + UserPreference.updateDir
							+ "update.apk"),
					"application/vnd.android.package-archive");
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

	private void stopRecognizer() {
		// The timeout is removed so it cannot call stop() again for a talk that has ended.
		if (handler.hasMessages(MSG_RECORDING_MESSAGE_DELAY)) {
			handler.removeMessages(MSG_RECORDING_MESSAGE_DELAY);
		}
		if (recognizer != null) {
			recognizer.stopRecognition();
		}
	}

	private void cancelTalkInternal(boolean feedBack) {
		LogUtil.d("RecognizerTalk", "cancelTalk: callback " + feedBack);
		if (handler.hasMessages(MSG_RECORDING_MESSAGE_DELAY)) {
			handler.removeMessages(MSG_RECORDING_MESSAGE_DELAY);
		}
		if (handler.hasMessages(MSG_CANCEL_RECOGNIZER)) {
			handler.removeMessages(MSG_CANCEL_RECOGNIZER);
		}
		if (recognizer != null) {
			// Clears both timers first, so neither the recording timeout nor the 15 s cancel fires
			// after a cancel.
			recognizer.cancelRecognition(feedBack);
		}
	}

	private void notifyTalkResult() {
		LogUtil.d(
				"RecognizerTalk",
				"onTalkResult: offline:" + offlineResultText + "; online:"
						+ onlineResultText + "; mRecognizerOutput:"
						+ hasRecognizerOutput + "; mUseOfflineProtocal:"
						+ useOfflineProtocol);
		String result = "";
		// Text is reported only after some output exists, from the channel useOfflineProtocol
		// selects.
		if (hasRecognizerOutput) {
			if (useOfflineProtocol) {
				if (!TextUtils.isEmpty(offlineResultText)) {
					result = offlineResultText;
				}
			} else {
				if (!TextUtils.isEmpty(onlineResultText)) {
					result = onlineResultText;
				}
			}
		}
		// Markers pass the non-empty check and are then blanked, so a no-result talk still
		// delivers an empty result.
		if (result != null && !result.equals("")) {
			if (result.equals("NO_RESULT")
					|| result.equals("UNRELIABLE_RESULT")
					|| result.equals("ERROR_RESULT")) {
				result = "";
			}
			deliverTalkResult(result);
		}
	}

	private void deliverTalkResult(String result) {
		// Keeps only CJK, letters, digits and a few full- or half-width punctuation marks.
		result = result.replaceAll(
				"([^\u4e00-\u9fa5a-zA-Z0-9.\uff0c\u3002\uff1f\uff01?!])", "");
		// Swaps one fixed word for a fixed replacement before delivery.
		if (result.equals("登陆")) {
			result = "登录";
		}
		LogUtil.d("RecognizerTalk", "onTalkResult: result:" + result);
		USCLogPush.setLogServiceEvent(context, "LogPushRecognizeResult", "");
		// In control mode the text is also sent to the server.
		if ("VUI_TYPE_CONTROL".equals(UserPreference.vuiType)) {
			sendControlMessage(controlClient, "PROTOCAL_TALK_RESULT", result);
		}
		// Stored for the full-voice center, which receives it with each protocol in a scene.
		lastTalkResult = result;
		if (talkListener != null) {
			talkListener.onResult(result);
		}
	}

	private void deliverProtocol(String protocol) {
		LogUtil.d("RecognizerTalk", "onTalkProtocal: protocol " + protocol);
		// Recognition is cancelled silently and both timers are cleared, so the 15 s cancel cannot
		// fire after a protocol.
		cancelTalkInternal(false);
		// Markers become empty here and then the online no-result protocol.
		if (protocol.equals("NO_RESULT")
				|| protocol.equals("UNRELIABLE_RESULT")
				|| protocol.equals("ERROR_RESULT")) {
			protocol = "";
		}
		if (protocol == null || protocol.equals("")) {
			protocol = UserPreference.onlineNoResultProtocol;
		}
		// Takes the quoted value after "history" and sends it with the next talk via setProfile; a
		// missing or empty value becomes "UNKNOWN".
		String key = "\"history\"";
		int iFirst = protocol.indexOf(key);
		if (iFirst >= 0) {
			String q = "\"";
			int jFirst = protocol.indexOf(q, iFirst + key.length());
			int jLast = protocol.indexOf(q, jFirst + q.length());
			if (jLast > jFirst + q.length()) {
				talkHistory = protocol
						.substring(jFirst + q.length(), jLast);
			} else {
				talkHistory = "UNKNOWN";
			}
		} else {
			talkHistory = "UNKNOWN";
		}

		key = "\"responseId\"";
		String semanticId = "";
		iFirst = protocol.indexOf(key);
		if (iFirst >= 0) {
			String q = "\"";
			int jFirst = protocol.indexOf(q, iFirst + key.length());
			int jLast = protocol.indexOf(q, jFirst + q.length());
			if (jLast > jFirst + q.length()) {
				semanticId = protocol.substring(jFirst + q.length(), jLast);
			} else {
				semanticId = "UNKNOWN";
			}
		} else {
			semanticId = "UNKNOWN";
		}
		USCLogPush.addSematicLog("semanticsId", semanticId);

		// In a scene the full-voice center may handle the protocol itself; when it does, nothing
		// else runs.
		if (inScene && fullVoiceCenter != null && fullVoiceCenter.handleProtocol(protocol, lastTalkResult, sceneCommandsFlag)) {
			return;
		}

		// In control mode with a client present the protocol stops here, before the TalkListener.
		if ("VUI_TYPE_CONTROL".equals(UserPreference.vuiType)) {
			if (controlClient != null) {
				return;
			}
		}
		// Only the first protocol or error of a talk reaches the listener.
		if (resultReturned) {
			LogUtil.w("RecognizerTalk", "onTalkProtocal: mResultReturn= "
					+ resultReturned + ", ignore!");
			return;
		}
		resultReturned = true;
		if (talkListener != null) {
			talkListener.onProtocol(protocol);
		}
	}

	private void deliverError(ErrorUtil error) {
		LogUtil.d("RecognizerTalk", "onTalkError error:" + error);
		// Recording is stopped on any error, even when the error itself is later ignored.
		stopRecording();
		if ("VUI_TYPE_CONTROL".equals(UserPreference.vuiType)) {
			String errorMsg = String.valueOf(error.code) + ";" + error.message;
			sendControlMessage(controlClient, "PROTOCAL_TALK_ERRORUTIL",
					errorMsg);
		}
		// Shares resultReturned with deliverProtocol, so a later error cannot replace an earlier
		// result.
		if (resultReturned) {
			LogUtil.w("RecognizerTalk", "onTalkError:mResultReturn="
					+ resultReturned + ",ignore!");
			return;
		}
		resultReturned = true;
		if (talkListener != null) {
			talkListener.onError(error);
		}

	}

	private void onTalkRecordingStart() {
		LogUtil.d("RecognizerTalk", "onTalkRecordingStart ");
		if ("VUI_TYPE_CONTROL".equals(UserPreference.vuiType)) {
			sendControlType(controlClient, "PROTOCAL_START_RECORDING");
		}
		if (talkListener != null) {
			talkListener.onRecordingStart();
		}
	}

	private void onTalkRecordingStop() {
		LogUtil.d("RecognizerTalk", "onTalkRecordingStop ");
		if ("VUI_TYPE_CONTROL".equals(UserPreference.vuiType)) {
			sendControlType(controlClient, "PROTOCAL_STOP_RECORDING");
		}
		// If no result arrives within 15 s of recording stopping, the Handler cancels the talk;
		// deliverProtocol and cancels remove this timer.
		handler.sendEmptyMessageDelayed(MSG_CANCEL_RECOGNIZER, 15000L);
		LogUtil.d("RecognizerTalk", "MSG_CANCEL_RECOGNIZER start");
		if (talkListener != null) {
			talkListener.onRecordingStop();
		}
	}

	private void onVolumeChanged(int volume) {
		if ("VUI_TYPE_CONTROL".equals(UserPreference.vuiType)) {
			if (controlClient != null) {
				String volumeString = String.valueOf(volume);
				sendControlMessage(controlClient, "PROTOCAL_VOICE_VOLUME",
						volumeString);
			}
		}
		if (talkListener != null) {
			talkListener.onVolumeUpdate(volume);
		}
	}

	private void onTalkStart() {
		LogUtil.d("RecognizerTalk", "onTalkStart ");
		if ("VUI_TYPE_CONTROL".equals(UserPreference.vuiType)) {
			if (controlClient != null) {
				sendControlMessage(controlClient, "PROTOCAL_START_TALK", null);
			}
		}
		if (talkListener != null) {
			talkListener.onTalkStart();
		}
		// isTalking gates onUpdateVolume until onTalkStop clears it.
		isTalking = true;
	}

	private void onTalkStop() {
		if ("VUI_TYPE_CONTROL".equals(UserPreference.vuiType)) {
			if (controlClient != null) {
				sendControlMessage(controlClient, "PROTOCAL_STOP_TALK", null);
			}
		}
		if (talkListener != null) {
			talkListener.onTalkStop();
		}
		isTalking = false;
	}

	private void onTalkCancel() {
		LogUtil.d("RecognizerTalk", "onTalkCancel");
		if ("VUI_TYPE_CONTROL".equals(UserPreference.vuiType)) {
			if (controlClient != null) {
				sendControlMessage(controlClient, "PROTOCAL_CANCEL_TALK", null);
			}
		}
		// Marking the talk answered keeps a late result or error from reaching the listener after
		// a cancel.
		resultReturned = true;
		if (talkListener != null) {
			talkListener.onTalkCancel();
		}
	}

	private static String decodeChars(int[] chars) {
		if (chars == null) {
			return "";
		}
		char[] cs = new char[chars.length];
		for (int i = 0; i < chars.length; i++) {
			// Each char is the bitwise complement of its int minus twice its index, so index 3
			// subtracts 6; a null array gives an empty string.
			cs[i] = (char) (~chars[i] - i - i);
		}
		return new String(cs);
	}

	private static String cleanRecognizedText(String text) {
		if (text == null || text.equals("")) {
			return "";
		}
		// Cuts at the last literal backslash-n pair (two characters), not at a newline; an index
		// of 0 leaves the text whole.
		int index = text.lastIndexOf("\\n");
		if (index > 0) {
			text = text.substring(0, index);
		}
		// Removes tags such as <cmd> and </cmd> first; for "open <cmd>app</cmd>!" this gives "open
		// app!".
		String reg = "<[a-zA-Z0-9_/]*>";
		text = text.replaceAll(reg, "").trim();

		// Then drops every other char outside CJK, letters, digits and a few marks, so "open app!"
		// becomes "openapp!".
		reg = "([^\u4e00-\u9fa5a-zA-Z0-9\u3002.\uff1f\uff01?!+])";
		text = text.replaceAll(reg, "").trim();
		return text;
	}

	private static String toFreeTextProtocol(String text) {
		LogUtil.d("RecognizerTalk", "transOnlineResultToFreeText: result "
				+ text);
		String protocol = "";
		// Protocol version "1.0" uses an array with "domain"; any other version uses an object
		// with "service", both with the text in "freetext" and "message".
		if("1.0".equals(UserPreference.protocolVersion)){
			String protocol_format_v10 = "[{\"domain\":\"DOMAIN_LOCAL\",\"freetext\":\"{0}\",\"message\":\"{0}\"}]";
			protocol = DataTool.formatString(protocol_format_v10,text);
		}else{
			String protocol_format_v20 = "{\"service\":\"DOMAIN_LOCAL\",\"freetext\":\"{0}\",\"message\":\"{0}\"}";
			protocol = DataTool.formatString(protocol_format_v20,text);
		}

		return protocol;
	}

	private void startSession() {
		// An older session is asked to stop before a new one starts, so normally one thread
		// delivers.
		if (session != null) {
			session.requestStop();
		}
		session = new OnlinePvrThread("Session",
				decodeChars(UserPreference.encodedSecret),
				decodeChars(UserPreference.encodedHost),
				decodeChars(UserPreference.encodedHostPort),
				PrivatePreference.IMEI,
				PrivatePreference.VERSION, talkHistory, "", "");
		session.setListener(ipvrListener);
		session.start();
	}

	private String getTalkType() {
		return talkType;
	}

	private boolean acceptClient(String hostName) {
		LogUtil.d("RecognizerTalk", "onTalkClient size = " + talkClientSet.size());
		// The first host with a name claims the talk and later hosts are refused until the set is
		// cleared; an empty name, as from the new channel, is always accepted.
		if (hostName != null && hostName.length() > 0) {
			if (talkClientSet.size() == 0) {
				LogUtil.d("RecognizerTalk", "isCanTalk is in");
				talkClientSet.add(hostName);
				return true;
			} else {
				if (talkClientSet.contains(hostName)) {
					return true;
				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 解析来自客户端数据
	 * @param holder
	 * @param receiveData
	 */
	private String parseClientData(SocketHolder holder, String receiveData) {
		String hostName = "";
		DeviceInfo device = new DeviceInfo();

		if (holder != null) {
			HashMap params = holder.getParams();
			String uuid = "";
			if (params != null && params.get("UUID") != null) {
				uuid = (String) params.get("UUID");
			}
			String name = "";
			if (params != null && params.get("NAME") != null) {
				name = (String) params.get("NAME");
			}
			device.setUUID(uuid);
			device.setHost(holder.getSocket().getInetAddress()
					.getHostAddress());
			device.setFriendlyName(name);
			hostName = holder.getSocket().getInetAddress().getHostAddress();
		}
		String protocal = null;
		String type = null;
		String dataString = null;
		String dataFromBase64 = null;
		String text = "";
		// Remembered so sendCustomDataToControl can reply to the last client that sent anything.
		serverClient = holder;

		// Each message is read both as the old numbered format and as TransferData; the old
		// number, when present, overrides the TransferData type.
		OldData oldData = new OldData();
		oldData.readString(receiveData);
		protocal = oldData.getmProtocal();

		TransferData data = new TransferData();
		data.readString(receiveData);
		type = data.getType();
		dataString = data.getData();

		if (dataString != null) {
			LogUtil.d("RecognizerTalk", "praseDataFromServerSocket data "
					+ dataString + "type :" + type);
			try {
				byte[] dds;
				// Data is Base64 of UTF-8 text; a decoding failure leaves dataFromBase64 null.
				dds = Base64Coder.decode(dataString, 0);
				dataFromBase64 = new String(dds, "utf8");
				LogUtil.d("RecognizerTalk",
						" praseDataFromServerSocket dncoder data "
								+ dataFromBase64);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		LogUtil.w("RecognizerTalk", "praseDataFromServerSocket protocal "
				+ protocal + "  length  : " + protocal.length());
		if (!TextUtils.isEmpty(protocal)) {
			// Only digits are kept, so a protocol value whose digits are "15" maps to
			// PROTOCAL_VOICE_VOLUME; no digits give -1 and keep the TransferData type.
			String protocalDigits = protocal.replaceAll("\\D", "").trim();
			int protocalNum = -1;
			try {
				protocalNum = Integer.parseInt(protocalDigits);
			} catch (Exception e) {
			}
			switch (protocalNum) {
			/**
			 * 客户端通知服务端说话结果
			 */
			case 0:
				// Old talk results carry JSON; the quoted value after "message" becomes the text.
				String key = "\"message\"";
				int iFirst = dataFromBase64.indexOf(key);
				if (iFirst >= 0) {
					String q = "\"";
					int jFirst = dataFromBase64.indexOf(q, iFirst + key.length());
					int jLast = dataFromBase64.indexOf(q, jFirst + q.length());
					if (jLast > jFirst + q.length()) {
						text = dataFromBase64.substring(jFirst + q.length(),
								jLast);
					}
				}
				dataFromBase64 = text;
				type = "PROTOCAL_TALK_RESULT";
				break;
			/**
			 * 客户端通知服务端说话错误
			 */
			case 1:
				type = "PROTOCAL_TALK_ERROR";
				break;
			/**
			 * 客户端通知服务端开始录音
			 */
			case 2:
				type = "PROTOCAL_START_RECORDING";
				break;
			/**
			 * 客户端通知服务端开始说话
			 */
			case 3:
				type = "PROTOCAL_START_TALK_OLD_VERSION";
				break;
			/**
			 * 客户端通知服务端停止说话
			 */
			case 4:
				type = "PROTOCAL_STOP_TALK";
				break;
			/**
			 * 客户端通知服务端取消说话
			 */
			case 5:
				type = "PROTOCAL_CANCEL_TALK";
				break;
			case 6:
				type = "PROTOCAL_TALK_VAD_STOP";
				break;
			/**
			 * 客户端通知服务端开机
			 */
			case 7:
				type = "PROTOCAL_START_MACHINE";
				break;
			/**
			 * 客户端通知服务端关机
			 */
			case 8:
				type = "PROTOCAL_STOP_MACHINE";
				break;
			/**
			 * 客户端通知服务端返回
			 */
			case 9:
				type = "PROTOCAL_BACK_ACTION";
				break;
			/**
			 * 客户端通知服务端左移动
			 */
			case 10:
				type = "PROTOCAL_LETF_ACTION";
				break;
			/**
			 * 客户端通知服务端右移动
			 */
			case 11:
				type = "PROTOCAL_RIGHT_ACTION";
				break;
			/**
			 * 客户端通知服务端上移动
			 */
			case 12:
				type = "PROTOCAL_UP_ACTION";
				break;
			/**
			 * 客户端通知服务端下移动
			 */
			case 13:
				type = "PROTOCAL_DOWN_ACTION";
				break;
			/**
			 * 客户端通知服务端中心移动
			 */
			case 14:
				type = "PROTOCAL_CENTER_ACTION";
				break;
			/**
			 * 客户端通知服务端音量
			 */
			case 15:
				type = "PROTOCAL_VOICE_VOLUME";
				break;
			case 16:
				type = "PROTOCAL_RECOGNIZE_TYPE";
				break;
			default:
				break;
			}
		}
		// acceptClient runs only after the type matches (&& order), so only relevant messages
		// claim or test the talk lock.
		if (type.equals("PROTOCAL_TALK_RESULT") && acceptClient(hostName)) {
			LogUtil.d("RecognizerTalk", "PROTOCAL_TALK_RESULT");
			if (dataFromBase64 == null) {
				dataFromBase64 = "";
			}
			protocal = grammarStruct
					.transToProtocolNoTag(dataFromBase64);
			LogUtil.d("RecognizerTalk", "grammarProtocal : " + protocal
					+ ";dataFromBase64 : " + dataFromBase64);
			// Text the grammar cannot map is sent online as custom text; a match is delivered
			// locally as result and protocol.
			if (protocal == null || protocal.equals("")) {
				putText(dataFromBase64);
			} else {
				deliverTalkResult(dataFromBase64);
				deliverProtocol(protocal);
			}
			// A finished result releases the talk lock for other clients.
			talkClientSet.clear();
		} else if (type.equals("PROTOCAL_TALK_PROTOCAL")
				&& acceptClient(hostName)) {
			LogUtil.d("RecognizerTalk", "PROTOCAL_TALK_PROTOCAL");
			if (dataFromBase64 == null) {
				dataFromBase64 = "";
			}
			// Uses the text filled only by old-format results, so a new-format protocol message
			// delivers an empty result.
			deliverTalkResult(text);
			deliverProtocol(dataFromBase64);
			talkClientSet.clear();
		} else if (type.equals("PROTOCAL_TALK_ERROR") && acceptClient(hostName)) {
			LogUtil.d("RecognizerTalk", "PROTOCAL_TALK_ERROR");
			int errorCode = 0;
			try {
				errorCode = Integer.parseInt(dataFromBase64);
			} catch (Exception e) {
			}

			deliverError(new ErrorUtil(errorCode, "\u9065\u63a7\u5668\u672a\u77e5\u9519\u8bef"));
			talkClientSet.clear();
		} else if (type.equals("PROTOCAL_TALK_ERRORUTIL")
				&& acceptClient(hostName)) {
			LogUtil.d("RecognizerTalk", "PROTOCAL_TALK_ERRORUTIL");
			ErrorUtil error = null;
			String errorData = dataFromBase64;
			// Data reads "code;message"; an unparsable code turns the error to null.
			error = getErrorUtil(0);
			if (errorData != null) {
				String[] errorString = errorData.split(";");
				if (errorString.length > 1) {
					error.message = errorString[1].trim();
				}
				if (errorString.length > 0) {
					try {
						error.code = Integer.parseInt(errorString[0]
								.trim());
					} catch (Exception e) {
						error = null;
					}
				}
			}
			deliverError(error);
			talkClientSet.clear();
		} else if (type.equals("PROTOCAL_START_TALK_OLD_VERSION")) {
			LogUtil.d("RecognizerTalk", "PROTOCAL_START_TALK_OLD_VERSION");
			USCLogPush.setLogServiceEvent(context, "LogPushMobileControl", "");
			// The start message claims the talk lock; a second client is refused and reported to
			// the server3 listener.
			if (acceptClient(hostName)) {
				LogUtil.d("RecognizerTalk", "PROTOCAL_START_TALK_OLD_VERSION");
				onTalkStart();
				onTalkRecordingStart();
			} else {
				LogUtil.d("RecognizerTalk", "\u963b\u6b62\u53e6\u5916\u4e00\u4e2a\u8bf4\u8bdd");
				if (server3Listener != null) {
					server3Listener.onSingleTalk(device,
							"PROTOCAL_START_TALK_OLD_VERSION");
				}
			}
		} else if (type.equals("PROTOCAL_START_TALK")) {
			USCLogPush.setLogServiceEvent(context, "LogPushMobileControl", "");
			if (acceptClient(hostName)) {
				LogUtil.d("RecognizerTalk", "PROTOCAL_START_TALK");
				onTalkStart();
				onTalkRecordingStart();
			} else {
				LogUtil.d("RecognizerTalk", "\u963b\u6b62\u53e6\u5916\u4e00\u4e2a\u8bf4\u8bdd");
				if (server3Listener != null) {
					server3Listener.onSingleTalk(device,
							"PROTOCAL_START_TALK");
				}
			}
		} else if (type.equals("PROTOCAL_START_RECORDING")
				&& acceptClient(hostName)) {
			// 无需处理
		} else if (type.equals("PROTOCAL_STOP_RECORDING")) {
			LogUtil.d("RecognizerTalk", "PROTOCAL_STOP_RECORDING");
			// Recording stop starts the 15 s cancel timer and releases the talk lock.
			if (acceptClient(hostName)) {
				onTalkRecordingStop();
				talkClientSet.clear();
			} else {
				if (server3Listener != null) {
					server3Listener.onSingleTalk(device,
							"PROTOCAL_STOP_RECORDING");
				}
			}
		} else if (type.equals("PROTOCAL_STOP_TALK") && acceptClient(hostName)) {
			LogUtil.d("RecognizerTalk", "PROTOCAL_STOP_TALK");
			onTalkStop();
		} else if (type.equals("PROTOCAL_TALK_VAD_STOP")
				&& acceptClient(hostName)) {
			// 无需处理
		} else if (type.equals("PROTOCAL_CANCEL_TALK")) {
			LogUtil.d("RecognizerTalk", "PROTOCAL_CANCEL_TALK");
			if (acceptClient(hostName)) {
				onTalkCancel();
				talkClientSet.clear();
			} else {
				if (server3Listener != null) {
					server3Listener.onSingleTalk(device,
							"PROTOCAL_CANCEL_TALK");
				}
			}
		} else if (type.equals("PROTOCAL_START_MACHINE")
				&& acceptClient(hostName)) {
			LogUtil.d("RecognizerTalk", "PROTOCAL_START_MACHINE");
			if (serverListener != null) {
				serverListener.onStartMachine();
			} else if (server3Listener != null) {
				server3Listener.onStartMachine();
			}
		} else if (type.equals("PROTOCAL_STOP_MACHINE")
				&& acceptClient(hostName)) {
			LogUtil.d("RecognizerTalk", "PROTOCAL_STOP_MACHINE");
			if (serverListener != null) {
				serverListener.onStopMachine();
			} else if (server3Listener != null) {
				server3Listener.onStopMachine();
			}
		} else if (type.equals("PROTOCAL_BACK_ACTION")) {
			if (serverListener != null) {
				serverListener.onControlDone(ControlKey.Back);
			} else if (server3Listener != null) {
				server3Listener.onControlDone(ControlKey.Back);
			}
		} else if (type.equals("PROTOCAL_LETF_ACTION")) {
			if (serverListener != null) {
				serverListener.onControlDone(ControlKey.Left);
			} else if (server3Listener != null) {
				server3Listener.onControlDone(ControlKey.Left);
			}
		} else if (type.equals("PROTOCAL_RIGHT_ACTION")) {
			if (serverListener != null) {
				serverListener.onControlDone(ControlKey.Right);
			} else if (server3Listener != null) {
				server3Listener.onControlDone(ControlKey.Right);
			}
		} else if (type.equals("PROTOCAL_UP_ACTION")) {
			if (serverListener != null) {
				serverListener.onControlDone(ControlKey.Up);
			} else if (server3Listener != null) {
				server3Listener.onControlDone(ControlKey.Up);
			}
		} else if (type.equals("PROTOCAL_DOWN_ACTION")) {
			if (serverListener != null) {
				serverListener.onControlDone(ControlKey.Down);
			} else if (server3Listener != null) {
				server3Listener.onControlDone(ControlKey.Down);
			}
		} else if (type.equals("PROTOCAL_CENTER_ACTION")) {
			if (serverListener != null) {
				serverListener.onControlDone(ControlKey.Center);
			} else if (server3Listener != null) {
				server3Listener.onControlDone(ControlKey.Center);
			}
		} else if (type.equals("PROTOCAL_HOME_ACTION")) {
			if (serverListener != null) {
				serverListener.onControlDone(ControlKey.Home);
			} else if (server3Listener != null) {
				server3Listener.onControlDone(ControlKey.Home);
			}
		} else if (type.equals("PROTOCAL_MENU_ACTION")) {
			if (serverListener != null) {
				serverListener.onControlDone(ControlKey.Menu);
			} else if (server3Listener != null) {
				server3Listener.onControlDone(ControlKey.Menu);
			}
		} else if (type.equals("PROTOCAL_VOICE_VOLUME")
				&& acceptClient(hostName)) {
			LogUtil.d("RecognizerTalk", "PROTOCAL_VOICE_VOLUME");
			int volume = 0;
			try {
				volume = Integer.parseInt(dataFromBase64);
			} catch (Exception e) {

			}
			onVolumeChanged(volume);
		} else if (type.equals("PROTOCAL_RECOGNIZE_TYPE")) {
			// Replies with the current talk type, which the client stores as its own talkType.
			sendServerMessage(holder, "PROTOCAL_RECOGNIZE_TYPE", getTalkType());
		} else if (type.equals("PROTOCAL_GRAMMAR_MG")
				|| type.equals("PROTOCAL_GRAMMAR_MG_ZIP")) {
			if (context != null) {
				InputStream in = null;
				try {
					in = context.getAssets().open("grammar.mg");
					if (in.available() > 0) {
						byte[] temp = new byte[in.available()];
						in.read(temp);
						in.close();
						String main = new String(temp, "utf-8");
						// The bundled grammar is sent compressed when the ZIP form was requested,
						// but always under the plain PROTOCAL_GRAMMAR_MG type.
						if (type.equals("PROTOCAL_GRAMMAR_MG_ZIP")) {
							sendServerMessage(holder, "PROTOCAL_GRAMMAR_MG",
									compressData(main));
						} else {
							sendServerMessage(holder, "PROTOCAL_GRAMMAR_MG",
									main);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (type.equals("PROTOCAL_GRAMMAR_DATA")) {
			if (grammarStruct != null) {
				grammarMainProtocol = grammarStruct
						.getGrammarData("GRAMMAR_MAIN");
			}
			if (type.equals("PROTOCAL_GRAMMAR_DATA_ZIP")) {
				sendServerMessage(holder, "PROTOCAL_GRAMMAR_DATA",
						compressData(grammarMainProtocol));
			} else {
				sendServerMessage(holder, "PROTOCAL_GRAMMAR_DATA",
						grammarMainProtocol);
			}
		} else if (type.equals("PROTOCAL_CUSTOMER_DATA")) {
			if (serverListener != null) {
				serverListener.onReceivedCustomDataFromControl(dataFromBase64);
			} else if (server3Listener != null) {
				HashMap params = holder.getParams();
				String uuid = "";
				if (params != null && params.get("UUID") != null) {
					uuid = (String) params.get("UUID");
				}
				String name = "";
				if (params != null && params.get("NAME") != null) {
					name = (String) params.get("NAME");
				}
				DeviceInfo device1 = new DeviceInfo();
				device1.setUUID(uuid);
				device1.setHost(holder.getSocket().getInetAddress()
						.getHostAddress());
				device1.setFriendlyName(name);
				server3Listener.onReceivedCustomDataFromControl(device1,
						dataFromBase64);
			}
		} else if (type.equals("PROTOCAL_VOLUME_OP")) {
			// The payload reads "command###param"; a missing part becomes empty.
			String opData = dataFromBase64 == null ? "" : dataFromBase64;
			String[] temp = opData.split("###");
			if (temp != null) {
				String command = "";
				String param = "";
				if (temp.length > 0) {
					command = temp[0];
				}
				if (temp.length > 1) {
					param = temp[1];
				}
				if (serverListener != null) {
					serverListener.onVolumeDone(command, param);
				} else if (server3Listener != null) {
					server3Listener.onVolumeDone(command, param);
				}
			}
		} else if (type.equals("PROTOCAL_CHANNEL_OP")) {
			String opData = dataFromBase64 == null ? "" : dataFromBase64;
			String[] temp = opData.split("###");
			if (temp != null) {
				String command = "";
				String param = "";
				if (temp.length > 0) {
					command = temp[0];
				}
				if (temp.length > 1) {
					param = temp[1];
				}
				if (serverListener != null) {
					serverListener.onChannelDone(command, param);
				} else if (server3Listener != null) {
					server3Listener.onChannelDone(command, param);
				}
			}
		}
		return type;
	}

	/**
	 * 解析来自服务端发送的数据
	 * 
	 * @param receiveData
	 */
	private String parseControlData(String receiveData) {
		String type = null;
		String dataString = null;
		String dataFromBase64 = null;
		TransferData data = new TransferData();
		data.readString(receiveData);
		type = data.getType();
		dataString = data.getData();
		if (dataString != null) {
			LogUtil.d("RecognizerTalk", "praseDataFromClientSocket data "
					+ dataString);
			try {
				byte[] dds = Base64Coder.decode(dataString, 0);
				dataFromBase64 = new String(dds, "utf8");
				LogUtil.d("RecognizerTalk",
						" praseDataFromClientSocket dncoder data "
								+ dataFromBase64);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Grammar replies drive the client's setup: grammar text is stored and triggers the data
		// request, and data becomes user data.
		if (type.equals("PROTOCAL_RECOGNIZE_TYPE")) {
			talkType = dataFromBase64;
		} else if (type.equals("PROTOCAL_GRAMMAR_MG")) {
			handleGrammarMg(dataFromBase64);
		} else if (type.equals("PROTOCAL_GRAMMAR_MG_ZIP")) {
			String main = decompressData(dataFromBase64);
			handleGrammarMg(main);
		} else if (type.equals("PROTOCAL_GRAMMAR_DATA")) {
			handleGrammarData(dataFromBase64);
		} else if (type.equals("PROTOCAL_GRAMMAR_DATA_ZIP")) {
			String dataTemp = decompressData(dataFromBase64);
			handleGrammarData(dataTemp);
		} else if (type.equals("PROTOCAL_CUSTOMER_DATA")) {
			if (controlListener != null) {
				controlListener.onReceivedCustomDataFromServer(dataFromBase64);
			} else if (control3Listener != null) {
				control3Listener.onReceivedCustomDataFromServer(dataFromBase64);
			}
		}
		return type;
	}

	/**
	 * 发送客户端数据
	 * 
	 * @param type
	 * @param message
	 */
	private void sendServerMessage(SocketHolder holder, String type,
			String message) {
		LogUtil.i("RecognizerTalk", "sendServerSocketMessage: type = " + type
				+ ";message = " + message);
		// A null message sends only the type; otherwise the message is Base64-encoded UTF-8 inside
		// TransferData.
		if (message != null) {
			if ("VUI_TYPE_SERVER".equals(UserPreference.vuiType)) {
				String dataEncode = "";
				try {
					dataEncode = Base64Coder.encodeToString(message.getBytes("utf8"), 0);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				TransferData data = new TransferData();
				data.setData(dataEncode);
				data.setType(type);
				// With the new channel on, data goes through its listener instead of a socket, so
				// newChannelListener must be set.
				if (UserPreference.newChannelSwitch.equals("ON")) {
					LogUtil.i("RecognizerTalk",
							"sendServerSocketMessag------------------type: "
									+ type + " message:" + message);
					newChannelListener.onSetChannelData(data.toString());
				} else {
					if (holder != null) {
						LogUtil.i(
								"RecognizerTalk",
								"sendMsg: host = "
										+ holder.getSocket()
												.getInetAddress()
												.getHostAddress() + ";type = "
										+ type + ";message = " + message);
						holder.send(data.toString());
					}
				}
			}
		} else {
			sendServerType(holder, type);
		}
	}

	/**
	 * 发送客户端数据
	 */
	private void sendServerType(SocketHolder holder, String type) {
		if ("VUI_TYPE_SERVER".equals(UserPreference.vuiType)) {
			TransferData data = new TransferData();
			data.setType(type);
			if (UserPreference.newChannelSwitch.equals("ON")) {
				LogUtil.i("RecognizerTalk",
						"sendServerSocketMessag------------------type: " + type);
				newChannelListener.onSetChannelData(data.toString());
			} else {
				if (holder != null) {
					holder.send(data.toString());
				}
			}
		}
	}

	/**
	 * 发送控制端数据
	 */
	private void sendControlMessage(ControlClient client,
			String type, String message) {
		// Mirrors sendServerMessage for the client side; it does nothing unless vuiType is
		// control.
		if (message != null) {
			if ("VUI_TYPE_CONTROL".equals(UserPreference.vuiType)) {
				String dataEncode = "";
				try {
					dataEncode = Base64Coder.encodeToString(message.getBytes("utf8"), 0);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				TransferData data = new TransferData();
				data.setData(dataEncode);
				data.setType(type);
				if (UserPreference.newChannelSwitch.equals("ON")) {
					LogUtil.i("RecognizerTalk",
							"sendServerSocketMessag------------------type: "
									+ type + " message:" + message);
					newChannelListener.onSetChannelData(data.toString());
				} else {
					if (client != null) {
						client.send(data.toString());
					}
				}
			}
		} else {
			sendControlType(client, type);
		}
	}

	/**
	 * 发送控制端数据
	 */
	private void sendControlType(ControlClient client, String type) {
		if ("VUI_TYPE_CONTROL".equals(UserPreference.vuiType)) {
			TransferData data = new TransferData();
			data.setType(type);
			if (UserPreference.newChannelSwitch.equals("ON")) {
				LogUtil.i("RecognizerTalk",
						"sendServerSocketMessag------------------type: " + type);
				newChannelListener.onSetChannelData(data.toString());
			} else {
				if (client != null) {
					client.send(data.toString());
				}
			}
		}
	}
	/**
	 * 设置录音超时时间
	 * @param time
	 */
	public void setRecordingTimeout(int time) {
		LogUtil.d("RecognizerTalk", "setRecordingTimeout: time " + time);
		// Values of zero or less are ignored, so only setAutoStop(false) can clear the timeout.
		if (time <= 0) {
			LogUtil.w("RecognizerTalk", "time <= 0,return!");
			return;
		}
		recordingTimeout = time; 
	}

	/**
	 * 设置模型路径与用户路径
	 * @param modelPath
	 * @param userPath
	 */
	public void setModelPath(String modelPath, String userPath) {
		if (recognizer != null) {
			recognizer.setUserInfo(modelPath, userPath);
		}
	}

	/**
	 * 对文本进行Format处理
	 * @param format
	 * @param text
	 * @return
	 */
	private String getFormatProtocol(String format, String text) {
		LogUtil.d("RecognizerTalk", "getFormatProtocal: protocol " + format
				+ ", message " + text);
		// The protocol is the format string and the text fills its slots.
		return DataTool.formatString(format, text);
	}

	private String compressData(String data) {
		return ZipTool.compress(data);
	}

	private String decompressData(String data) {
		return ZipTool.uncompress(data);
	}

	/**
	 * 获取错误回值
	 */
	private ErrorUtil getErrorUtil(int errorType) {
		// Each known code gets an ErrorUtil with a fixed message; any other code keeps its value
		// with a generic message.
		ErrorUtil errorUtil = null;
		switch (errorType) {
		case -130007:
			errorUtil = new ErrorUtil(-130007,
					"\u5ba2\u6237\u7aef\u5df2\u65ad\u5f00\u8fde\u63a5");
			break;
		case -130006:
			errorUtil = new ErrorUtil(-130006, "\u626b\u63cf\u5931\u8d25");
			break;
		case -130005:
			errorUtil = new ErrorUtil(-130005,
					"\u5ba2\u6237\u7aef\u548c\u670d\u52a1\u7aefVendor\u4e0d\u4e00\u81f4");
			break;
		case -130004:
			errorUtil = new ErrorUtil(-130004,
					"\u670d\u52a1\u7aef\u5df2\u65ad\u5f00\u8fde\u63a5");
			break;
		case -130003:
			errorUtil = new ErrorUtil(-130003, "\u8fde\u63a5\u8d85\u65f6");
			break;
		case -130002:
			errorUtil = new ErrorUtil(-130002,
					"\u672a\u77e5\u7684\u4e3b\u673a\u8fde\u63a5");
			break;
		case -130001:
			errorUtil = new ErrorUtil(-130001, "\u8fde\u63a5\u5931\u8d25");
			break;
		case -101011:
			errorUtil = new ErrorUtil(-101011,
					"\u6fc0\u6d3b\u670d\u52a1\u53cd\u9988\u5f02\u5e38");
			break;
		case -101010:
			errorUtil = new ErrorUtil(-101010,
					"\u5ba2\u6237\u7aef\u5f02\u5e38\u65ad\u5f00\u4e86");
			break;
		case -101009:
			errorUtil = new ErrorUtil(-101009,
					"\u53ea\u80fd\u5141\u8bb8\u4e00\u4e2a\u5ba2\u6237\u7aef\u4f7f\u7528\u8bed\u97f3");
			break;
		case -101008:
			errorUtil = new ErrorUtil(-101008,
					"\u6ca1\u6709\u6307\u5b9a\u66f4\u65b0\u6587\u4ef6\uff0c\u8bf7\u5148\u68c0\u6d4b\u66f4\u65b0");
			break;
		case -101007:
			errorUtil = new ErrorUtil(-101007,
					"\u81ea\u52a8\u66f4\u65b0\u670d\u52a1\u53cd\u9988\u5f02\u5e38");
			break;
		case -101006:
			errorUtil = new ErrorUtil(-101006,
					"\u8bed\u97f3\u52a9\u624b\u542f\u52a8\u5931\u8d25\uff1a\u8fde\u63a5\u5f02\u5e38");
			break;
		case -101005:
			errorUtil = new ErrorUtil(-101005,
					"\u8bed\u97f3\u52a9\u624b\u542f\u52a8\u5931\u8d25\uff1a\u670d\u52a1\u5f02\u5e38");
			break;
		case -101004:
			errorUtil = new ErrorUtil(-101004,
					"\u8bed\u97f3\u52a9\u624b\u542f\u52a8\u5931\u8d25\uff1a\u7aef\u53e3\u5360\u7528");
			break;
		case -101003:
			errorUtil = new ErrorUtil(-101003,
					"\u79bb\u7ebf\u8bed\u97f3\u8bc6\u522b\u4e0d\u80fd\u6b63\u5e38\u5de5\u4f5c\uff0c\u8be5\u8bbe\u5907CPU\u7f3a\u5c11\u6307\u4ee4\u96c6");
			break;
		case -101002:
			errorUtil = new ErrorUtil(-101002,
					"\u5f53\u524d\u8bed\u97f3\u8bc6\u522b\u9700\u8981\u7f51\u7edc\u652f\u6301\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc");
			break;
		case -101001:
			errorUtil = new ErrorUtil(-101001,
					"\u8bc6\u522b\u5f15\u64ce\u521d\u59cb\u5316\u5931\u8d25");
			break;
		case 0:
			errorUtil = new ErrorUtil(0, "\u8fde\u63a5\u6210\u529f");
			break;
		default:
			errorUtil = new ErrorUtil(errorType, "\u672a\u77e5\u9519\u8bef");
			break;
		}
		return errorUtil;
	}

	public void setRecordingMode(boolean enabled) {
		if (recognizer != null) {
			recognizer.setFarField(enabled);
		}
	}

	public void setFarFieldMode(boolean isFarField) {
		if (recognizer != null) {
			recognizer.setFrontEnabled(isFarField);
		}
		// Recording is done internally only when front-end processing is off; with it on, the
		// caller feeds audio.
		needRecordingStart = !isFarField;
	}

	/**
	 * 投递音频
	 */
	public void feedAudio(byte[] buffer) {
		// Passes caller-supplied PCM straight to the recognizer, the path used when this class
		// does not record.
		if (recognizer != null) {
			recognizer.writePcmData(buffer);
		}
	}

	/**
	 * 读取设置语法数据
	 */
	private void loadSettingData() {
		// Each setting line reads "operator;operands;commands", with commands comma separated;
		// lines without exactly three fields are skipped.
		if (UserPreference.settingDataFile != null
				&& !UserPreference.settingDataFile.equals("")) {
			try {
				InputStream stream = context.getAssets().open(
						UserPreference.settingDataFile);
				if (stream == null) {
					return;
				}
				byte[] buffer = new byte[stream.available()];
				stream.read(buffer);
				String content = new String(buffer, "utf-8");
				if (content != null && !content.equals("")) {
					String[] lines = content.replaceAll("\r\n", "\n").split("\n");
					if (lines != null && lines.length > 0) {
						for (int i = 0; i < lines.length; i++) {
							String line = lines[i];
							if (line != null && !line.equals("")) {
								String[] items = line.split(";");
								// For example "open;wifi;wifi on, enable wifi" gives item
								// "open_wifi" with the phrases "wifi on" and "enable wifi".
								if (items != null && items.length == 3) {
									String operator = items[0];
									String operands = items[1];
									String commands = items[2];
									operator = operator == null ? "" : operator.trim();
									operands = operands == null ? "" : operands.trim();
									commands = commands == null ? "" : commands.trim();
									if (!commands.equals("")) {
										ArrayList commandList = new ArrayList();
										String[] parts = commands.split(",");
										if (parts != null && parts.length > 0) {
											for (int j = 0; j < parts.length; j++) {
												String part = parts[j];
												part = part == null ? "" : part.trim();
												if (!part.equals("")) {
													commandList.add(part);
												}
											}
										}
										addSettingUserData(operator, operands,
												commandList);
									}
								}
							}
						}
					}
					return;
				}
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	private void addSettingUserData(String operator, String operands,
			ArrayList commands) {
		LogUtil.d("RecognizerTalk", "addSettingUserData operator" + operator
				+ "; operands" + operands);
		if (commands != null && commands.size() > 0) {
			// The protocol template keeps its literal {0}, because String.format only fills %1$s
			// and %2$s, so the offline path can insert the recognized text later.
			String protocol = buildSettingProtocol(operator, operands);
			ArrayList tags = new ArrayList();
			tags.add("MESSAGE");
			tags.add("Setting");
			Map values = new HashMap();
			values.put("Setting", commands);
			grammarStruct.addCustomItem(operator + "_" + operands, protocol,
					tags, values);
			return;
		}
		LogUtil.d("RecognizerTalk", "addSettingUserData: command is null");
	}

	private String buildSettingProtocol(String operator, String operands) {
		if ("1.0".equals(UserPreference.protocolVersion)) {
			// Protocol version "1.0" builds the array form with "domain"; every other version
			// builds the object form with "service".
			return String.format("[{\"rc\":\"0\",\"id\":\"test_id\",\"message\":\"{0}\",\"domain\":\"SETTING\",\"hasAnswer\":false,\"semantic\":{\"intent\":{\"operator\":\"%1$s\",\"operands\":\"%2$s\"}},\"unsupportedText\":\"\u5f88\u62b1\u6b49\uff0c\u6682\u4e0d\u652f\u6301\u8bbe\u7f6e\u529f\u80fd.\",\"history\":\"SETTING\"}]",
					operator, operands);
		}
		return String.format("{\"rc\":0,\"text\":\"{0}\",\"service\":\"cn.gardario.setting\",\"code\":\"SETTING_EXEC\",\"semantic\":{\"intent\":{\"operator\":\"%1$s\",\"operands\":\"%2$s\"}},\"history\":\"cn.gardario.setting\"}",
				operator, operands);
	}

	/**
	 * 设置用户数据
	 * 
	 * @param data
	 */
	public void setUserData(Map data) {
		LogUtil.d("RecognizerTalk", "setUserData");
		if (grammarStruct == null) {
			return;
		}
		// Each key's list replaces that tag's user data in the grammar.
		if (data != null && data.size() > 0) {
			synchronized (data) {
				if (data.keySet() != null) {
					for (String key : (Set<String>) data.keySet()) {
						LogUtil.d("RecognizerTalk", "    key :" + key
								+ ",value :" + data.get(key));
						if (data.get(key) != null && grammarStruct != null) {
							grammarStruct.setUserData(key, (List) data.get(key));
						}
					}
				}
			}
			// With net user data on, lists are also sent to the recognizer under numeric
			// categories: Contact 1, Apps 2, Song 3, Singer 4, Album 5, Setting 6.
			if ("ON".equals(UserPreference.netUserDataSwitch)) {
				Map netData = new HashMap();
				List contacts = (List) data.get("Contact");
				if (data.containsKey("Contact") && contacts != null) {
					if (contacts.size() >= UserPreference.netUserDataLimit) {
						contacts = contacts.subList(0,
								UserPreference.netUserDataLimit - 1);
					}
					netData.put(1, contacts);
				}
				List apps = (List) data.get("Apps");
				if (data.containsKey("Apps") && apps != null) {
					if (apps.size() >= UserPreference.netUserDataLimit) {
						apps = apps.subList(0,
								UserPreference.netUserDataLimit - 1);
					}
					netData.put(2, apps);
				}
				List songs = (List) data.get("Song");
				if (data.containsKey("Song") && songs != null) {
					if (songs.size() >= UserPreference.netUserDataLimit) {
						songs = songs.subList(0,
								UserPreference.netUserDataLimit - 1);
					}
					netData.put(3, songs);
				}
				List albums = (List) data.get("Album");
				if (data.containsKey("Album") && albums != null) {
					if (albums.size() >= UserPreference.netUserDataLimit) {
						albums = albums.subList(0,
								UserPreference.netUserDataLimit - 1);
					}
					netData.put(5, albums);
				}
				List singers = (List) data.get("Singer");
				if (data.containsKey("Singer") && singers != null) {
					if (singers.size() >= UserPreference.netUserDataLimit) {
						singers = singers.subList(0,
								UserPreference.netUserDataLimit - 1);
					}
					netData.put(4, singers);
				}
				List settings = (List) data.get("Setting");
				if (data.containsKey("Setting") && settings != null) {
					if (settings.size() >= UserPreference.netUserDataLimit) {
						settings = settings.subList(0,
								UserPreference.netUserDataLimit - 1);
					}
					netData.put(6, settings);
				}
				LogUtil.d("RecognizerTalk", "set net user data");
				if (recognizer != null) {
					recognizer.setNetUserData(netData);
				}
			}
		}
		// Data counts as ready even for a null or empty map, so compileFixData still runs once
		// models have loaded.
		isDataReady = true;
		isCompileFixData = false;
		isDataNeedUpdate = false;
		LogUtil.d("RecognizerTalk", "compile fix user data");
		compileFixData();
	}

	/**
	 * 解析服务端发来的语法数据并设置为用户数据
	 */
	private void loadControlGrammarData(String data) {
		// The grammar stored by handleGrammarMg must exist; it is reloaded before its tags are
		// filled from the data.
		File file = new File(grammarFilePath);
		if (file.exists() && data != null && !data.equals("")
				&& grammarStruct != null) {
			try {
				FileInputStream stream = new FileInputStream(file);
				grammarStruct.loadGrammar(stream);
				Map userData = new HashMap();
				data.replaceAll("\r\n", "\n");
				String[] lines = data.split("\n");
				if (lines != null) {
					String currentTag = "";
					for (int i = 0; i < lines.length; i++) {
						String line = lines[i];
						if (line != null) {
							String trimmed = line.trim();
							// A line "<Tag>" opens a section, closing tags are skipped, and other
							// lines are items; "<Contact>\nAnn\nBob\n</Contact>" gives Contact =
							// [Ann, Bob], while Setting sections are ignored.
							if (!trimmed.startsWith("</") || !trimmed.endsWith(">")) {
								if (trimmed.startsWith("<") && trimmed.endsWith(">")) {
									String tag = trimmed.substring(
											trimmed.indexOf("<") + 1,
											trimmed.indexOf(">"));
									currentTag = tag == null ? "" : tag.trim();
								} else if (currentTag != null
										&& !currentTag.equals("")
										&& !currentTag.equals("Setting")) {
									if (userData.containsKey(currentTag)) {
										((List) userData.get(currentTag)).add(trimmed);
									} else {
										ArrayList items = new ArrayList();
										items.add(trimmed);
										userData.put(currentTag, items);
									}
								}
							}
						}
					}
				}
				// Goes through setUserData so the client's data is compiled like local data.
				setUserData(userData);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void handleGrammarMg(String grammar) {
		if ("VUI_TYPE_CONTROL".equals(UserPreference.vuiType)
				&& controlClient != null) {
			// Stores the server's grammar and then asks for its data; an empty grammar schedules a
			// new grammar request after 10 s.
			if (grammar != null && !grammar.equals("")) {
				grammarMainData = grammar;
				FileHelper helper = new FileHelper(grammarFilePath);
				try {
					helper.writeToFile(grammarMainData.getBytes("utf-8"), false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				sendControlType(controlClient, "PROTOCAL_GRAMMAR_DATA");
			} else {
				handler.sendEmptyMessageDelayed(
						MSG_CONTROL_SEND_GRAMMAR_MESSAGE_DELAY, 10000L);
			}
		}
	}

	private void handleGrammarData(String data) {
		if ("VUI_TYPE_CONTROL".equals(UserPreference.vuiType)
				&& controlClient != null) {
			// Null data is stored as empty, which loadControlGrammarData then ignores.
			grammarDataString = data == null ? "" : data;
			loadControlGrammarData(grammarDataString);
		}
	}

	/**
	 * 加载已编译的语法模型
	 */
	private void initModel() {
		LogUtil.d("RecognizerTalk", "initModel");
		if (grammarStruct == null) {
			return;
		}
		ArrayList tags = grammarStruct.getTagNames();
		ArrayList modelPaths = new ArrayList();
		ArrayList extraModels = new ArrayList();
		// An extra model file, when present, is loaded alongside the grammar models.
		String extraModel = UserPreference.extraModelPath;
		if (new File(extraModel).exists()) {
			modelPaths.add(extraModel);
			extraModels.add(extraModel);
		}
		// Main-grammar mode loads one "main" model; otherwise one model per tag.
		if (UserPreference.mainGrammarSwitch.equals("ON")) {
			String tag = "main";
			String path = UserPreference.modelDir + tag + "."
					+ UserPreference.modelSuffix;
			if (grammarPaths != null && grammarPaths.containsKey(tag)) {
				String savedPath = (String) grammarPaths.get(tag);
				if (savedPath != null && !savedPath.equals("")) {
					path = savedPath;
				}
			}
			// The grammar listener may replace the path, and returning null skips that model.
			if (grammarListener != null && grammarStruct != null) {
				path = grammarListener.onInitModel(tag, path,
						grammarStruct.isFixedTag(tag));
			}
			if (path != null) {
				File file = new File(path);
				LogUtil.d("RecognizerTalk", "modelPath : " + path
						+ ", exists: " + file.exists());
				if (file.exists()) {
					modelPaths.add(path);
					// Records the path actually used so the resume file can restore it.
					saveGrammarData(tag, path, null);
				}
			}
		} else {
			for (int i = 0; i < tags.size(); i++) {
				String tag = (String) tags.get(i);
				String path = UserPreference.modelDir + tag + "."
						+ UserPreference.modelSuffix;
				if (grammarPaths != null && grammarPaths.containsKey(tag)) {
					String savedPath = (String) grammarPaths.get(tag);
					if (savedPath != null && !savedPath.equals("")) {
						path = savedPath;
					}
				}
				if (grammarListener != null && grammarStruct != null) {
					path = grammarListener.onInitModel(tag, path,
							grammarStruct.isFixedTag(tag));
				}
				if (path != null) {
					File file = new File(path);
					LogUtil.d("RecognizerTalk", "modelPath : " + path
							+ ", exists: " + file.exists());
					if (file.exists()) {
						modelPaths.add(path);
						saveGrammarData(tag, path, null);
					}
				}
			}
		}
		// The recognizer loads all found models at once.
		if (recognizer != null && modelPaths.size() > 0) {
			boolean loaded = recognizer.loadModel(modelPaths);
			LogUtil.i("RecognizerTalk", "-initModel-" + loaded);
			// If loading fails, every listed file is deleted so missing models are compiled again
			// by compileFixData.
			if (!loaded) {
				for (int i = 0; i < modelPaths.size(); i++) {
					String path = (String) modelPaths.get(i);
					File file = new File(path);
					if (file != null && file.exists()) {
						file.delete();
					}
				}
				LogUtil.i("RecognizerTalk", "-initModel-2-" + loaded);
			}
			// isInitMode marks that models were loaded; later compiles then queue resets instead
			// of loading directly.
			isInitMode = true;
		} else {
			LogUtil.i("RecognizerTalk", "-initModel-3-"
					+ (recognizer != null && modelPaths.size() > 0));
		}
		// Set even when nothing was loaded, so compileFixData can run once data is ready.
		isLoadMode = true;
	}

	/**
	 * 编译用户数据语法
	 */
	private void compileFixData() {
		LogUtil.d("RecognizerTalk", "compileFixData isLoadMode: " + isLoadMode
				+ "; isDataReady: " + isDataReady + "; isCompileFixData: "
				+ isCompileFixData);
		// Runs only after initModel and after data arrives, whichever comes last, and once per
		// data change, since the flag blocks reruns until data is set again.
		if (isLoadMode && !isCompileFixData && isDataReady) {
			LogUtil.d("RecognizerTalk", "compileFixData5 start");
			if (talkListener != null) {
				talkListener.onCompileStart();
			}
			if (grammarListener != null) {
				grammarListener.onModelCompile();
			}
			// Set before the work so a repeated call during this compile does nothing.
			isCompileFixData = true;
			if (grammarStruct == null) {
				return;
			}
			// Works on a copy of the tag names.
			ArrayList tags = new ArrayList(grammarStruct.getTagNames());
			if (UserPreference.mainGrammarSwitch.equals("ON")) {
				String tag = "main";
				String jsgf = grammarStruct.getJsgf("GRAMMAR_MAIN");
				String data = grammarStruct.getGrammarData("GRAMMAR_MAIN");
				String pathMain = UserPreference.modelDir + tag + "."
						+ UserPreference.modelSuffix;
				String jsgfPath = UserPreference.modelDir + "main.jsgf";
				for (int i = 0; i < tags.size() && grammarStruct != null; i++) {
					String name = (String) tags.get(i);
					// Fixed tags are never recompiled, and in a scene app and contact data are
					// left out.
					if (grammarStruct != null
							&& !grammarStruct.isFixedTag(name)
							&& (!inScene || !name.equals("app")
									&& !name.equals("contact"))) {
						String tagData = grammarStruct.getGrammarData(name);
						if (hasNewGrammarData(name, tagData)) {
							LogUtil.d("RecognizerTalk", "in compile");
							isDataNeedUpdate = true;
							saveGrammarData(name, pathMain, toGrammarLine(tagData));
						}
					}
				}
				File file = new File(jsgfPath);
				// The JSGF file is written when missing or when any tag has new data.
				if (!file.exists() || file.exists() && isDataNeedUpdate) {
					FileHelper helper = new FileHelper(jsgfPath);
					try {
						helper.writeToFile(jsgf.toString().getBytes("utf-8"),
								false);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				File mainFile = new File(pathMain);
				// Compilation is skipped only when the main model exists and nothing changed.
				if (mainFile.exists()
						&& (!mainFile.exists() || !isDataNeedUpdate)) {
					LogUtil.d("RecognizerTalk", "pathMain: " + pathMain
							+ ", exists: " + mainFile.exists()
							+ ", isDataNeedUpdate: " + isDataNeedUpdate);
				} else if (recognizer != null) {
					if (tag.equals("scene")) {
						recognizer.compileGrammar("grammar " + tag + ";", data,
								pathMain);
					} else {
						recognizer.compileGrammar(jsgf, data, pathMain);
					}
					// Before any model has loaded, the fresh model is loaded directly; afterwards
					// it is queued as a reset for the next talk.
					if (!isInitMode) {
						ArrayList models = new ArrayList();
						models.add(pathMain);
						if (recognizer != null) {
							recognizer.loadModel(models);
							isInitMode = true;
						}
					} else {
						// Queued resets are applied only by setTalkTypeScene, so they take effect
						// at the next talk that uses it.
						addResetGrammar(tag, pathMain);
					}
				}
			} else {
				for (int i = 0; i < tags.size() && grammarStruct != null; i++) {
					String tag = (String) tags.get(i);
					LogUtil.d("RecognizerTalk", "tag start:" + tag);
					String path = UserPreference.modelDir + tag + "."
							+ UserPreference.modelSuffix;
					if (grammarPaths != null && grammarPaths.containsKey(tag)) {
						String savedPath = (String) grammarPaths.get(tag);
						if (savedPath != null && !savedPath.equals("")) {
							path = savedPath;
						}
					}
					// The model path is the saved path when one exists, else modelDir + tag + "."
					// + modelSuffix.
					String modelPath = path == null ? "" : path;
					File file = new File(modelPath);
					if (grammarStruct != null
							&& !grammarStruct.isFixedTag(tag)
							&& (!inScene || !tag.equals("app")
									&& !tag.equals("contact"))) {
						String jsgf = grammarStruct.getJsgf(tag);
						String data = grammarStruct.getGrammarData(tag);
						LogUtil.d("RecognizerTalk", "compile5 dataString:" + data);
						// A tag recompiles when its model is missing or its data changed, and only
						// if that data is not blank.
						if (file.exists()
								&& (!file.exists() || !hasNewGrammarData(tag, data))) {
							LogUtil.d("RecognizerTalk", "path: " + modelPath
									+ ", exists: " + file.exists());
						} else {
							LogUtil.d("RecognizerTalk", "in compile");
							if (recognizer != null && data != null
									&& !data.trim().equals("")) {
								LogUtil.d("RecognizerTalk", "tag:" + tag);
								LogUtil.d("RecognizerTalk", "path:" + modelPath);
								// The "scene" tag compiles from a bare "grammar scene;" header
								// rather than the grammar's JSGF.
								if (tag.equals("scene")) {
									recognizer.compileGrammar("grammar " + tag
											+ ";", data, modelPath);
								} else {
									recognizer.compileGrammar(jsgf, data,
											modelPath);
								}
								saveGrammarData(tag, modelPath,
										toGrammarLine(data));
								// Tags compiled after the first load are queued for reset rather
								// than loaded here.
								if (isInitMode) {
									addResetGrammar(tag, modelPath);
								}
							}
						}
					}
				}
			}
			LogUtil.d("RecognizerTalk", "setUserData Finish");
			if (grammarListener != null) {
				grammarListener.onModelCompileDone();
			}
			if (talkListener != null) {
				talkListener.onCompileDone();
			}
			// onModelLoaded is also reported after each compile, not only after initModel.
			if (talkListener != null) {
				talkListener.onModelLoaded();
			}
		}
	}

	/**
	 * 重置语法模型
	 */
	private void resetGrammarModel(String tag, String path) {
		LogUtil.d("RecognizerTalk", "resetGrammarModel tag :" + tag
				+ ", path: " + path);
		// The grammar listener brackets the reset with start and done.
		if (grammarListener != null) {
			grammarListener.onResetModelStart(tag);
		}
		if (recognizer != null) {
			recognizer.resetModel(tag, path);
		}
		LogUtil.d("RecognizerTalk", "Recognizer resetGrammarModel done");
		// Passes null data, so only the path is updated and the stored data remains.
		saveGrammarData(tag, path, null);
		if (grammarListener != null) {
			grammarListener.onResetModelDone(tag);
		}
	}

	/*************************************************************************************************
	 * Model无阻热加载相关数据
	 *************************************************************************************************/
	private void setModelList(ArrayList models) {
		/**
		 * 防止异常引起崩溃
		 */
		if(recognizer != null){
			recognizer.setRecognizerModel(models);
		}
	}

	private void addResetGrammar(String tag, String path) {
		LogUtil.d("RecognizerTalk", "addResetGrammarModel: tag " + tag
				+ ", path " + path);
		// Resets without a tag or path are dropped, keeping the queue usable by
		// applyResetGrammars.
		if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(path)) {
			LogUtil.w("RecognizerTalk", "tag or path empty!");
			return;
		}
		// Later resets for the same tag replace earlier ones; only the latest path is applied.
		synchronized (pendingGrammarResets) {
			pendingGrammarResets.put(tag, path);
		}
	}

	private void applyResetGrammars() {
		LogUtil.d("RecognizerTalk", "startGrammarReset");
		synchronized (pendingGrammarResets) {
			// resetGrammarModel writes to other maps, so this loop does not modify the queue it
			// walks.
			for (String tag : (Set<String>) pendingGrammarResets.keySet()) {
				resetGrammarModel(tag, (String) pendingGrammarResets.get(tag));
			}
			// Cleared after applying so each reset runs once.
			pendingGrammarResets.clear();
		}
	}

	/**
	 * 设置自定义用户数据
	 */
	public void setCustomUserData(boolean inMainMode, HashMap data) {
		applyCustomUserData(inMainMode, data);
	}

	private void applyCustomUserData(boolean inMainMode, HashMap data) {
		LogUtil.d("RecognizerTalk", "setCustomUserData");
		if (recognizer == null || grammarStruct == null) {
			LogUtil.d("RecognizerTalk", "mRecognizer or mGrammarStruct is null");
			return;
		}
		if (data == null || data.size() == 0) {
			LogUtil.e("RecognizerTalk", "data empty!");
			return;
		}
		// Main mode keeps all non-scene tags; otherwise recognition is limited to the "custom"
		// tag.
		if (inMainMode) {
			if (recognizer != null) {
				recognizer.setRecognizerModel(getSceneTags());
			}
		} else {
			ArrayList list = new ArrayList();
			list.add("custom");
			if (recognizer != null) {
				recognizer.setRecognizerModel(list);
			}
		}

		if (grammarStruct != null) {
			// Custom items are rebuilt from scratch on each call.
			grammarStruct.clearByName("custom");
			Object[] keys = data.keySet().toArray();
			for (Object tmp : keys) {
				String text = (String) data.get(tmp);
				if (tmp != null) {
					String key = (String) tmp;
					// Keys read "operator;operands" and values hold phrases separated by ';'; for
					// example key "open;wifi" with value "wifi on;enable wifi" gives item
					// "open_wifi" with two phrases.
					String[] params = key.split(";");
					if (params.length > 0) {
						String operator = params[0];
						String operands = params.length > 1 ? params[1] : "";

						String protocol = buildSettingProtocol(operator,
								operands);
						ArrayList tags = new ArrayList();
						tags.add("MESSAGE");
						tags.add("Custom");
						Map values = new HashMap();
						ArrayList value = new ArrayList();
						// The value must be a String; its ';'-separated parts become the phrases.
						value.addAll(Arrays.asList(text.split(";")));
						values.put("Custom", value);
						grammarStruct.addCustomItem(operator + "_" + operands,
								protocol, tags, values);
					} else {
						LogUtil.e("RecognizerTalk", "Key illegal:" + tmp);
					}
				} else {
					LogUtil.e("RecognizerTalk", "Key null,value" + text);
				}
			}
			// Marking data ready forces compileFixData to compile the new custom items.
			isDataReady = true;
			isCompileFixData = false;
			isDataNeedUpdate = false;
			compileFixData();
		}
	}

	private void enterScene(String whichService, ArrayList commands,
			ArrayList fixedcommands, boolean allGrammar, boolean isFree) {
		if (commands == null || commands.size() == 0) {
			LogUtil.e("RecognizerTalk", "commands empty!");
		}
		// Free scenes set the recognizer position to "VIDEO"; others clear it.
		if (isFree) {
			if (recognizer != null) {
				recognizer.setPosition("VIDEO");
			}
		} else {
			if (recognizer != null) {
				recognizer.setPosition("");
			}
		}
		// Scene state makes compileFixData skip app and contact tags, and lets deliverProtocol
		// consult the full-voice center.
		inScene = true;
		sceneCommandsFlag = allGrammar;
		ArrayList grammarList = null;
		// allGrammar keeps the normal tags next to the scene tags; otherwise only the scene tag is
		// used.
		if (allGrammar) {
			grammarList = getSceneTags();
		} else {
			grammarList = new ArrayList();
			grammarList.add("scene");
		}
		LogUtil.d("RecognizerTalk", "inScene commands size :" + commands.size()
				+ ";fixedcommands size :" + fixedcommands.size());
		// An AIDL connection clears scene flags first so only the tags the fixed commands ask for
		// are enabled.
		if (fullVoiceCenter.connectType.equals("AIDL")) {
			resetSceneFlags();
		}
		LogUtil.d("RecognizerTalk", "inScene commands size :" + commands.size()
				+ ";fixedcommands size :" + fixedcommands.size());

		grammarList.add("scene");
		// Scene callbacks get priority 3 and setting 2, so scene commands outrank setting
		// commands.
		grammarStruct.setPriority("scenecallback_common", 3);
		grammarStruct.setPriority("setting", 2);
		if (fullVoiceCenter.connectType.equals("AIDL")) {
			grammarStruct.setEnable("scenecallback_common", true);
			grammarList.add("scenecallback_common");

			// Each fixed command type enables its own scene tags and priorities: list turns on
			// numbers, grid adds grid and numbers, live and TV turn on channels, video turns on
			// episodes and movie callbacks.
			if (fixedcommands != null && fixedcommands.size() > 0) {
				for (int i = 0; i < fixedcommands.size(); i++) {
					LogUtil.d("RecognizerTalk",
							"fixedcommands : " + (String) fixedcommands.get(i));
					if (((String) fixedcommands.get(i))
							.equals(FullVoiceType.TYPE_LIST.toString())) {
						grammarStruct.setEnable("scene_number", true);
						grammarList.add("scene_number");

					} else if (((String) fixedcommands.get(i))
							.equals(FullVoiceType.TYPE_GRID.toString())) {
						LogUtil.d("RecognizerTalk",
								"inScene FullVoiceType.TYPE_GRID : is true");
						grammarStruct.setEnable("scene_grid", true);
						grammarStruct.setEnable("scene_number", true);
						grammarList.add("scene_grid");
						grammarList.add("scene_number");
					} else if (((String) fixedcommands.get(i))
							.equals(FullVoiceType.TYPE_LIVE.toString())) {
						grammarStruct.setEnable("scene_channel", true);
						grammarStruct.setEnable("scenecallback_movie", true);
						grammarList.add("scene_channel");
						grammarList.add("scenecallback_movie");
						grammarStruct
								.setPriority("scene_channel", 3);
						grammarStruct.setPriority(
								"scenecallback_movie", 3);
						grammarStruct.setPriority("setting", 2);
					} else if (((String) fixedcommands.get(i))
							.equals(FullVoiceType.TYPE_TV.toString())) {
						grammarStruct.setEnable("scene_channel", true);
						grammarList.add("scene_channel");
						grammarStruct
								.setPriority("scene_channel", 3);
						grammarStruct.setPriority("setting", 2);
					} else if (((String) fixedcommands.get(i))
							.equals(FullVoiceType.TYPE_VIDEO.toString())) {
						grammarStruct.setEnable("scene_episode", true);
						grammarStruct.setEnable("scenecallback_movie", true);
						grammarList.add("scene_episode");
						grammarList.add("scenecallback_movie");
						grammarList.add("scenecallback_list");
						grammarStruct.setPriority(
								"scenecallback_movie", 3);
						grammarStruct.setPriority("scenecallback_list",
								3);
						grammarStruct.setPriority("setting", 2);
					}
				}
			}
		}
		// The tag list is set before the scene items are rebuilt and compiled below.
		recognizer.setRecognizerModel(grammarList);
		grammarStruct.clearByName("scene");

		// {0} receives the command text and {1} the tag, marking a voice click in the full-voice
		// domain.
		String protocolTemplate = "{\"service\":\"DOMAIN_FULLVOICE\",\"text\":\"{0}\",\"code\":\"ACT_VOICE_CLICK\",\"tag\":\"{1}\"}";
		ArrayList tags = new ArrayList();
		tags.add("MESSAGE");
		tags.add("Scene");
		Map values = new HashMap();
		values.put("Scene", commands);
		grammarStruct.addCustomItemWithCategory("scene", whichService,
				protocolTemplate, tags, values);
		// Scene data counts as ready so compileFixData rebuilds the scene model now.
		isDataReady = true;
		isCompileFixData = false;
		compileFixData();
		if (fullVoiceCenterListener != null) {
			fullVoiceCenterListener.onSceneEntered(whichService);
		}
	}

	/**
	 * Turns off every optional scene tag; called at start-up and when an AIDL scene changes.
	 */
	private void resetSceneFlags() {
		if (grammarStruct != null) {
			grammarStruct.setEnable("scene_grid", false);
			grammarStruct.setEnable("scene_episode", false);
			grammarStruct.setEnable("scene_number", false);
			grammarStruct.setEnable("scene_page", false);
			grammarStruct.setEnable("scenecallback_common", false);
			grammarStruct.setEnable("scenecallback_list", false);
			grammarStruct.setEnable("scene_channel", false);
			grammarStruct.setEnable("scenecallback_movie", false);
			grammarStruct.setEnable("scenecallback_history", false);
			grammarStruct.setEnable("scenecallback_collection", false);
			grammarStruct.setEnable("scenecallback_multiple", false);
		}
	}

	public void resetSceneCommand() {
		LogUtil.d("RecognizerTalk", "resetSceneCommand");
		// Undoes enterScene: clears flags for AIDL, restores setting priority 3, clears the
		// position and scene items, and restores the normal tags.
		if (fullVoiceCenter.connectType.equals("AIDL")) {
			resetSceneFlags();
		}
		// Setting commands regain priority 3 outside a scene.
		grammarStruct.setPriority("setting", 3);
		recognizer.setPosition("");
		inScene = false;
		sceneCommandsFlag = false;
		grammarStruct.clearByName("scene");
		recognizer.setRecognizerModel(getSceneTags());
	}

	private void setSceneFreeText() {
		LogUtil.d("RecognizerTalk", "setSceneFreeText");
		// Later putText calls use TYPE_FREETEXT until the type is set again.
		talkType = "TYPE_FREETEXT";
		if (fullVoiceCenterListener != null) {
			fullVoiceCenterListener.onSceneFreeText();
		}
	}

	/**
	 * The recognizer's normal model list: every grammar tag except the scene tags listed here.
	 */
	private ArrayList getSceneTags() {
		ArrayList tags = grammarStruct.getTagNames();
		tags.remove("scene");
		tags.remove("scene_grid");
		tags.remove("scene_episode");
		tags.remove("scene_number");
		tags.remove("scene_page");
		tags.remove("scenecallback_common");
		tags.remove("scenecallback_list");
		tags.remove("scene_channel");
		tags.remove("scenecallback_movie");
		tags.remove("scenecallback_history");
		tags.remove("scenecallback_collection");
		return tags;
	}

	public void setRecognizerType(String mode) {
		LogUtil.d("RecognizerTalk", "setRecognizerType: type " + mode);
		if (recognizer != null) {
			// The type is only stored when a recognizer exists; it is used by putText and sent to
			// clients on request.
			talkType = mode;
		}
	}

	public void setNetMode(String mode) {
		// Takes effect at the next startTalk, which reads netMode to choose online or offline.
		UserPreference.netMode = mode;
	}

	/**
	 * 设置识别语言
	 * @param language
	 */
	public void setRecognizerLanguage(String language) {
		if(recognizer != null){
			// Passed straight to the recognizer; nothing is stored here.
			recognizer.setLanguage(language);
		}
	}

}
