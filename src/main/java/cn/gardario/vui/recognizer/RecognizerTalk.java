/*
 * Runs voice sessions end to end: init builds the recognizer, socket client or server, wake-up
 * plugin, updater, activation center and full-voice center according to VuiSettings, and start,
 * stop and cancel drive UnifiedRecognizer. Engine, socket and plugin listeners call back into
 * package-private hooks such as onTalkResult, onTalkProtocal and onTalkError, which report to
 * IRecognizerTalkListener and, on a control device, mirror each event to the server. User data
 * goes into GrammarStruct, and compileFixData5 compiles it into model files whose paths and data
 * are kept in a resume file. The constructor must be followed by init.
 */
package cn.gardario.vui.recognizer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import cn.gardario.common.DataTool;
import cn.gardario.common.DeviceTool;
import cn.gardario.common.FileHelper;
import cn.gardario.common.FileTool;
import cn.gardario.common.ZipTool;
import cn.gardario.common.activate.ActivateCenter;
import cn.gardario.common.activate.IActivateListener;
import cn.gardario.common.download.DownloadCenter;
import cn.gardario.common.download.IDownloadListener;
import cn.gardario.common.logpush.UscLogPush;
import cn.gardario.common.net.Network;
import cn.gardario.common.update.UpdateCenter;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.preference.VuiSettings;
import cn.gardario.proguard.RecognizerListener;
import cn.gardario.proguard.UnifiedRecognizer;
import cn.gardario.proguard.GrammarStruct;
import cn.gardario.proguard.FullVoiceCenter;
import cn.gardario.proguard.SceneType;
import cn.gardario.proguard.FullVoiceCallback;
import cn.gardario.proguard.FullVoiceSceneView;
import cn.gardario.proguard.WakeupListener;
import cn.gardario.proguard.WakeupPlugin;
import cn.gardario.proguard.ResultListener;
import cn.gardario.proguard.OnlinePvrThread;
import cn.gardario.proguard.RecordingListener;
import cn.gardario.proguard.RecordingManager;
import cn.gardario.proguard.SocketClientListener;
import cn.gardario.proguard.SocketServerListener;
import cn.gardario.proguard.IpScanner;
import cn.gardario.proguard.IpTester;
import cn.gardario.proguard.SocketClient;
import cn.gardario.proguard.SocketServer;
import cn.gardario.proguard.ClientConnection;
import cn.gardario.proguard.UpnpClient;
import cn.gardario.proguard.UpnpServer;
import android.util.Base64;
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
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RecognizerTalk {
    public static final String TAG = "RecognizerTalk";

    /**
     * Error codes reported to listeners; getErrorUtil pairs each with its message. All fall in
     * -101001..-101012, apart from the -1300xx connection codes it also knows.
     */
    public static final int TALK_STATUS_ERROR_INIT_CANT_READY = -101001;// 语音识别引擎初始化失败
    public static final int TALK_STATUS_ERROR_RECOGNIZER_NEED_NETWORK = -101002;// 当前语音识别需要网络支持，请检查网络
    public static final int TALK_STATUS_ERROR_RECOGNIZER_OFFLINE_NEED_NEON = -101003;// 离线语音识别不能正常工作，该设备CPU缺少指令集
    public static final int MSG_SERVER_PORT_OCCUPY = -101004;// 语音助手启动失败：端口占用
    public static final int MSG_SERVER_LAUNCHER_FAILURE = -101005;// 语音助手启动失败：服务异常
    public static final int MSG_SERVER_SOCKET_CONNECT_FAILURE = -101006;// 语音助手启动失败：连接异常
    public static final int UPDATE_SERVER_PROTOCAL_ERROR = -101007;// 自动更新服务反馈异常
    public static final int UPDATE_ERROR_NO_SERVER_FILE_URL = -101008;// 没有指定更新文件，请先检测更新
    public static final int TALK_STATUS_ERROR_SINGLETALK = -101009;// 只能允许一个客户端使用语音
    public static final int TALK_STATUS_ERROR_CLIENT_DISSCONNECT = -101010;// 客户端异常断开了
    public static final int ACTIVATE_SERVER_PROTOCAL_ERROR = -101011;// 激活服务反馈异常
    public static final int NOT_ACTIVATED_ERROR = -101012;//未激活或试用到期

    /**
     * Keys of the map given to setUserData. The netDataUpload branch reads Contact, Apps, Song,
     * Singer, Album and Setting; saveGrammarData compares tags in lower case and never stores
     * Custom or Scene.
     */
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

    /**
     * Type keys for getOperate; each returns its operate object only when the matching VuiSettings
     * switch allows it, and keys without a branch there give null.
     */
    public static final String OPERATE_SERVER = "OPERATE_SERVER";
    public static final String OPERATE_CONTROL = "OPERATE_CONTROL";
    public static final String OPERATE_WAKEUP = "OPERATE_WAKEUP";

    public static final String OPERATE_NEW_CHANNEL = "OPERATE_NEW_CHANNEL";
    public static final String OPERATE_UPDATE = "OPERATE_UPDATE";
    public static final String OPERATE_GRAMMAR = "OPERATE_GRAMMAR";
    public static final String OPERATE_FULLVOICE = "OPERATE_FULLVOICE";
    public static final String OPERATE_FULLVOICE_CENTER = "OPERATE_FULLVOICE_CENTER";
    public static final String OPERATE_ACTIVATE = "OPERATE_ACTIVATE";

    /**
     * Keys in the shared mParam map sent with every socket exchange: the friendly name from
     * setName and the device UUID.
     */
    private static final String TAG_SOCKET_NAME = "NAME";
    private static final String TAG_SOCKET_UUID = "UUID";

    /**
     * Connect outcomes; RESULT_CONNECT_OK is also a case in getErrorUtil, giving code 0 with a
     * success message.
     */
    public static final int RESULT_CONNECT_OK = 0;
    public static final int RESULT_UNKNOWN_HOST = 1;
    public static final int RESULT_CONNECT_TIMEOUT = 2;

    public static final int NEW_CHANNEL_CONNECT = 1;
    public static final int NEW_CHANNEL_DISCONNECT = 2;
    public static final int NEW_CHANNEL_ERROR = 3;

    // 0 手机麦克  1 音响
    public static final int RECORDING_TYPE_HAND_MIRCO = 0;// 手持
    public static final int RECORDING_TYPE_SPEAKER = 1;// 音响
    /**
     * With SDK recording disabled, startTalk starts no recorder for this type; it reuses the queue
     * the wake-up recording fills, and onRecordingStart does not start the polling loop for it.
     */
    public static final int RECORDING_TYPE_WAKEUP = 2;// 唤醒

    /**
     * mRecognizerType holds one of these; start() with no arguments uses it, and setSceneFreeTexts
     * switches it to free text.
     */
    public static final String TYPE_FREETEXT = "TYPE_FREETEXT";
    public static final String TYPE_COMMAND = "TYPE_COMMAND";

    /**
     * Talk types setTalkTypeScene maps to enabled grammar tags when the scene switch is on; any
     * other value enables the broad default set.
     */
    public static final String TYPE_APP = "TYPE_APP";
    public static final String TYPE_CONTACT = "TYPE_CONTACT";
    public static final String TYPE_CONFIRM = "TYPE_CONFIRM";
    public static final String TYPE_MUTIPLE = "TYPE_MUTIPLE";

    /**
     * Grammar tag names as GrammarStruct uses them, in lower case, unlike the capitalised TAG_ map
     * keys.
     */
    private static final String TAG_SCENE_CONTACT = "contact";
    private static final String TAG_SCENE_APP = "app";
    private static final String TAG_SCENE_SETTING = "setting";
    private static final String TAG_SCENE_MUSIC = "music";
    private static final String TAG_SCENE_CITY = "city";
    private static final String TAG_SCENE_AUDIO = "audio";

    private static final String TAG_SCENE_NAV = "nav";
    private static final String TAG_SCENE_FM = "fm";
    private static final String TAG_SCENE_COMMAND = "command";
    private static final String TAG_SCENE_CONFIRM = "confirm";
    private static final String TAG_SCENE_CUSTOM = "custom";

    /**
     * Asset name of the bundled grammar, and also the file name a control device saves received
     * grammar to.
     */
    private static final String FILENAME_GRAMMAR_MG = "grammar.mg";

    /**
     * Reset value for mOfflineProtocal at every voice start and every putCustomText.
     */
    private static final String ORIGIN_OFFLINE_PROTOCOL = "#ORIGIN_OFFLINE_PROTOCOL#";

    /**
     * Ten seconds: when a control device receives an empty grammar, it asks the server again after
     * this delay.
     */
    private static final int TIME_CONTROL_SEND_GRAMMAR_MESSAGE_DELAY = 10 * 1000;
    /**
     * what codes for mHandler; getMessageName maps them back to names for logging.
     */
    private static final int MSG_CONTROL_SEND_GRAMMAR_MESSAGE_DELAY = 1;
    private static final int MSG_CONTROL_SEND_GRAMMAR_DATA_MESSAGE_DELAY = 2;
    /**
     * Static, so shared by every instance: -1 means no recording timeout. setRecordingTimeout sets
     * it and setVadEnable(false) resets it.
     */
    private static int TIME_RECORDING_MESSAGE_DELAY = -1;
    private static final int MSG_RECORDING_MESSAGE_DELAY = 3;
    private static final int MSG_START_RECORDING = 4;
    private static final int MSG_STOP_RECORDING = 5;
    private static final int MSG_START_WAKEUP_RECORDING = 6;
    private static final int MSG_STOP_WAKEUP_RECORDING = 7;
    /**
     * Static result of checkCPUSupport; true until that is called, so offline modes are allowed by
     * default.
     */
    private static boolean isCPUSupport = true;

    /**
     * Lower-cased tag to compiled model path, filled by saveGrammarData and written with the data
     * map to the resume file; initModel and compileFixData5 prefer a non-empty path here over the
     * default one.
     */
    private Map mGrammarDatFilePath = new HashMap();
    /**
     * Lower-cased tag to hot-word data in the |a|b| form from transGrammarData; hasNewGrammarData
     * compares new data against it.
     */
    private Map mGrammarDataCache = new HashMap();
    /**
     * Tag to model path waiting to be reset after a compile; startGrammarReset drains it. The map
     * is its own lock.
     */
    private Map mGrammarResetTask = new HashMap();
    
    UnifiedRecognizer mRecognizer = null;
    String mRecognizerMode = "MODE_ONLINE";

    /**
     * Per-talk state reset by requestStartTalk and putCustomText; onTalkResult uses
     * mRecognizerOutput to know the engine has produced output and mUseOfflineProtocal to pick the
     * offline or online result.
     */
    boolean mRecognizerOutput = false;
    String mOnlineProtocal;
    String mOfflineProtocal;
    String mOnlineResult;
    String mOfflineResult;
    boolean mUseOfflineProtocal = true;
    boolean mVADEnabled = true;
    boolean mVolumeEnabled = false;

    GrammarStruct mGrammarStruct = null;
    WakeupPlugin mWakeupPlugin = null;

    String mUpdateUrl = "";

    IRecognizerTalkListener mTalkListener = null;
    IControlListener mControlListener = null;
    IServerListener mServerListener = null;
    IControl3Listener mControl3Listener = null;// New Callback Interface
    IServer3Listener mServer3Listener = null;// New Callback Interface
    IWakeupListener mWakeupListener = null;
    IGrammarListener mGrammarListener = null;
    private OnlinePvrThread mLanPVRThread = null;

    UpdateCenter mCommonUpdateCenter = null;
    DownloadCenter mCommonDownloadCenter = null;

    IUpdateListener mUpdateListener = null;

    RecordingManager mRecordManager = null;

    /**
     * Queue of PCM buffers from RecordingManager; the handler polls it and passes each buffer to
     * the recognizer.
     */
    BlockingQueue mVoiceQueue;
    /**
     * Gates the polling loop: MSG_STOP_RECORDING clears it, while onRecordingStart and the wake-up
     * start path set it.
     */
    boolean isReadRecord = true;
    /**
     * True after setRecodingEnable(false): the engine's own audio is off, and startTalk records
     * and feeds PCM itself.
     */
    boolean disableSDKRecording = false;

    boolean needStartWakeup = false;

    FullVoiceCallback mFullVoiceCenterListener = null;
    private FullVoiceCenter mFullVoiceCenter = null;

    Context mContext = null;
    private String mHistory = "";
    private String mRecognizerType = RecognizerTalk.TYPE_COMMAND;

    boolean isCanceling = false;
    SocketClient mClient = null;
    IpTester mIpTester = null;
    IpScanner mIPScanner = null;
    SocketServer mServer = null;
    ClientConnection mRcServer = null;
    UpnpClient mUpnpClient = null;
    UpnpServer mUpnpServer = null;

    boolean hasControlConnected = false;

    boolean nendAutoStart = false;
    String autoStart_type;
    String autoStart_lat;
    String autoStart_lng;
    String autoStart_city;

    /**
     * Set once initModel has run; compileFixData5 does nothing before that.
     */
    private boolean isLoadMode = false;
    /**
     * Set once a model list has gone to the recognizer; after that, compiles queue resets instead
     * of a first load.
     */
    boolean isInitMode = false;
    /**
     * Once-only guard for compileFixData5; every caller clears it, together with setting
     * isDataReady, right before calling.
     */
    boolean isCompileFixData = false;
    boolean isDataReady = false;

    /**
     * Set in merged mode when any tag has new data; it forces the jsgf text and the main model to
     * be rebuilt.
     */
    private boolean isDataNeedUpdate = false;
    // control
    private String mGrammarData = "";
    /**
     * Control-side copies of what the server sent: the .mg grammar text, the item data, and the
     * file the text is saved to.
     */
    private String mControlGrammarMG = "";
    private String mControlGrammarData = "";
    private String mControlGrammarMGFile = "";

    boolean mShowTalkError = false;
    /**
     * One-shot guard per talk: the first delivered protocol, error or cancel sets it and later
     * ones are ignored. Starts and putCustomText clear it.
     */
    private boolean mResultReturn;
    INewChannelListener mNewChannelListener;
    /**
     * Shared socket parameters (UUID and NAME); this same map object is given to the scanner,
     * client, tester, server and UPnP server.
     */
    private HashMap mParam = new HashMap();

    boolean mWakeupInitDone;
    boolean isWakeUpContainCommand = false; // 唤醒词中是否包含指令
    boolean isWakeUpSuccess = false; // 唤醒是否成功

    private IntentFilter mFilter = null;
    public static final String NET_MODE_DEFAULT = "DEFAULT";
    public static final String NET_MODE_WIFI_ONLINE_ONLY = "WIFI_ONLINE_ONLY";
    public static final String NET_MODE_ONLINE_ONLY = "ONLINE_ONLY";
    public static final String NET_MODE_OFFLINE_ONLY = "OFFLINE_ONLY";
    /**
     * Hosts that currently own the talk on the server side; isCanTalk admits one at a time, and
     * end-of-talk packets clear it.
     */
    HashSet onTalkClient = new HashSet();
    /**
     * Scene state set by setSceneCommands and cleared by resetSceneCommand; onTalkProtocal passes
     * it to the full-voice center to let a scene claim a result.
     */
    private boolean mScenesupportSystemCommands = false;
    private boolean mIsFullVoiceScene = false;
    /**
     * Last displayed result text, kept so the full-voice center can match it against the protocol.
     */
    private String mFullVoiceCheckText = "";
    
    ErrorUtil mUSCError, mUSCFixError;
    public int mRecordingType;
    
    //验证激活
    private ActivateCenter mActivateCenter = null;
    private FileHelper mFileActiveHelper = null;
    private String mFileActiveContent;
    /**
     * The activation file split on ';': [0] a date string, [1] a flag. startTalk treats "0" as
     * activated, isTried treats "5" and "6" as tried, and updateActiveData reports "0" and "5" as
     * active.
     */
    String[] mActiveData = null;
    /**
     * Set by activate; decides whether an activation error shows the retry dialog or goes to the
     * talk listener.
     */
    boolean mActiveManual;
    /**
     * At most one activation dialog: every show method dismisses the previous one first, and while
     * one shows requestStartTalk refuses to start.
     */
    AlertDialog mActiveDialog;

    private boolean mIsRecordingStarted; 
    long mRecordingStart, mOnlineTime, mOfflineTime;
    
    /**
     * Registered in init through registReceiver and removed in release.
     */
    private BroadcastReceiver mBroadcastReceiver = new ConnectivityChangeReceiver(this);
    
    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates this object; all recording messages are handled there one at a time, in order.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Control side: reloads the saved grammar file into mControlGrammarMG and asks the
                // server for the grammar data again; a missing file leaves the text empty.
                case MSG_CONTROL_SEND_GRAMMAR_MESSAGE_DELAY:
                    if ("VUI_TYPE_CONTROL".equals(VuiSettings.vuiType)
                            && mClient != null) {
                        String fileContent = "";
                        File grammarFile = new File(mControlGrammarMGFile);
                        if (grammarFile != null && grammarFile.exists()) {
                            FileHelper helper = new FileHelper(
                                    mControlGrammarMGFile);
                            try {
                                fileContent = helper.getFileContentUtf();
                            } catch (FileNotFoundException e) {
                            }
                        }
                        LogUtil.e(TAG, "fileContent");
                        mControlGrammarMG = fileContent;
                        sendClientSocketMessage(mClient,
                                "PROTOCAL_GRAMMAR_DATA");
                    }
                    break;

                case MSG_CONTROL_SEND_GRAMMAR_DATA_MESSAGE_DELAY:
                    if ("VUI_TYPE_CONTROL".equals(VuiSettings.vuiType)
                            && mClient != null) {
                        LogUtil.e(TAG, "MSG_CONTROL_SEND_GRAMMAR_DATA_MESSAGE_DELAY");
                        sendClientSocketMessage(mClient,
                                "PROTOCAL_GRAMMAR_DATA");
                    }
                    break;

                // Recording timeout fired: stop the talk, then cancel it without a cancel
                // callback.
                case MSG_RECORDING_MESSAGE_DELAY:
                    LogUtil.v(TAG, "重置识别引擎");
                    stop();
                    cancel(false);
                    break;

                // Polling loop for this class's own recording: each pass takes one buffer from the
                // queue, writes it to the recognizer and posts itself again at once, so buffers
                // arrive in order until isReadRecord is cleared or the recorder stops.
                case MSG_START_RECORDING:
                    mVoiceQueue = mRecordManager.getAudioQueue();
                    mRecordManager.setListener(mRecordingListener);
                    if (mVoiceQueue != null && mVoiceQueue.isEmpty()) {
                        LogUtil.e(TAG, "队列长度为空");
                        if (isReadRecord) {
                            // polled again after one recording buffer (100 ms), not at once, so
                            // the main thread does not spin while the recorder fills the queue
                            mHandler.sendEmptyMessageDelayed(MSG_START_RECORDING, 100);
                        }
                        break;
                    }
                    // Stopped between posts: leaving without a repost ends the loop.
                    if (!isReadRecord) {
                        return;
                    }
                    LogUtil.i(TAG, RecognizerTalk.this.getMessageName(msg.what));
                    // No repost once the recorder reports it is not recording, so the loop ends
                    // with the recording.
                    if (!mRecordManager.getRecordingState()) {
                        break;
                    }
                    byte[] buffer = (byte[]) mVoiceQueue.poll();
                    // An empty poll after a non-empty check just retries at once, without the 100
                    // ms wait.
                    if (buffer == null) {
                        if (!isReadRecord) {
                            return;
                        }
                        mHandler.sendEmptyMessage(MSG_START_RECORDING);
                    } else if (buffer != null) {
                        setVoiceBuffer(buffer);
                        mHandler.sendEmptyMessage(MSG_START_RECORDING);
                    }
                    break;

                // Clears the loop flag first, then stops the recorder, so a pass still queued
                // finds the flag off.
                case MSG_STOP_RECORDING:
                    LogUtil.i(TAG, RecognizerTalk.this.getMessageName(msg.what));
                    isReadRecord = false;
                    if (mRecordManager != null) {
                        mRecordManager.stopRecording();
                        mIsRecordingStarted = false;
                    }
                    break;

                // Starts the microphone source from Config and takes the queue, but posts no
                // polling message; nothing in this class writes these buffers to the recognizer.
                case MSG_START_WAKEUP_RECORDING:
                    LogUtil.i(TAG, RecognizerTalk.this.getMessageName(msg.what));
                    if (mRecordManager != null) {
                        mVoiceQueue = mRecordManager.getAudioQueue();
                        mRecordManager
                        .startRecording(Config.DEFAULT_AUDIO_SOURCE_AUDIO_RECORD);
                        mIsRecordingStarted = true;
                    }
                    break;

                case MSG_STOP_WAKEUP_RECORDING:
                    LogUtil.i(TAG, RecognizerTalk.this.getMessageName(msg.what));
                    if (mRecordManager != null) {
                        mRecordManager.stopRecording();
                        mIsRecordingStarted = false;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * RecordingManager callbacks: start begins the polling loop for talk recordings and reports
     * wake-up starts; stop reports to the wake-up listener.
     */
    private RecordingListener mRecordingListener = new RecordingListener() {

        @Override
        public void onRecordingError() {
            LogUtil.d(TAG, "onBaseRecordingError");
        }

        @Override
        public void onRecordingStart() {
            LogUtil.d(TAG, "onBaseRecordingStart...................................");
            if (mWakeupListener != null && mRecordingType == RECORDING_TYPE_WAKEUP) {
                mWakeupListener.onStart();
            }
            // Wake-up recordings do not start the loop here.
            if (mRecordingType != RECORDING_TYPE_WAKEUP) {
                isReadRecord = true;
                mHandler.sendEmptyMessage(MSG_START_RECORDING);
            }
        }

        @Override
        public void onRecordingStop() {
            LogUtil.d(TAG, "onBaseRecordingStop  need start wakeup  " + needStartWakeup);
            if (mWakeupListener != null) {
                mWakeupListener.onStop();
            }
            if (nendAutoStart) {
                LogUtil.d(TAG, "Wakeup Stoped, Auto Start Talk");
                start(autoStart_type, autoStart_lat, autoStart_lng, autoStart_city);
                autoStart_type = autoStart_lat = autoStart_lng = autoStart_city = "";
            }
            if (needStartWakeup) {
                needStartWakeup = false;
            }
        }
    };
    
    /**
     * Bridge the full-voice center calls: scene entry and exit go to setSceneCommands and
     * resetSceneCommand, free text switches the talk type, and scene messages go straight to the
     * talk listener as protocols.
     */
    private FullVoiceSceneView mFullVoiceCenterOperate = new FullVoiceSceneView() {
        public void setSceneFreeText() {
            setSceneFreeTexts();
        }

        public void setFullVoiceCenterListener(Object listener) {
            mFullVoiceCenterListener = (FullVoiceCallback) listener;
        }

        public void inScene(String text, ArrayList commands,
                ArrayList fixedCommands, boolean inAppModel, boolean inHomeModel) {
            // Passed in order, so inAppModel arrives as supportSystemCommands and inHomeModel as
            // isVideo.
            setSceneCommands(text, commands, fixedCommands, inAppModel, inHomeModel);
        }

        public void exitScene() {
            resetSceneCommand();
        }

        public void onFullVoiceSceneMessage(String message) {
            LogUtil.d(TAG, "onFullVoiceSceneMessage : " + message);
            if (mTalkListener != null) {
                mTalkListener.onTalkProtocal(message);
            }
        }
    };

    /**
     * Public update API; update and download do nothing unless initUpdate built the centers.
     */
    private IUpdateOperate mUpdateOperate = new IUpdateOperate() {
        @Override
        public void update() {
            if (mCommonUpdateCenter != null) {
                LogUtil.d(TAG, "Operate Start...");
                mCommonUpdateCenter.update();
            }
        }

        @Override
        public void setUpdateListener(Object listener) {
            mUpdateListener = (IUpdateListener) listener;
        }

        @Override
        public void install() {
            installUpdateApk();
        }

        @Override
        public void download() {
            // Downloads only after an update check left a URL; without one, reports
            // UPDATE_ERROR_NO_SERVER_FILE_URL. With a URL but no download center nothing happens
            // and no error is raised.
            if (mUpdateUrl != null && !mUpdateUrl.equals("")) {
                LogUtil.d(TAG, "download:" + mUpdateUrl);
                if (mCommonDownloadCenter != null) {
                    mCommonDownloadCenter.setUrl(mUpdateUrl);
                    mCommonDownloadCenter.download();
                }
                return;
            }
            if (mUpdateListener != null) {
                mUpdateListener.onError(getErrorUtil(UPDATE_ERROR_NO_SERVER_FILE_URL));
            }
        }

        @Override
        public void cancel() {
            // With the URL cleared, a download after cancel reports the no-URL error until the
            // next update check.
            mUpdateUrl = "";
            if (mCommonUpdateCenter != null) {
                mCommonUpdateCenter.cancel();
            }
            if (mCommonDownloadCenter != null) {
                mCommonDownloadCenter.cancel();
            }
            if (mUpdateListener != null) {
                mUpdateListener.onCancel();
            }
        }

        @Override
        public String getUpdateUrl() {
            return mUpdateUrl;
        }
    };

    private IControlOperate mControlOperate = new RecognizerTalkControlOperate(this);

    private IServerOperate mServerOperate = new RecognizerTalkServerOperate(this);

    private IWakeupOperate mWakeupOperate = new RecognizerTalkWakeupOperate(this);

    private INewChannelOperate mNewChannelOperate = new RecognizerTalkNewChannelOperate(this);

    private IGrammarOperate mIGrammarOperate = new GrammarOperateImpl(this);
    
    private RecognizerListener mIRecognizerListener = new RecognizerCallbackImpl(this);

    SocketClientListener mSocketClientListener = new ClientListenerImpl(this);

    SocketServerListener mSocketServerListener = new ServerListenerImpl(this);

    private WakeupListener mWakeUpRecognitionListener = new WakeupListenerImpl(this);

    private cn.gardario.common.update.IUpdateListener mCommonUpdateListener = new UpdateResultListener(this);

    /**
     * Forwards download events to mUpdateListener. On completion both the center's URL and
     * mUpdateUrl are cleared, so a later download call reports the no-URL error instead of
     * fetching again.
     */
    private IDownloadListener mCommonDownloadListener = new IDownloadListener() {
        @Override
        public void onProgress(long totalSize, long downloadSize) {
            LogUtil.d(TAG, "onProgress:" + totalSize + ";" + downloadSize);
            if (mUpdateListener != null) {
                mUpdateListener.onDownloadProgress(totalSize, downloadSize);
            }
        }

        @Override
        public void onError(ErrorUtil error) {
            LogUtil.d(TAG, "onError:" + error.code + ";" + error.message);
            if (mUpdateListener != null) {
                mUpdateListener.onError(error);
            }
        }

        @Override
        public void onDownloadStart() {
            LogUtil.d(TAG, "onDownloadStart");
            if (mUpdateListener != null) {
                mUpdateListener.onDownloadStart();
            }
        }

        @Override
        public void onDownloadComplete(String filePath) {
            LogUtil.d(TAG, "onDownloadComplete:" + filePath);
            if (mCommonDownloadCenter != null) {
                mCommonDownloadCenter.setUrl("");
            }
            if (mUpdateListener != null) {
                mUpdateListener.onDownloadComplete(filePath);
            }
            mUpdateUrl = "";
        }
    };
    
    private IActivateListener mCommonActivateListener = new IActivateListener() {

        @Override
        public void status(String status) {
            LogUtil.e(TAG, "mCommonActivateListener :" + status);
            // No network: only the settings dialog is shown, and the stored flag is left
            // unchanged.
            if (ActivateUtil.ACTIVATE_NO_NETWOEK.equals(status)) {
                showNoNetworkDialog();
                return;
            }
            // A trial status starts the trial (flag 5) unless already tried; any other status is
            // taken as a numeric flag and stored, e.g. "0", which startTalk treats as activated. A
            // non-numeric status makes Integer.parseInt throw NumberFormatException.
            if (ActivateUtil.ACTIVATE_TRY.equals(status)) {
                setProbating();
            } else {
                updateActiveFlag(Integer.parseInt(status));
            }
        }

        @Override
        public void error(String errorMessage) {
            LogUtil.e(TAG, "mCommonActivateListener error:" + errorMessage);
            // Automatic activation failures ask the user what to do; manual ones report
            // ACTIVATE_SERVER_PROTOCAL_ERROR with the server's message to the talk listener.
            if (!mActiveManual) {
                showReActiveDialog();
            } else {
                if (mTalkListener != null) {
                    mTalkListener.onTalkError(new ErrorUtil(ACTIVATE_SERVER_PROTOCAL_ERROR, errorMessage));
                }
            }
        }
    };
    
    /**
     * Listener of OnlinePvrThread; an empty result is replaced by the configured no-result
     * protocol, so onTalkProtocal always gets some protocol.
     */
    private ResultListener mIPVRListener = new ResultListener() {

        @Override
        public void onResult(String result) {
            LogUtil.d(TAG, "mIPVRListener.onResult: result " + result);
            if (result == null || result.equals("")) {
                result = VuiSettings.onlineNoResultProtocol;
            }
            onTalkProtocal(result);
        }

        @Override
        public void onError(int type, ErrorUtil errorcode) {
            LogUtil.d(TAG, "mIPVRListener.onError: recognizer " + type + ", error " + errorcode);
            onTalkError(errorcode);
        }
    };

    final void onWakeupSuccess(String result) {
        LogUtil.d(TAG, "onWakeupSuccess: result " + result);
        // Without a wake-up listener nothing at all happens, including the command start.
        if (mWakeupListener != null) {
            mWakeupListener.onSuccess(result);
            // With a command wake-up, a hit stops wake-up; the talk starts once its recording stops.
            // A hit passed on by the trial dialog (no word) finds wake-up stopped by the dialog already.
            if (isWakeUpContainCommand && result == null) {
                start();
            } else if (isWakeUpContainCommand && mWakeupPlugin != null) {
                isWakeUpSuccess = true;
                mWakeupPlugin.stopWakeup();
            }
        }
    }

    /**
     * ActivateUtil.getLimitDate compares the stored date, mActiveData[0], with today; a result
     * above activateLimitDay means over, e.g. 31 with a limit of 30 is over and 30 is not. No data
     * or a date that fails to parse gives false.
     */
    final boolean isOverTime() {
        boolean isOverTime = false;
        if (mActiveData != null && mActiveData.length != 0) {
            try {
                int limitDate = ActivateUtil.getLimitDate(
                        ActivateUtil.mDateFormat.parse(mActiveData[0]),
                        ActivateUtil.mDateFormat.parse(ActivateUtil.generateDate()));
                if (limitDate > VuiSettings.activateLimitDay) {
                    isOverTime = true;
                } else {
                    isOverTime = false;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return isOverTime;
    }

    /**
     * Flags 5 and 6 mean the trial was started; 4, any other flag, or data without a flag count as
     * not tried.
     */
    final boolean isTried() {
        if(mActiveData != null && mActiveData.length >= 2) {
            if ("4".equals(mActiveData[1])) {
                return false;
            }
            
            if ("5".equals(mActiveData[1])) {
                return true;
            }
            
            if ("6".equals(mActiveData[1])) {
                return true;
            }
            
            return false;
        } else {
            return false;
        }
    }
    
    /**
     * Same gate as requestStartTalkWithUnActive, for a wake-up hit: before the push date it
     * passes; after it, a tried and unexpired trial passes, an expired one is marked overdue (flag
     * 6) with the expiry dialog, and an untried one shows the trial dialog.
     */
    final void requestWakeUpSuccessWithUnActive(String result) {
        if (!isOverPushTime()) {
            onWakeupSuccess(result);
        } else {
            if (isTried()) {
                if (isOverTime()) {
                    setOverdue();
                    showExceedDialog();
                } else {
                    onWakeupSuccess(result);
                }
            } else {
                showProbationDialog();
            }
        }
    }
    
    /**
     * 初始化识别引擎
     */
    public RecognizerTalk(Context context) {

        // Only prepares preferences, settings, the event log and the recording manager; the
        // recognizer and plugins are built in init, which must be called next.
        LogUtil.d(TAG, "RecognizerTalk");
        mContext = context;
        PrivatePreference.init(context);
        VuiSettings.initialize();
        UscLogPush.addEventLog("CubeId", UscLogPush.getUserId()
                + System.currentTimeMillis());
        mRecordManager = RecordingManager.getInstance();
    }

    final void activate(boolean manual) {
        LogUtil.d(TAG,
                "activate mActivateCenter :" + mActivateCenter
                        + ";activate_limit_day : " + VuiSettings.activateLimitDay
                        + ";activate_limit_date : " + VuiSettings.activateLimitDate
                        + ",manual " + manual);
        // Skips the server call when the stored flag is "0"; otherwise, or with no stored data,
        // asks the activation center. Without a center, only an error is logged.
        if (mActivateCenter != null) {
            mActiveManual = manual;
            if (mActiveData != null && mActiveData.length >= 1) {
                LogUtil.d(TAG, "activate fileContent[1] :" + mActiveData[1]);
                if("0".equals(mActiveData[1])) {

                } else {
                    mActivateCenter.activate();
                }
            } else {
                mActivateCenter.activate();
            }
        } else {
            LogUtil.e(TAG, "mActivateCenter null!");
        }
    }

    /**
     * True when getLimitDate between the configured activateLimitDate and today is positive; a
     * parse failure gives false, which sends talks down the direct start path.
     */
    final boolean isOverPushTime() {
        boolean isOver = false;
        try {
            int limitPushDate = ActivateUtil.getLimitDate(ActivateUtil.mDateFormat.parse(VuiSettings.activateLimitDate),
                    ActivateUtil.mDateFormat.parse(ActivateUtil.generateDate()));
            isOver = (limitPushDate > 0);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        return isOver;
    }
    
    /**
     * Stamps today's date with the given flag.
     */
    final void updateActiveFlag(int newFlag) {
        String date = ActivateUtil.generateDate();
        updateActiveFlag(date, newFlag);
    }

    /**
     * Overwrites the activation file with date and flag in ACTIVATE_DATA_FORMAT; if the flag
     * differs from the cached one, closes any activation dialog and tells the listener; finally
     * re-reads the file into mActiveData.
     */
    private void updateActiveFlag(String date, int newFlag) {
        LogUtil.d(TAG, "updateActiveFlag:date " + date + ",flag "
                              + newFlag);
        mFileActiveHelper.writeToFile(DataTool.formatString(
                ActivateUtil.ACTIVATE_DATA_FORMAT, date, newFlag), false);


        // Compares with the cached flag before updateActiveData reloads it below; in the other
        // order every change would look like no change.
        if (mActiveData == null || mActiveData.length < 2 || mActiveData[1] == null
                || !mActiveData[1].equals(String.valueOf(newFlag))) {
            if (mActiveDialog != null && mActiveDialog.isShowing()) {
                mActiveDialog.dismiss();
            }

            if (mTalkListener != null) {
                mTalkListener.onActiveStatusChanged(newFlag);
            }
        }

        updateActiveData();
    }

    /**
     * Writes flag 6 under the stored date, falling back to today only when there is no data.
     */
    final void setOverdue() {
        String date = "";
        if (mActiveData != null && mActiveData.length != 0) {
            date = mActiveData[0];
        } else {
            date = ActivateUtil.generateDate();
        }
        updateActiveFlag(date, 6);
    }

    /**
     * Writes flag 5 only if the trial was not already started, so a 6 is never turned back into a
     * 5 here.
     */
    final void setProbating() {
        LogUtil.d(TAG, "setProbating");
        if (!isTried()) {
            updateActiveFlag(5);
        }
    }

    /**
     * Log names for mHandler codes; unknown codes give "Unknown".
     */
    final String getMessageName(int msgCode) {
        switch (msgCode) {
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
     * After the push date the activation file decides: flags "0" and "5" report active, any other
     * flag inactive, and no file inactive. Before that date the listener is always told active.
     * mTalkListener is called without a null check, so setListener must come before init when the
     * online switch is on.
     */
    private void updateActiveData() {
        LogUtil.d(TAG, "updateActiveData");
        try {
            if (isOverPushTime()) {
                if (mFileActiveHelper.checkFileExist()) {
                    mFileActiveContent = mFileActiveHelper.getFileContent();
                    LogUtil.d(TAG, "file active content: " + mFileActiveContent);
                    if (mFileActiveContent != null
                            && mFileActiveContent.length() > 0) {
                        // Refreshed only when the file has content; an empty file keeps the
                        // previous mActiveData.
                        mActiveData = mFileActiveContent.split(";");
                        if(mActiveData[1].equals("0") || mActiveData[1].equals("5")) {
                            LogUtil.d(TAG, "active");
                            mTalkListener.isActive(true);
                        } else {
                            mTalkListener.isActive(false);
                            LogUtil.d(TAG, "not active");
                        }
                    }
                } else {
                    LogUtil.d(TAG, "file active content is null");
                    mTalkListener.isActive(false);
                }
            } else {
                mTalkListener.isActive(true);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "mFileActiveHelper.getFileContent()  is empty !");
        }
    }
    
    /**
     * 初始化识别引擎
     */
    public void init() {
        // With the online switch on, loads the activation file, builds the activation center and,
        // once past the push date, activates automatically; the rest of the setup runs in every
        // case.
        LogUtil.d(TAG, "init");

        if (VuiSettings.onlineSwitch.equals("ON")) {
            mFileActiveHelper = new FileHelper(mContext.getFilesDir()
                    .getAbsolutePath()
                    + File.separator
                    + "GardaRio/activate/activate.mg");
            updateActiveData();
            initActivate();
            if (isOverPushTime()) {
                activate(false);
            }
        }
        initallExpActivite();
    }

    private void initallExpActivite() {

        LogUtil.d(TAG, "initallExpActivite");
        mGrammarStruct = new GrammarStruct();
        LogUtil.d(TAG, "init grammar done");
        
        // GrammarStruct is built first because initRecognizer hands its tag list to the engine
        // only when it exists.
        initRecognizer();
        initControl();
        initServer();
        initWakeup();
        initUpdate();
        LogUtil.d(TAG, "init plugins done");
        
        registReceiver();
        initFullVoiceCenter();
        // Starts with every scene-only tag disabled until a scene enables them.
        cleanFullVoiceTags();
    }
    
    private void initRecognizer() {
        // Recognizer
        LogUtil.d(TAG, "initRecognizer");
        // Also called from requestStartTalk when mRecognizer is null; the engine gets every tag
        // except the scene-only ones.
        if (VuiSettings.recordingTimeout > 0) {
            setRecordingTimeout(VuiSettings.recordingTimeout);
        }
        // The service keys are stored as int arrays and turned into strings by decrypt just before
        // use.
        mRecognizer = new UnifiedRecognizer(mContext, decrypt(VuiSettings.asrServiceKey), decrypt(VuiSettings.nluServiceAppkey), decrypt(VuiSettings.nluServiceSecret), decrypt(VuiSettings.nluServiceDomain));
        mRecognizer.setCallback(mIRecognizerListener);
        if (VuiSettings.asrServiceDomain != null) {
            mRecognizer.setUscDomain(decrypt(VuiSettings.asrServiceDomain));
        }
        if (mGrammarStruct != null) {
            mRecognizer.setRecognizerModel(removeSceneTags());
        }
    }
    
    private void initControl() {
        // Control
        if ("VUI_TYPE_CONTROL".equals(VuiSettings.vuiType)) {
            // Control side only: scanner, client, IP tester and UPnP client share one listener and
            // one parameter map carrying the device UUID; an existing UPnP client is kept.
            LogUtil.d(TAG, "initControl");
            mIPScanner = new IpScanner(VuiSettings.projectVendor);
            mIPScanner.setListener(mSocketClientListener);

            mClient = new SocketClient(VuiSettings.projectVendor);
            mIpTester = new IpTester(VuiSettings.projectVendor);
            mClient.setSoTimeout(VuiSettings.vuiSocketSoTimeout);
            mClient.setConnectTimeout(VuiSettings.vuiSocketConnectTimeout);
            mClient.setReconnectTimes(VuiSettings.vuiSocketReconnectTimes);
            mClient.setClientHeartbeatTimeout(VuiSettings.vuiSocketClientHeartbeatTimeout);
            mClient.setHeartbeatInterval(VuiSettings.vuiSocketHeartbeatInterval);

            mParam.put(TAG_SOCKET_UUID, DeviceTool.getDeviceId(mContext));
            mIPScanner.setParams(mParam);
            mClient.setParams(mParam);
            mIpTester.setParams(mParam);
            mIpTester.setListener(mSocketClientListener);

            if (mUpnpClient == null) {
                mUpnpClient = new UpnpClient(mContext, VuiSettings.projectVendor);
                mUpnpClient.setListener(mSocketClientListener);
            }
            
            mControlGrammarMGFile = mContext.getFilesDir().getAbsolutePath()
                    + File.separator + "grammar" + File.separator
                    + FILENAME_GRAMMAR_MG;
            UscLogPush.addEventLog("projectType", "control");
        }
    }
    
    private void initServer() {
        // Server
        if ("VUI_TYPE_SERVER".equals(VuiSettings.vuiType)) {
            // Server side only: the server and UPnP server share the parameter map with the device
            // UUID; heartbeat and timeouts come from VuiSettings.
            LogUtil.d(TAG, "initServer");
            mServer = new SocketServer(VuiSettings.projectVendor);
            mServer.setSoTimeout(VuiSettings.vuiSocketSoTimeout);
            mServer.setServerHeartbeatTimeout(VuiSettings.vuiSocketServerHeartbeatTimeout);
            mServer.setHeartbeatInterval(VuiSettings.vuiSocketHeartbeatInterval);

            mUpnpServer = new UpnpServer(mContext, VuiSettings.projectVendor);
            mParam.put(TAG_SOCKET_UUID, DeviceTool.getDeviceId(mContext));
            mServer.setParams(mParam);
            UscLogPush.addEventLog("projectType", "server");

        }
    }
    
    private void initWakeup() {
        // Wakeup
        if ("ON".equals(VuiSettings.wakeupSwitch)) {
            LogUtil.d(TAG, "initWakeup");
            mWakeupPlugin = new WakeupPlugin(mContext);
            mWakeupPlugin.setListener(mWakeUpRecognitionListener);
            mWakeupPlugin.setBenchmark(VuiSettings.wakeupBenchmark);
            // wakeupCommand is a comma list, e.g. "a,b" becomes [a, b]; Arrays.asList gives a
            // fixed-size list backed by the split array.
            if (VuiSettings.wakeupCommand != null
                            && !VuiSettings.wakeupCommand.equals("")) {
                List commandList = Arrays.asList(VuiSettings.wakeupCommand
                        .split(","));
                mWakeupPlugin.setCommandData(commandList);
            }
            // The plugin starts right here in initWakeup.
            mWakeupPlugin.start2();
        }
    }
    
    private void initUpdate() {
        // Update
        if ("ON".equals(VuiSettings.updateSwitch)) {
            LogUtil.d(TAG, "initUpdate");
            mCommonUpdateCenter = new UpdateCenter();
            mCommonUpdateCenter.setListener(mCommonUpdateListener);
            if (VuiSettings.updateServerDomain != null) {
                mCommonUpdateCenter
                        .setDomain(PrivatePreference
                                .decrypt(VuiSettings.updateServerDomain));
            }
            mCommonUpdateCenter.setVendor(VuiSettings.projectVendor);
            mCommonUpdateCenter.setType(VuiSettings.projectType);
            mCommonUpdateCenter.setPackage(PrivatePreference.PACKAGE);
            mCommonUpdateCenter.setVersion(PrivatePreference.VERSION);
            mCommonUpdateCenter.setUdid(PrivatePreference.IMEI);

            // DownloadCenter
            mCommonDownloadCenter = new DownloadCenter();
            mCommonDownloadCenter.setListener(mCommonDownloadListener);
            // update.apk is appended to updateFolder directly, so the folder setting must end with
            // a separator; installUpdateApk opens the same path.
            mCommonDownloadCenter.setFilePath(VuiSettings.updateFolder
                    + "update.apk");
        }
    }
    
    private void initActivate() {
        // Activate
        if ("ON".equals(VuiSettings.onlineSwitch)) {
            // Activation uses the update server domain and the same vendor, type, package, version
            // and device id as the updater, plus the distributors value.
            LogUtil.d(TAG, "initActivate");
            mActivateCenter = new ActivateCenter();
            mActivateCenter.setListener(mCommonActivateListener);
            if (VuiSettings.updateServerDomain != null) {
                mActivateCenter
                        .setDomain(PrivatePreference
                                .decrypt(VuiSettings.updateServerDomain));
            }
            mActivateCenter.setVendor(VuiSettings.projectVendor);
            mActivateCenter.setType(VuiSettings.projectType);
            mActivateCenter.setPackage(PrivatePreference.PACKAGE);
            mActivateCenter.setVersion(PrivatePreference.VERSION);
            mActivateCenter.setUdid(PrivatePreference.IMEI);
            mActivateCenter.setDistributors(PrivatePreference.DISTRIBUTORS);
        }
    }
    
    private void initFullVoiceCenter() {
        // Full Voice Center
        if ("ON".equals(VuiSettings.fullVoiceSwitch)) {
            LogUtil.d(TAG, "initFullVoiceCenter");
            mFullVoiceCenter = new FullVoiceCenter(mContext, VuiSettings.vuiFullvoiceMessageType,
                    mFullVoiceCenterOperate);
        }
    }

    final void readGrammerData() {
        // Reloads the grammar from the external .mg file when one is configured and present,
        // otherwise from the bundled asset. Loading the external file deletes the resume file, so
        // saved paths and data from the previous grammar are dropped. Settings, resume data and
        // the default grammar file are then applied in that order.
        LogUtil.d(TAG, "readGrammerData");

        mGrammarStruct.clearAll();
        File file = null;
        if (VuiSettings.grammarMgFile != null
                && !VuiSettings.grammarMgFile.equals("")) {
            file = new File(VuiSettings.grammarMgFile);// 外部文件
        }

        if (file != null && file.exists()) {
            try {
                mGrammarStruct.loadGrammar(new FileInputStream(file));
                File resumeFile = new File(VuiSettings.grammarDatFolder
                        + VuiSettings.resumeFile);
                if (resumeFile != null && resumeFile.exists()) {
                    resumeFile.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // SDK mg文件
            try {
                mGrammarStruct.loadGrammar(mContext.getAssets().open(
                        FILENAME_GRAMMAR_MG));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        readSettingFromFile();
        readGrammarResume();
        installDefaultGrammar();
    }

    private void readGrammarResume() {
        // Each line is key;path;data as written by saveGrammarResume; lines with fewer than three
        // parts are skipped. A line with empty data, such as "main;/p/main.dat;", splits into two
        // parts because split drops trailing empty strings, so it is skipped too. Each replayed
        // line also rewrites the file through saveGrammarData.
        LogUtil.d(TAG, "readGrammarResume");
        try {
            FileHelper helper = new FileHelper(VuiSettings.grammarDatFolder
                    + VuiSettings.resumeFile);
            if (helper.checkFileExist()) {
                String resumeString = helper.getFileContent();
                if (resumeString != null && !resumeString.equals("")) {
                    resumeString = resumeString.replaceAll("\r\n", "\n");
                    String[] stringArray = resumeString.split("\n");
                    if (stringArray != null && stringArray.length > 0) {
                        for (String item : stringArray) {
                            if (item != null && !item.equals("")) {
                                String[] tmp = item.split(";");
                                if (tmp != null && tmp.length > 2) {
                                    saveGrammarData(tmp[0], tmp[1], tmp[2]);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveGrammarResume() {
        // Rewrites the whole file from the two maps, one key;path;data line per key of the path
        // map, with missing values written as empty text.
        LogUtil.d(TAG, "saveGrammarResume");
        try {
            FileHelper helper = new FileHelper(VuiSettings.grammarDatFolder
                    + VuiSettings.resumeFile);
            StringBuffer content = new StringBuffer();
            Set<String> keys = new HashSet<String>();
            keys.addAll(mGrammarDatFilePath.keySet());
            synchronized (keys) {
                for (String key : keys) {
                    String path = (String) mGrammarDatFilePath.get(key);
                    String data = (String) mGrammarDataCache.get(key);
                    if (path == null) {
                        path = "";
                    }
                    if (data == null) {
                        data = "";
                    }
                    content.append(key);
                    content.append(";");
                    content.append(path);
                    content.append(";");
                    content.append(data);
                    content.append("\n");
                }
            }
            // UTF-8 bytes replace the previous file content.
            helper.writeToFile(content.toString().getBytes("utf-8"), false);

            LogUtil.d(TAG, content.toString());
            LogUtil.d(TAG, "saveGrammarResume done!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用于更新预置语法资源文件 例如：多轮的确认语法
     */
    private void installDefaultGrammar() {
        // Keeps the copy in defaultGrammarFolder in step with the asset: copies it when missing,
        // deletes and recopies it when the two streams report different available() counts, and
        // deletes the copy when the asset is gone. Any failure is swallowed.
        LogUtil.d(TAG, "installDefaultGrammar");
        try {
            if (mContext != null) {
                InputStream is = null;
                try {
                    is = mContext.getAssets()
                            .open(VuiSettings.defaultGrammarFile);
                } catch (Exception e) {
                    is = null;
                }
                String fileName = VuiSettings.defaultGrammarFolder
                        + VuiSettings.defaultGrammarFile;
                File file = new File(fileName);
                if (is != null) {
                    boolean copyFile = false;
                    if (!file.exists()) {
                        copyFile = true;
                    } else {
                        InputStream isExist = null;
                        try {
                            isExist = new FileInputStream(file);
                        } catch (Exception e) {
                            isExist = null;
                        }
                        if (isExist == null) {

                        } else {
                            if (isExist.available() != is.available()) {
                                copyFile = true;
                                file.delete();
                            }
                        }
                    }
                    if (copyFile) {
                        FileTool.copyFile(is, file);
                    }
                } else {
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private String transGrammarData(String dataString) {
        // Turns a newline list into the |a|b| form hasNewGrammarData searches: ';' removed and
        // CRLF normalised, e.g. "Tom\r\nAmy" becomes "|Tom|Amy|". Null or empty gives "".
        if (dataString != null && !dataString.equals("")) {
            String dataForAddress = dataString.replaceAll(";", "");
            dataForAddress = dataForAddress.replaceAll("\r\n", "\n");

            dataString = "|" + dataForAddress.replaceAll("\n", "|") + "|";
        } else {
            dataString = "";
        }

        return dataString;
    }

    private boolean hasNewGrammarData(String tag, String dataString) {
        // True when the data holds at least one letter, digit or CJK character and some line of it
        // is not yet in the cached |..| string for tag; no cache counts as new. E.g. cache
        // "|Tom|Amy|" and data "Amy\nBob": "|Bob|" is missing, so true.
        if (dataString != null && !dataString.equals("")) {
            String noSpaceString = dataString.replaceAll("([^\u4e00-\u9fa5a-zA-Z0-9])", "");
            noSpaceString = noSpaceString.trim();
            if (noSpaceString != null && !noSpaceString.equals("")) {
                dataString = dataString.replaceAll(";", "");
                dataString = dataString.replaceAll("\r\n", "\n");
                String[] items = dataString.split("\n");
                String dataCache = (String) mGrammarDataCache.get(tag);
                if (dataCache != null && !dataCache.equals("")) {
                    for (int i = 0; i < items.length; i++) {
                        if (!dataCache.contains("|" + items[i] + "|")) {
                            return true;
                        }
                    }

                    LogUtil.d(TAG, "hasNewGrammarData: false");
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    private void saveGrammarData(String tag, String file, String dataString) {
        // Records path and data under the lower-cased tag, except custom and scene, which are
        // never stored. An empty path or data never overwrites an existing entry, but a first
        // entry is stored even when empty. Every stored call rewrites the resume file.
        LogUtil.d(TAG, "saveGrammarData: key " + tag + ", file " + file + ", data " + dataString);

        // release nulls both maps, so calls after release do nothing.
        if (mGrammarDatFilePath == null || mGrammarDataCache == null) {
            return;
        }
        
        String lowercaseTag = tag.toLowerCase();
        if (TAG_CUSTOM.toLowerCase().equals(lowercaseTag)) {
            return;
        }

        if (TAG_SCENE.toLowerCase().equals(lowercaseTag)) {
            return;
        }

        String modelFile = file;
        String hotwordData = dataString;
        if (modelFile == null) {
            modelFile = "";
        }
        if (hotwordData == null) {
            hotwordData = "";
        }

        if (mGrammarDatFilePath.containsKey(lowercaseTag)) {
            if (!modelFile.equals("")) {
                mGrammarDatFilePath.put(lowercaseTag, modelFile);
            }
        } else {
            mGrammarDatFilePath.put(lowercaseTag, modelFile);
        }

        if (mGrammarDataCache.containsKey(lowercaseTag)) {
            if (!hotwordData.equals("")) {
                mGrammarDataCache.put(lowercaseTag, hotwordData);
            }
        } else {
            mGrammarDataCache.put(lowercaseTag, hotwordData);
        }
        saveGrammarResume();
    }

    /**
     * 设置设备名称
     *
     * @param name
     */
    public void setName(String name) {
        // A null name is sent as "". The name goes into the shared map and is pushed again to
        // every socket object of the current role, so init must have built them.
        if (name == null) {
            name = "";
        }
        mParam.put(TAG_SOCKET_NAME, name);
        if ("VUI_TYPE_CONTROL".equals(VuiSettings.vuiType)) {
            mIPScanner.setParams(mParam);
            mIpTester.setParams(mParam);
            mClient.setParams(mParam);
        } else if ("VUI_TYPE_SERVER".equals(VuiSettings.vuiType)) {
            mServer.setParams(mParam);
            mUpnpServer.setParams(mParam);
        }
    }

    public void setRecordingDir(String path) {
        if (mRecognizer != null) {
            mRecognizer.setRecordingDir(path);
        }
    }

    /**
     * 设置回调函数
     *
     * @param l
     */
    public void setListener(IRecognizerTalkListener l) {
        mTalkListener = l;
    }

    /**
     * 设置识别的场景
     *
     * @param scene
     */
    public void setScenario(String scene) {
        if (mRecognizer != null) {
            LogUtil.d(TAG, "setScenario:scene " + scene);
            mRecognizer.setScenario(scene);
        } else {
            LogUtil.w(TAG, "setScenario:mRecognizer null!");
        }
    }

    final void setSceneCommands(String category, ArrayList commands, ArrayList fixedCommands, boolean supportSystemCommands,
            boolean isVideo) {
        ArrayList tagNames;
        if (commands == null || commands.size() == 0) {
            LogUtil.e(TAG, "commands empty!");
        }
        if (isVideo) {
            if (mRecognizer != null)
                mRecognizer.setToken("VIDEO");
        } else {
            if (mRecognizer != null)
                mRecognizer.setToken("");
        }

        mIsFullVoiceScene = true;
        mScenesupportSystemCommands = supportSystemCommands;

        if (supportSystemCommands) {
            tagNames = removeSceneTags();
        } else {
            tagNames = new ArrayList();
            tagNames.add("scene");
        }
        LogUtil.d(TAG, "inScene commands size :" + commands.size() + ";fixedcommands size :" + fixedCommands.size());
        if (mFullVoiceCenter.messageType.equals("AIDL")) {
            cleanFullVoiceTags();
        }
        LogUtil.d(TAG, "inScene commands size :" + commands.size() + ";fixedcommands size :" + fixedCommands.size());
        tagNames.add("scene");
        // Scene callbacks get priority 3 and settings 2 here; resetSceneCommand puts settings back
        // to 3.
        mGrammarStruct.setPriority("scenecallback_common", 3);
        mGrammarStruct.setPriority(TAG_SCENE_SETTING, 2);

        if (mFullVoiceCenter.messageType.equals("AIDL")) {

            mGrammarStruct.setEnable("scenecallback_common", true);
            tagNames.add("scenecallback_common");
            if (fixedCommands != null && fixedCommands.size() > 0) {
                for (int i = 0; i < fixedCommands.size(); i++) {
                    LogUtil.d(TAG, "fixedcommands : " + (String) fixedCommands.get(i));
                    // Each fixed command adds its tags: LIST numbers; GRID grid and numbers; LIVE
                    // channels and movie callbacks; TV channels; VIDEO episodes with movie and
                    // list callbacks.
                    if (((String) fixedCommands.get(i)).equals(SceneType.TYPE_LIST.toString())) {

                        mGrammarStruct.setEnable("scene_number", true);
                        tagNames.add("scene_number");

                    } else if (((String) fixedCommands.get(i)).equals(SceneType.TYPE_GRID.toString())) {

                        LogUtil.d(TAG, "inScene FullVoiceType.TYPE_GRID : is true");
                        mGrammarStruct.setEnable("scene_grid", true);
                        mGrammarStruct.setEnable("scene_number", true);
                        tagNames.add("scene_grid");
                        tagNames.add("scene_number");
                    } else if (((String) fixedCommands.get(i)).equals(SceneType.TYPE_LIVE.toString())) {

                        mGrammarStruct.setEnable("scene_channel", true);
                        mGrammarStruct.setEnable("scenecallback_movie", true);
                        tagNames.add("scene_channel");
                        tagNames.add("scenecallback_movie");
                        mGrammarStruct.setPriority("scene_channel", 3);
                        mGrammarStruct.setPriority("scenecallback_movie", 3);
                        mGrammarStruct.setPriority(TAG_SCENE_SETTING, 2);
                    } else if (((String) fixedCommands.get(i)).equals(SceneType.TYPE_TV.toString())) {

                        mGrammarStruct.setEnable("scene_channel", true);
                        tagNames.add("scene_channel");
                        mGrammarStruct.setPriority("scene_channel", 3);
                        mGrammarStruct.setPriority(TAG_SCENE_SETTING, 2);
                    } else if (((String) fixedCommands.get(i)).equals(SceneType.TYPE_VIDEO.toString())) {

                        mGrammarStruct.setEnable("scene_episode", true);
                        mGrammarStruct.setEnable("scenecallback_movie", true);
                        tagNames.add("scene_episode");
                        tagNames.add("scenecallback_movie");
                        tagNames.add("scenecallback_list");
                        mGrammarStruct.setPriority("scenecallback_movie", 3);
                        mGrammarStruct.setPriority("scenecallback_list", 3);
                        mGrammarStruct.setPriority(TAG_SCENE_SETTING, 2);
                    }
                }
            }
        }

        // The model list is set before the scene grammar is rebuilt and compiled below.
        mRecognizer.setRecognizerModel(tagNames);

        mGrammarStruct.clearByName("scene");

        // Template for every scene item: {0} is the spoken text and {1} the scene value, giving a
        // DOMAIN_FULLVOICE click protocol.
        String value = "{\"service\":\"DOMAIN_FULLVOICE\",\"text\":\"{0}\","
                + "\"code\":\"ACT_VOICE_CLICK\",\"tag\":\"{1}\"}";

        ArrayList keys = new ArrayList();
        keys.add("MESSAGE");
        keys.add(RecognizerTalk.TAG_SCENE);

        Map items = new HashMap();
        items.put(TAG_SCENE, commands);
        mGrammarStruct.addCustomItemWithCategory("scene", category, value, keys, items);

        // Forces a fresh compile: data marked ready and the once-only guard cleared right before
        // compileFixData5.
        isDataReady = true;
        isCompileFixData = false;
        compileFixData5();

        if (mFullVoiceCenterListener != null) {
            // The scene listener hears the category only after the compile has run.
            mFullVoiceCenterListener.onSceneDone(category);
        }
    }

    public void resetSceneCommand() {
        // Leaves a scene: disables scene tags (AIDL only), restores settings priority, clears the
        // token, the scene flags and the scene grammar, and gives the recognizer the non-scene tag
        // list again. The full-voice center and the recognizer must exist.
        LogUtil.d(TAG, "resetSceneCommand");

        if (mFullVoiceCenter.messageType.equals("AIDL")) {
            cleanFullVoiceTags();
        }
        mGrammarStruct.setPriority(TAG_SCENE_SETTING, 3);
        mRecognizer.setToken("");
        mIsFullVoiceScene = false;
        mScenesupportSystemCommands = false;
        mGrammarStruct.clearByName("scene");
        mRecognizer.setRecognizerModel(removeSceneTags());
    }

    final void setSceneFreeTexts() {
        // Switches later start() calls to free text and tells the scene listener the scene was
        // cancelled.
        LogUtil.d(TAG, "setSceneFreeText");
        mRecognizerType = TYPE_FREETEXT;

        if (mFullVoiceCenterListener != null) {
            mFullVoiceCenterListener.onCancel();
        }
    }

    private ArrayList removeSceneTags() {
        // Removes the scene-only names from the list getTagNames returns and hands that list on.
        ArrayList tagNames = mGrammarStruct.getTagNames();
        tagNames.remove("scene");
        tagNames.remove("scene_grid");
        tagNames.remove("scene_episode");
        tagNames.remove("scene_number");
        tagNames.remove("scene_page");
        tagNames.remove("scenecallback_common");
        tagNames.remove("scenecallback_list");
        tagNames.remove("scene_channel");
        tagNames.remove("scenecallback_movie");
        tagNames.remove("scenecallback_history");
        tagNames.remove("scenecallback_collection");
        return tagNames;
    }

    private void cleanFullVoiceTags() {

        // Disables every scene tag; the plain scene tag itself is left enabled.
        if (mGrammarStruct != null) {
            mGrammarStruct.setEnable("scene_grid", false);
            mGrammarStruct.setEnable("scene_episode", false);
            mGrammarStruct.setEnable("scene_number", false);
            mGrammarStruct.setEnable("scene_page", false);
            mGrammarStruct.setEnable("scenecallback_common", false);
            mGrammarStruct.setEnable("scenecallback_list", false);
            mGrammarStruct.setEnable("scene_channel", false);
            mGrammarStruct.setEnable("scenecallback_movie", false);
            mGrammarStruct.setEnable("scenecallback_history", false);
            mGrammarStruct.setEnable("scenecallback_collection", false);
            mGrammarStruct.setEnable("scenecallback_multiple", false);
        }
    }

    /**
     * 初始化其他setting
     *
     * @param reGrammar
     * @param settingData
     */
    final void setCustomUserData2(boolean reGrammar, HashMap settingData) {
        // Rebuilds the custom grammar from a map of "operator;operands" keys to ';'-separated
        // phrases. reGrammar true keeps all normal tags active; false limits recognition to the
        // custom tag. E.g. key "open;wifi" with value "开WiFi;打开无线" adds item open_wifi with two
        // phrases, each mapped to a SETTING protocol.
        LogUtil.d(TAG, "setCustomUserData");
        if (mRecognizer == null || mGrammarStruct == null) {
            LogUtil.d(TAG, "mRecognizer or mGrammarStruct is null");
            return;

        }
        if (settingData == null || settingData.size() == 0) {
            LogUtil.e(TAG, "data empty!");
            return;
        }
        if (reGrammar) {
            if (mRecognizer != null) {
                mRecognizer.setRecognizerModel(removeSceneTags());
            }
        } else {
            ArrayList myList = new ArrayList();
            myList.add(TAG_SCENE_CUSTOM);
            if (mRecognizer != null) {
                mRecognizer.setRecognizerModel(myList);
            }
        }

        if (mGrammarStruct != null) {
            mGrammarStruct.clearByName(TAG_SCENE_CUSTOM);
            Set keys = settingData.keySet();
            for (Iterator i = keys.iterator(); i.hasNext();) {
                String key = (String) i.next();
                String value = (String) settingData.get(key);

                if (key != null) {
                    String[] array = key.split(";");

                    if (array.length > 0) {
                        String op = array[0];
                        String od;
                        // A key without ';' gets empty operands, e.g. "mute" becomes item mute_.
                        if (array.length > 1) {
                            od = array[1];
                        } else {
                            od = "";
                        }
                        String customValue = getSettingProtocol(op, od);

                        ArrayList customKey = new ArrayList();
                        customKey.add("MESSAGE");
                        customKey.add(TAG_CUSTOM);

                        Map customItems = new HashMap();
                        ArrayList itemSize = new ArrayList();
                        // A null value throws NullPointerException from split.
                        itemSize.addAll(Arrays.asList(value.split(";")));
                        customItems.put(TAG_CUSTOM, itemSize);

                        mGrammarStruct.addCustomItem(op + "_" + od, customValue, customKey, customItems);
                    } else {
                        LogUtil.e(TAG, "Key illegal:" + key);
                    }
                } else {
                    LogUtil.e(TAG, "Key null,value" + value);
                }
            }

            isDataReady = true;
            isCompileFixData = false;
            isDataNeedUpdate = false;

            compileFixData5();

        }
    }

    public void setCustomUserData(boolean reGrammar, HashMap settingData) {
        setCustomUserData2(reGrammar, settingData);
    }

    /**
     * 读取配置文件中的专有名词
     */
    private void readSettingFromFile() {
        // Reads the settings asset line by line as operator;operands;p1,p2,...; lines without
        // exactly three parts or without parameters are skipped, and every error is swallowed.
        // E.g. "open; bluetooth ;BT, 蓝牙" adds open_bluetooth with the phrases BT and 蓝牙.
        if (VuiSettings.settingDefineFile == null
                || VuiSettings.settingDefineFile.equals("")) {
            return;
        }
        try {
            InputStream is = mContext.getAssets()
                    .open(VuiSettings.settingDefineFile);
            if (is == null) {
                return;
            }
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            String dataString = new String(buffer, "utf-8");
            if (dataString != null && !dataString.equals("")) {
                dataString = dataString.replaceAll("\r\n", "\n");
                String[] stringArray = dataString.split("\n");
                if (stringArray != null && stringArray.length > 0) {
                    String operator = "";
                    String operands = "";
                    for (int i = 0; i < stringArray.length; i++) {
                        String item = stringArray[i];
                        if (item != null && !item.equals("")) {
                            String[] tmp = item.split(";");
                            if (tmp != null && tmp.length == 3) {
                                operator = tmp[0];
                                operands = tmp[1];
                                String params = tmp[2];
                                if (operator == null) {
                                    operator = "";
                                }
                                if (operands == null) {
                                    operands = "";
                                }
                                if (params == null) {
                                    params = "";
                                }
                                operator = operator.trim();
                                operands = operands.trim();
                                params = params.trim();
                                if (!params.equals("")) {
                                    ArrayList array = new ArrayList();
                                    String[] paramArray = params.split(",");
                                    if (paramArray != null && paramArray.length > 0) {
                                        for (int j = 0; j < paramArray.length; j++) {
                                            String p = paramArray[j];
                                            if (p == null) {
                                                p = "";
                                            }
                                            p = p.trim();
                                            if (!p.equals("")) {
                                                array.add(p);
                                            }
                                        }
                                    }
                                    addSettingUserData(operator, operands, array);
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
     * 批量添加设置项的专有名词
     *
     * @param op
     * @param od
     * @param paramArray
     */
    private void addSettingUserData(String op, String od, ArrayList paramArray) {
        // Adds one setting item whose phrases map to the SETTING protocol for op and od; an empty
        // list adds nothing.
        LogUtil.d(TAG, "addSettingUserData operator" + op + "; operands" + od);
        if (paramArray == null || paramArray.size() <= 0) {
            LogUtil.d(TAG, "addSettingUserData: command is null");
            return;
        }
        String value = getSettingProtocol(op, od);

        ArrayList key = new ArrayList();
        key.add("MESSAGE");
        key.add(TAG_SETTING);

        Map items = new HashMap();
        items.put(TAG_SETTING, paramArray);

        mGrammarStruct.addCustomItem(op + "_" + od, value, key, items);
    }

    private String getSettingProtocol(String op, String od) {
        // Fills operator and operands into a SETTING protocol; String.format fills only %1$s and
        // %2$s, so {0} remains as a slot for the spoken text. nluVersion "1.0" gets the array
        // form, anything else the object form.
        if ("1.0".equals(VuiSettings.nluVersion)) {
            // 1.0 code
            return String
                    .format("[{\"rc\":\"0\",\"id\":\"test_id\",\"message\":\"{0}\",\"domain\":\"SETTING\",\"hasAnswer\":false,"
                            + "\"semantic\":{\"intent\":{\"operator\":\"%1$s\",\"operands\":\"%2$s\"}},"
                            + "\"unsupportedText\":\"很抱歉，暂不支持设置功能.\","
                            + "\"history\":\"SETTING\"}]", op, od);
        } else {
            // 2.0 code
            return String
                    .format("{\"rc\":0,\"text\":\"{0}\",\"service\":\"cn.gardario.setting\","
                                    + "\"code\":\"SETTING_EXEC\",\"semantic\":{\"intent\":{\"operator\":\"%1$s\",\"operands\":\"%2$s\"}},"
                                    + "\"history\":\"cn.gardario.setting\"}",
                            op, od);
        }
    }

    /**
     * 批量修改设置项的专有名词
     *
     * @param map
     */
    public void setUserData(Map map) {
        // Replaces item lists per tag in GrammarStruct, optionally uploads trimmed lists, then
        // recompiles; the compile runs even for a null or empty map.
        LogUtil.d(TAG, "setUserData");
        if (mGrammarStruct == null) {
            return;
        }
        if (map != null && map.size() > 0) {
            synchronized (map) {
                if (map.keySet() != null) {
                    String key = "";
                    for (Iterator i = map.keySet().iterator(); i.hasNext();) {
                        key = (String) i.next();
                        LogUtil.d(TAG, "    key :" + key + ",value :" + map.get(key));
                        if (map.get(key) != null && mGrammarStruct != null) {
                            mGrammarStruct.setItemValues(key, (List) map.get(key));
                        }
                    }
                }
            }
            // 开关开启时，把内容处理成 1：Contact；2：App；3：Song；4：Singer；5：Album；6：Setting 的格式发送给服务器
            if ("ON".equals(VuiSettings.netDataUpload)) {
                Map netMap = new HashMap();
                List contactList = (List) map.get(TAG_CONTACT);
                if (map.containsKey(TAG_CONTACT) && contactList != null) {
                    // Lists of netDataItemSize or more items are cut to netDataItemSize - 1, e.g.
                    // a limit of 100 and 250 contacts sends 99. subList is a view of the caller's
                    // list.
                    if (contactList.size() >= VuiSettings.netDataItemSize) {
                        contactList = contactList.subList(0, VuiSettings.netDataItemSize - 1);
                    }
                    netMap.put(1, contactList);
                }
                List appList = (List) map.get(TAG_APPS);
                if (map.containsKey(TAG_APPS) && appList != null) {
                    if (appList.size() >= VuiSettings.netDataItemSize) {
                        appList = appList.subList(0, VuiSettings.netDataItemSize - 1);
                    }
                    netMap.put(2, appList);
                }
                List songList = (List) map.get(TAG_SONG);
                if (map.containsKey(TAG_SONG) && songList != null) {
                    if (songList.size() >= VuiSettings.netDataItemSize) {
                        songList = songList.subList(0, VuiSettings.netDataItemSize - 1);
                    }
                    netMap.put(3, songList);
                }
                List albumList = (List) map.get(TAG_ALBUM);
                if (map.containsKey(TAG_ALBUM) && albumList != null) {
                    if (albumList.size() >= VuiSettings.netDataItemSize) {
                        albumList = albumList.subList(0, VuiSettings.netDataItemSize - 1);
                    }
                    netMap.put(5, albumList);
                }
                List singerList = (List) map.get(TAG_SINGER);
                if (map.containsKey(TAG_SINGER) && singerList != null) {
                    if (singerList.size() >= VuiSettings.netDataItemSize) {
                        singerList = singerList.subList(0, VuiSettings.netDataItemSize - 1);
                    }
                    netMap.put(4, singerList);
                }
                List settingList = (List) map.get(TAG_SETTING);
                if (map.containsKey(TAG_SETTING) && settingList != null) {
                    if (settingList.size() >= VuiSettings.netDataItemSize) {
                        settingList = settingList.subList(0, VuiSettings.netDataItemSize - 1);
                    }
                    netMap.put(6, settingList);
                }
                LogUtil.d(TAG, "set net user data");
                if (mRecognizer != null)
                    mRecognizer.setNetUserData(netMap);
            }
        }
        isDataReady = true;
        isCompileFixData = false;
        isDataNeedUpdate = false;
        LogUtil.d(TAG, "compile fix user data");
        compileFixData5();
    }

    private void setGrammarData(String grammarData) {
        // Control side: reloads the saved .mg file, then reads data lines: "<Tag>" opens a
        // section, "</Tag>" is ignored, other lines join that tag's list. E.g.
        // "<Contact>\nTom\nAmy" gives {Contact:[Tom, Amy]}. The result goes through setUserData.
        File file = new File(mControlGrammarMGFile);
        if (file.exists() && grammarData != null && !grammarData.equals("")) {
            if (mGrammarStruct != null) {
                try {
                    FileInputStream fInputStream = new FileInputStream(file);

                    mGrammarStruct.loadGrammar(fInputStream);
                    Map itemsMap = new HashMap();
                    String line = "";
                    String regexp = "\r\n";
                    grammarData.replaceAll(regexp, "\n");
                    String items[] = grammarData.split("\n");
                    if (items != null) {
                        String key = "";
                        for (int i = 0; i < items.length; i++) {
                            line = items[i];
                            if (line != null) {
                                line = line.trim();
                                if (line.startsWith("</") && line.endsWith(">")) {

                                } else if (line.startsWith("<")
                                        && line.endsWith(">")) {
                                    key = line.substring(line.indexOf("<") + 1,
                                            line.indexOf(">"));
                                    if (key == null) {
                                        key = "";
                                    }
                                    key = key.trim();
                                } else {
                                    if (key == null) {
                                        key = "";
                                    }
                                    // Lines before the first tag, and everything under Setting,
                                    // are not kept.
                                    if (key != null && !key.equals("")
                                            && !key.equals(TAG_SETTING)) {
                                        if (itemsMap.containsKey(key)) {
                                            List itemslList = (List) itemsMap
                                                    .get(key);
                                            itemslList.add(line);
                                        } else {
                                            List itemslList = new ArrayList();
                                            itemslList.add(line);
                                            itemsMap.put(key, itemslList);
                                        }
                                    }

                                }
                            }
                        }
                    }
                    setUserData(itemsMap);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

    }

    private void onControlGrammar(String data) {
        // Empty grammar from the server: retries after a delay instead of writing an empty file.
        // Otherwise saves the text to mControlGrammarMGFile and requests the item data next.
        if ("VUI_TYPE_CONTROL".equals(VuiSettings.vuiType) && mClient != null) {
            if (data == null || data.equals("")) {
                mHandler.sendEmptyMessageDelayed(
                        MSG_CONTROL_SEND_GRAMMAR_MESSAGE_DELAY,
                        TIME_CONTROL_SEND_GRAMMAR_MESSAGE_DELAY);
                return;
            }
            mControlGrammarMG = data;
            FileHelper mgFileHelper = new FileHelper(mControlGrammarMGFile);
            try {
                mgFileHelper.writeToFile(mControlGrammarMG.getBytes("utf-8"),
                        false);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            sendClientSocketMessage(mClient,
                    "PROTOCAL_GRAMMAR_DATA");
        }
    }

    private void onControlGrammarData(String data) {
        // Null data is kept as "", but setGrammarData ignores empty data.
        if ("VUI_TYPE_CONTROL".equals(VuiSettings.vuiType) && mClient != null) {
            mControlGrammarData = (data == null ? "" : data);
            setGrammarData(mControlGrammarData);
        }
    }

    final void initModel() {
        // Collects model files that exist: the custom one first, then either the merged main model
        // or one per tag, and loads them into the recognizer together. The grammar listener may
        // replace each path or return null to skip it. isLoadMode is set in every case, which
        // opens the gate for compileFixData5.
        LogUtil.d(TAG, "initModel");
        if (mGrammarStruct == null) {
            return;
        }
        ArrayList tags = mGrammarStruct.getTagNames();
        ArrayList tmpPathList = new ArrayList();
        ArrayList pathList = new ArrayList();

        // initModel: 先将用户自定义资源导入
        String pathCustom = VuiSettings.customGrammarDat;
        File fileCustom = new File(pathCustom);
        if (fileCustom.exists()) {
            tmpPathList.add(pathCustom);
            pathList.add(pathCustom);
        }

        if (VuiSettings.grammarMergeSwitch.equals("ON")) {// 合并main语法
            String tagName = "main";
            String path = VuiSettings.grammarDatFolder + tagName + "." + VuiSettings.grammarDatExtension;
            // A non-empty saved path from the resume data wins over the default
            // folder/tag.extension path.
            if (mGrammarDatFilePath != null
                    && mGrammarDatFilePath.containsKey(tagName)) {
                path = (String) mGrammarDatFilePath.get(tagName);
                if (path == null || path.equals("")) {
                    path = VuiSettings.grammarDatFolder + tagName + "." + VuiSettings.grammarDatExtension;
                }
            }
            if (mGrammarListener != null) {
                if (mGrammarStruct != null) {
                    path = mGrammarListener.onInitModel(tagName, path,
                            mGrammarStruct.hasTag(tagName));
                }
            }
            if (path != null) {
                File file = new File(path);
                LogUtil.d(TAG, "modelPath : " + path + ", exists: " + file.exists());
                if (file.exists()) {
                    tmpPathList.add(path);
                    pathList.add(path);
                    // Records the path; data null leaves cached data unchanged.
                    saveGrammarData(tagName, path, null);
                }
            }
        } else {
            for (int i = 0; i < tags.size(); i++) {
                String tagName = (String) tags.get(i);
                String path = VuiSettings.grammarDatFolder + tagName + "."
                        + VuiSettings.grammarDatExtension;
                if (mGrammarDatFilePath != null
                        && mGrammarDatFilePath.containsKey(tagName)) {
                    path = (String) mGrammarDatFilePath.get(tagName);
                    if (path == null || path.equals("")) {
                        path = VuiSettings.grammarDatFolder + tagName + "."
                                + VuiSettings.grammarDatExtension;
                    }
                }
                if (mGrammarListener != null) {
                    if (mGrammarStruct != null) {
                        path = mGrammarListener.onInitModel(tagName, path,
                                mGrammarStruct.hasTag(tagName));
                    }
                }
                if (path != null) {
                    File file = new File(path);
                    LogUtil.d(TAG, "modelPath : " + path + ", exists: " + file.exists());
                    if (file.exists()) {
                        tmpPathList.add(path);
                        pathList.add(path);
                        saveGrammarData(tagName, path, null);
                    }
                }
            }
        }

        if (mRecognizer != null && pathList.size() > 0) {
            boolean ret = mRecognizer.initGrammarModel(pathList);
            LogUtil.i(TAG, "-initModel-" + ret);

            // On a failed load every collected file is deleted, the custom one included, so the
            // next compile finds them missing and rebuilds them.
            if (!ret) {
                for (int i = 0; i < tmpPathList.size(); i++) {
                    String path = (String) tmpPathList.get(i);
                    File file = new File(path);
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }
                LogUtil.i(TAG, "-initModel-2-" + ret);
            }
            isInitMode = true;
        } else {
            LogUtil.i(TAG, "-initModel-3-"
                    + (mRecognizer != null && pathList.size() > 0));
        }
        isLoadMode = true;
    }

    final void compileFixData5() {
        // Runs only when the model is loaded, data is ready and this round has not compiled yet;
        // callers clear isCompileFixData and set isDataReady first. Merged mode builds one main
        // model from all tags; otherwise each tag with new data is compiled to its own file. The
        // app and contact tags are skipped while a full-voice scene is active. Queued resets are
        // applied at the end, and listeners are told before and after.
        LogUtil.d(TAG, "compileFixData isLoadMode: " + isLoadMode + "; isDataReady: "
                        + isDataReady + "; isCompileFixData: " + isCompileFixData);
        if (!isLoadMode || isCompileFixData || !isDataReady) {
            return;
        }
        LogUtil.d(TAG, "compileFixData5 start");
        
        if (mTalkListener != null) {
            mTalkListener.onUserDataCompile();
        }
        if (mGrammarListener != null) {
            mGrammarListener.onModelCompile();
        }
        // Marked done even when the grammar struct is gone, in which case the end callbacks never
        // follow.
        isCompileFixData = true;
        if (mGrammarStruct == null) {
            return;
        }

        // A copy, so changes GrammarStruct makes to its own list do not affect this loop.
        ArrayList tagList = new ArrayList(mGrammarStruct.getTagNames());
        if (VuiSettings.grammarMergeSwitch.equals("ON")) {
            // 合并main语法
            String tag = "main";
            String jsgfString = mGrammarStruct.buildJsgf("GRAMMAR_MAIN");
            String dataString = mGrammarStruct.buildData("GRAMMAR_MAIN");
            String pathMain = VuiSettings.grammarDatFolder + tag + "." + VuiSettings.grammarDatExtension;
            String pathJsgf = VuiSettings.grammarDatFolder + tag + ".jsgf";

            for (int i = 0; i < tagList.size(); i++) {
                if (mGrammarStruct == null) {
                    break;
                }
                String itemTag = (String) tagList.get(i);
                if (mGrammarStruct != null && !mGrammarStruct.hasTag(itemTag)) {
                    if (!mIsFullVoiceScene
                            || (!itemTag.equals(TAG_SCENE_APP) && !itemTag
                                    .equals(TAG_SCENE_CONTACT))) {
                        String dataItemString = mGrammarStruct.buildData(itemTag);
                        // Any tag with new data marks the main model stale; that data is cached
                        // under the tag with the main model path.
                        if (hasNewGrammarData(itemTag, dataItemString)) {
                            LogUtil.d(TAG, "in compile");
                            isDataNeedUpdate = true;
                            saveGrammarData(itemTag, pathMain,
                                    transGrammarData(dataItemString));
                        }
                    }
                }
            }
            // The jsgf text is rewritten when missing or stale.
            File tmpFile = new File(pathJsgf);
            if (!tmpFile.exists()
                    || (tmpFile.exists() && isDataNeedUpdate)) {
                FileHelper jsgfFileHelper = new FileHelper(pathJsgf);
                try {
                    jsgfFileHelper.writeToFile(jsgfString.toString()
                            .getBytes("utf-8"), false);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            File fileMain = new File(pathMain);
            if (fileMain.exists()
                    && (!fileMain.exists() || !isDataNeedUpdate)) {
                LogUtil.d(TAG, "pathMain: " + pathMain + ", exists: "
                        + fileMain.exists() + ", isDataNeedUpdate: "
                        + isDataNeedUpdate);
            } else {
                if (mRecognizer != null) {
                    if (tag.equals("scene")) {
                        mRecognizer.compileFixUserData("grammar " + tag + ";", dataString,
                                pathMain);
                    } else {
                        mRecognizer.compileFixUserData(jsgfString, dataString,
                                pathMain);
                    }

                    // The first compile loads the main model directly; later ones queue a reset
                    // that startGrammarReset applies.
                    if (!isInitMode) {
                        ArrayList mainList = new ArrayList();
                        mainList.add(pathMain);
                        if (mRecognizer != null) {
                            mRecognizer.initGrammarModel(mainList);
                            isInitMode = true;
                        }
                    } else {
                        addResetGrammarModel(tag, pathMain);
                    }
                }
            }
        } else {
            for (int i = 0; i < tagList.size() && mGrammarStruct != null; i++) {
                String tag = (String) tagList.get(i);
                LogUtil.d(TAG, "tag start:" + tag);
                String path = VuiSettings.grammarDatFolder + tag + "." + VuiSettings.grammarDatExtension;
                if (mGrammarDatFilePath != null
                        && mGrammarDatFilePath.containsKey(tag)) {
                    path = (String) mGrammarDatFilePath.get(tag);
                    if (path == null || path.equals("")) {
                        path = VuiSettings.grammarDatFolder + tag + "." + VuiSettings.grammarDatExtension;
                    }
                }
                if (path == null) {
                    path = "";
                }
                File file = new File(path);

                if (mGrammarStruct != null && !mGrammarStruct.hasTag(tag)) {
                    if (!mIsFullVoiceScene
                            || (!tag.equals(TAG_SCENE_APP) && !tag
                                    .equals(TAG_SCENE_CONTACT))) {
                        String jsgfString = mGrammarStruct.buildJsgf(tag);
                        String dataString = mGrammarStruct.buildData(tag);

                        LogUtil.d(TAG, "compile5 dataString:" + dataString);
                        // Compiles when the tag's file is missing or its data has lines not yet
                        // cached; a tag with empty data is never compiled.
                        if (!file.exists()
                                || (file.exists() && hasNewGrammarData(tag,
                                        dataString))) {
                            LogUtil.d(TAG, "in compile");
                            if (mRecognizer != null) {
                                if (dataString != null && !dataString.trim().equals("")) {
                                    LogUtil.d(TAG, "tag:" + tag);
                                    LogUtil.d(TAG, "path:" + path);
                                    // The scene tag gets a bare "grammar scene;" header instead of
                                    // the built JSGF.
                                    if (tag.equals("scene")) {
                                        mRecognizer.compileFixUserData("grammar " + tag
                                                        + ";", dataString, path);
                                    } else {
                                            mRecognizer
                                                    .compileFixUserData(jsgfString, dataString,
                                                    path);
                                    }

                                    // The cache changes only after compileFixUserData returns, so
                                    // the next call compares against what was compiled.
                                    saveGrammarData(tag, path, transGrammarData(dataString));
                                    // Before the first model load there is nothing to reset;
                                    // initModel will pick up the path instead.
                                    if (isInitMode) {
                                        addResetGrammarModel(tag, path);
                                    }
                                }
                            }
                        } else {

                            LogUtil.d(TAG, "path: " + path + ", exists: "
                                    + file.exists());
                        }
                    }
                }
            }
        }
        // Applies all queued resets once, after every tag is done.
        startGrammarReset();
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
     * 合并新的语法到全词典路径下
     *
     * @param tag
     * @param path
     */
    final void resetGrammarModel(String tag, String path) {
        // Swaps one tag's model in the running recognizer between the listener's start and done
        // events, and records the path for the resume file.
        LogUtil.d(TAG, "resetGrammarModel tag :" + tag + ", path: " + path);
        if (mGrammarListener != null) {
            mGrammarListener.onResetModelStart(tag);
        }

        if (mRecognizer != null) {
            mRecognizer.resetGrammarModel(tag, path);
        }
        LogUtil.d(TAG, "Recognizer resetGrammarModel done");

        saveGrammarData(tag, path, null);
        if (mGrammarListener != null) {
            mGrammarListener.onResetModelDone(tag);
        }
    }

    final void setGrammarModel(ArrayList tagList) {
        if (mRecognizer != null) {
            mRecognizer.setRecognizerModel(tagList);
        }
    }

    /**
     * 设置识别引擎的VAD超时时间
     *
     * @param vad
     * @param eos
     */
    public void setVADTimeout(int vad, int eos) {
        if (mRecognizer != null) {
            mRecognizer.setVadTimeout(vad, eos);
        }
    }

    /**
     * 释放掉引擎
     */
    public void release() {

        // Pushes the event log, drops the grammar caches and socket parameters (later
        // saveGrammarData calls then return early), releases the recognizer and wake-up plugin and
        // detaches their listeners, closes the dialog and unregisters the receiver. Afterwards
        // most collaborators are null.
        LogUtil.d(TAG, "release");

        UscLogPush.pushEventLog(mContext);

        if (mGrammarDatFilePath != null) {
            mGrammarDatFilePath.clear();
            mGrammarDatFilePath = null;
        }
        if (mGrammarDataCache != null) {
            mGrammarDataCache.clear();
            mGrammarDataCache = null;
        }
        if (mGrammarResetTask != null) {
            mGrammarResetTask.clear();
            mGrammarResetTask = null;
        }
        if (mParam != null) {
            mParam.clear();
            mParam = null;
        }

        if (mGrammarStruct != null) {
            mGrammarStruct.clearAll();
            mGrammarStruct = null;
        }

        if (mRecognizer != null) {
            mRecognizer.release();
            mRecognizer.setCallback((RecognizerListener) null);
            mRecognizer = null;
        }

        if (mWakeupPlugin != null) {
            mWakeupPlugin.release();
            mWakeupPlugin.setListener((WakeupListener) null);
            mWakeupPlugin = null;
        }

        if (mRecordManager != null) {
            mRecordManager.release();
            mRecordManager = null;
        }

        if (mActiveDialog != null) {
            mActiveDialog.dismiss();
            mActiveDialog = null;
        }
        unregistReceiver();
        UscLogPush.setLogServiceEvent(mContext, "LogPushAppExit", "");
    }

    /**
     * 开始识别
     */
    public void start() {
        // Uses the current recognizer type, which scenes or a server packet may have changed.
        startTalk(mRecognizerType, "", "", "");
    }

    /**
     * 开始识别,设置识别的类型(用于exp语法)
     *
     * @param type
     */
    public void start(String type) {
        startTalk(type, "", "", "");
    }

    /**
     * 开始识别,设置GPS
     *
     * @param lat
     * @param lng
     */
    public void start(String type, String lat, String lng) {
        startTalk(type, lat, lng, "");
    }

    /**
     * 开始识别,设置GPS & city
     *
     * @param lat
     * @param lng
     * @param city
     */
    public void start(String type, String lat, String lng, String city) {
        startTalk(type, lat, lng, city);
    }

    private void startTalk(String type, String lat, String lng, String city) {
        // With the online switch on, an activation flag of "0" starts directly and anything else,
        // or no activation data, goes through the trial checks; with the switch off every talk
        // starts.
        LogUtil.d(TAG, "startTalk: type " + type + ", lat " + lat + ", lng " + lng + ", city " + city);
        if (VuiSettings.onlineSwitch.equals("ON")) {
            if (mActiveData != null && mActiveData.length >= 1) {
                LogUtil.d(TAG, "activate fileContent[1] :" + mActiveData[1]);
                if ("0".equals(mActiveData[1])) {
                    requestStartTalk(type, lat, lng, city);
                } else {
                    requestStartTalkWithUnActive(type, lat, lng, city);
                }
            } else {
                LogUtil.d(TAG, "requestStartTalkWithUnActive");
                requestStartTalkWithUnActive(type, lat, lng, city);
            }
        } else {
            requestStartTalk(type, lat, lng, city);
        }
    }

    private void requestStartTalkWithUnActive(String type, String lat,
            String lng, String city) {
        // Before the push date everything starts. After it, a tried and unexpired trial starts; an
        // expired trial is marked overdue with the expiry dialog; an untried one shows the trial
        // dialog and does not start.
        if (!isOverPushTime()) {
            LogUtil.d(TAG, "!is over push time");
            requestStartTalk(type, lat, lng, city);
        } else {
            if (isTried()) {
                if (isOverTime()) {
                    LogUtil.d(TAG, "is over time()");
                    setOverdue();
                    showExceedDialog();
                } else {
                    LogUtil.d(TAG, "! is over time()");
                    requestStartTalk(type, lat, lng, city);
                }
            } else {
                LogUtil.d(TAG, "show probation dialog");
                showProbationDialog();
            }
        }
    }

    private void setAllGrammarTagDisabled() {
        // Disables every tag, so a scene can then enable just its own.
        if (mGrammarStruct != null) {
            ArrayList allTags = mGrammarStruct.getTagNames();
            if (allTags != null) {
                for (int i = 0; i < allTags.size(); i++) {
                    mGrammarStruct.setEnable((String) allTags.get(i), false);
                }
            }
        }
    }

    private void requestStartTalk(String autoStart_type, String autoStart_lat,
            String autoStart_lng, String autoStart_city) {
        // Chooses the recognition mode from the net policy and connectivity, resets per-talk
        // state, starts this class's own recording when the engine's audio is off, selects grammar
        // tags and starts the recognizer. It refuses while an activation dialog shows. The
        // parameters shadow the autoStart fields, which are assigned explicitly below.
        LogUtil.d(TAG,
                "requestStartTalk: type " + autoStart_type + ",lat " + autoStart_lat + ",lng " + autoStart_lng + ",city " + autoStart_city);
        UscLogPush.setLogServiceEvent(mContext, "LogPushControlButton", "");
        if (isCanceling) {
            LogUtil.d(TAG, "isCanceling: " + isCanceling + ", set 'isCanceling' value to false");
            isCanceling = false;
        }
        // Clears errors and the one-shot guard, so this talk's first result or error is delivered.
        mUSCFixError = mUSCError = null;
        mResultReturn = false;
        //未激活或试用到期
        if (mActiveDialog != null && mActiveDialog.isShowing()) {
            LogUtil.e(TAG, "active dialog showing,start talk failed!");
            if (mTalkListener != null) {
                mTalkListener.onTalkError(new ErrorUtil(NOT_ACTIVATED_ERROR, VuiSettings.notActivatedMessage));
            }
            return;
        }

        if (mWakeupOperate != null) {// 唤醒相关
            nendAutoStart = true;
            this.autoStart_type = autoStart_type;
            this.autoStart_lat = autoStart_lat;
            this.autoStart_lng = autoStart_lng;
            this.autoStart_city = autoStart_city;
        }
        nendAutoStart = false;

        // No type means command recognition.
        if (autoStart_type == null || autoStart_type.equals("")) {
            autoStart_type = RecognizerTalk.TYPE_COMMAND;
        }

        String tmpMode = "";
        if (mRecognizer == null) {
            initRecognizer();
        }
        String recognizerMode = mRecognizer.getRecognizerMode();
        boolean hasNet = Network.hasNetWorkConnect();
        String netType = Network.judgeCurrentNetTpe(mContext);
        LogUtil.d(TAG, "startTalk type = " + autoStart_type + ";NetType= " + netType + " NetMode= " + VuiSettings.recognizerMode);

        // Stays empty when recognizerMode is none of the four policies, and is passed to
        // startRecognition as is.
        String mode = "";
        // DEFAULT: with a network the engine's own mode; without one, a mixed or offline engine
        // runs offline and an online-only engine fails with NEED_NETWORK. E.g. MODE_MIX with no
        // network gives MODE_OFFLINE.
        if (VuiSettings.recognizerMode.equals("DEFAULT")) {// 根据是否有网络连接自动判断
            if (hasNet) {
                mode = recognizerMode;
            } else {
                if ("MODE_MIX".equals(recognizerMode)
                        || "MODE_OFFLINE".equals(recognizerMode)) {
                    mode = "MODE_OFFLINE";
                } else {
                    onTalkError(getErrorUtil(TALK_STATUS_ERROR_RECOGNIZER_NEED_NETWORK));
                    return;
                }
            }
        } else if (VuiSettings.recognizerMode
                .equals("WIFI_ONLINE_ONLY")) {// Wifi下在线，非wifi则离线
            // Same rule as DEFAULT, but only Wi-Fi counts as a network, so mobile data also leads
            // to offline or the error.
            if (netType.equals("TYPE_WIFI")) {
                mode = recognizerMode;
            } else {
                if ("MODE_MIX".equals(recognizerMode)
                        || "MODE_OFFLINE".equals(recognizerMode)) {
                    mode = "MODE_OFFLINE";
                } else {
                    onTalkError(getErrorUtil(TALK_STATUS_ERROR_RECOGNIZER_NEED_NETWORK));
                    return;
                }
            }
        } else if (VuiSettings.recognizerMode
                .equals("ONLINE_ONLY")) {// 联网才可以，在线
            // Forces MODE_ONLINE whatever the engine's mode, as long as some network is up.
            if (!hasNet) {
                onTalkError(getErrorUtil(TALK_STATUS_ERROR_RECOGNIZER_NEED_NETWORK));
                return;
            } else {
                mode = "MODE_ONLINE";
            }
        } else if (VuiSettings.recognizerMode
                .equals("OFFLINE_ONLY")) {// 离线识别
            // Offline only, if the engine supports it; otherwise the same NEED_NETWORK error is
            // reported.
            if ("MODE_MIX".equals(recognizerMode)
                    || "MODE_OFFLINE".equals(recognizerMode)) {
                mode = "MODE_OFFLINE";
            } else {
                onTalkError(getErrorUtil(TALK_STATUS_ERROR_RECOGNIZER_NEED_NETWORK));
                return;
            }
        }
        if (!isCPUSupport) {// 不支持NEON的CPU，不能用离线语音识别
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

        // Per-talk context: device id, channel, the history key of the last protocol as app name,
        // GPS and city.
        if (mRecognizer != null) {
            mRecognizer.setImei(PrivatePreference.IMEI);
            mRecognizer.setChannel(PrivatePreference.VERSION);
            mRecognizer.setAppName(mHistory);
            mRecognizer.setGps(autoStart_lat, autoStart_lng);
            mRecognizer.setCity(autoStart_city);
        }
        tmpMode = mode;

        mRecognizerMode = tmpMode;
        mUseOfflineProtocal = true;

        mRecognizerOutput = false;
        mShowTalkError = false;
        mOnlineProtocal = "";
        // Reset markers for this talk; the recognizer callbacks fill these as output arrives.
        mOfflineProtocal = ORIGIN_OFFLINE_PROTOCOL;
        mOnlineResult = "";
        mOfflineResult = "";

        // Queues the timeout that resets the engine if the talk runs past the configured time;
        // stopTalk and cancelTalk remove it.
        if (TIME_RECORDING_MESSAGE_DELAY > 0) {
            mHandler.sendEmptyMessageDelayed(MSG_RECORDING_MESSAGE_DELAY,
                    TIME_RECORDING_MESSAGE_DELAY);
        }
        // Only with the engine's audio off does this class record: hand mic and speaker each start
        // RecordingManager with their own audio source value, while wake-up reads the queue the
        // wake-up recording fills.
        if (disableSDKRecording) {
            int audioSource = -1;
            switch (mRecordingType) {
                case RECORDING_TYPE_HAND_MIRCO:// 0 为调用手机麦克
                    audioSource = 6;
                    break;
                case RECORDING_TYPE_WAKEUP:
                    break;
                default:
                    audioSource = 1;
                    break;
            }
            if (mRecordingType == RECORDING_TYPE_HAND_MIRCO) {
                mVoiceQueue = mRecordManager.getAudioQueue();
                mRecordManager.setListener(mRecordingListener);
                mRecordManager.startRecording(audioSource);
                mIsRecordingStarted = true;
            } else if (mRecordingType == RECORDING_TYPE_WAKEUP) {
                // The wake-up path starts no recorder; it sets the flag and posts the polling loop
                // directly.
                isReadRecord = true;
                mVoiceQueue = mRecordManager.getAudioQueue();
                mRecordManager.setListener(mRecordingListener);
                mHandler.sendEmptyMessage(MSG_START_RECORDING);
            } else if (mRecordingType == RECORDING_TYPE_SPEAKER) {
                mVoiceQueue = mRecordManager.getAudioQueue();
                mRecordManager.setListener(mRecordingListener);
                mRecordManager.startRecording(audioSource);
                mIsRecordingStarted = true;
            }
        }

        // With scenes on, the talk type picks the tags; otherwise only the merged main model is
        // set when merging is on, and the previous tag list stays.
        if (VuiSettings.sceneSwitch.equals("ON")) {
            setTalkTypeScene(autoStart_type);
        } else {
            if (VuiSettings.grammarMergeSwitch.equals("ON")) {
                ArrayList tagArrayList = new ArrayList();
                tagArrayList.add("main");
                mRecognizer.setRecognizerModel(tagArrayList);
            }
        }
        mRecognizer.startRecognition(mode, autoStart_type);

        // The listener's start event follows the engine start.
        onTalkStart();
        // In the fake status an OnlinePvrThread also runs, and its result arrives through
        // mIPVRListener.
        if (VuiSettings.vuiStatus.equals("VUI_STATUS_FAKE")) {
            startLanPvrThread();
        }
    }

    private void setTalkTypeScene(String type) {
        // Contact and app types enable their tag with confirm and reload main; multi-turn and
        // confirm types enable command and confirm and point main at the default grammar; any
        // other type enables the nine broad tags. In merged mode the list sent is just main, after
        // the enables.
        LogUtil.d(TAG, "setTalkTypeScene: type " + type);

        ArrayList tagArrayList = new ArrayList();
        if (TYPE_CONTACT.equals(type)) {// 联系人场景
            LogUtil.d(TAG, "IN TYPE_CONTACT");
            setAllGrammarTagDisabled();
            mGrammarStruct.setEnable(TAG_SCENE_CONTACT, true);
            mGrammarStruct.setEnable(TAG_SCENE_CONFIRM, true);
            tagArrayList.add(TAG_SCENE_CONTACT);
            tagArrayList.add(TAG_SCENE_CONFIRM);
            resetModelMain();
        }
        if (TYPE_APP.equals(type)) {// 应用程序场景
            LogUtil.d(TAG, "IN TYPE_APP");
            setAllGrammarTagDisabled();
            mGrammarStruct.setEnable(TAG_SCENE_APP, true);
            mGrammarStruct.setEnable(TAG_SCENE_CONFIRM, true);
            tagArrayList.add(TAG_SCENE_APP);
            tagArrayList.add(TAG_SCENE_CONFIRM);
            resetModelMain();
        }

        if(TYPE_MUTIPLE.equals(type)) {
            LogUtil.d(TAG, "IN TYPE_MUTIPLE");
            setAllGrammarTagDisabled();
            mGrammarStruct.setEnable(TAG_SCENE_COMMAND, true);
            tagArrayList.add(TAG_SCENE_COMMAND);
            mGrammarStruct.setEnable(TAG_SCENE_CONFIRM, true);
            tagArrayList.add(TAG_SCENE_CONFIRM);
            resetModelMutiple();
        }

        if (TYPE_CONFIRM.equals(type)) {// 多轮确认场景
            LogUtil.d(TAG, "IN TYPE_CONFIRM");
            setAllGrammarTagDisabled();
            mGrammarStruct.setEnable(TAG_SCENE_COMMAND, true);
            tagArrayList.add(TAG_SCENE_COMMAND);
            mGrammarStruct.setEnable(TAG_SCENE_CONFIRM, true);
            tagArrayList.add(TAG_SCENE_CONFIRM);
            resetModelMutiple();
        }

        if (tagArrayList != null && tagArrayList.size() == 0) {
            LogUtil.d(TAG, "allTags size is empty");
            tagArrayList.add(TAG_SCENE_CONTACT);
            tagArrayList.add(TAG_SCENE_APP);
            tagArrayList.add(TAG_SCENE_SETTING);
            tagArrayList.add(TAG_SCENE_MUSIC);
            tagArrayList.add(TAG_SCENE_CITY);
            tagArrayList.add(TAG_SCENE_AUDIO);
            tagArrayList.add(TAG_SCENE_NAV);
            tagArrayList.add(TAG_SCENE_FM);
            tagArrayList.add(TAG_SCENE_CUSTOM);
            for (int i = 0; i < tagArrayList.size(); i++) {
                mGrammarStruct.setEnable((String) tagArrayList.get(i), true);
            }
            resetModelMain();
        }
        if (VuiSettings.grammarMergeSwitch.equals("ON")) {// 合并main语法
            tagArrayList.clear();
            tagArrayList.add("main");
        }
        mRecognizer.setRecognizerModel(tagArrayList);
    }

    private void resetModelMain() {// 重置main语法模型
        // Reloads main from its compiled file in the grammar folder.
        String modelName = "main";
        String modelPmain = VuiSettings.grammarDatFolder + modelName
                + "." + VuiSettings.grammarDatExtension;
        resetGrammarModel(modelName, modelPmain);
    }

    //多轮重置base语法模型
    private void resetModelMutiple() {
        // Points main at the default grammar copied by installDefaultGrammar, replacing the
        // compiled main model until the next reset.
        String pathJsgf = VuiSettings.defaultGrammarFolder
                + VuiSettings.defaultGrammarFile;
        resetGrammarModel("main", pathJsgf);
    }

    /**
     * 停止语音识别
     */
    public void stop() {
        // Stops and releases this class's recorder, queues a handler stop that ends the polling
        // loop, stops recognition and reports onTalkStop. The handler message runs later on the
        // handler's thread.
        LogUtil.d(TAG, "stop");
        stopRecordingThread();

        mHandler.sendEmptyMessage(MSG_STOP_RECORDING);

        stopTalk();
        onTalkStop();
    }

    private void stopRecordingThread() {
        // Also releases the manager each time; the reference itself is kept.
        if (mRecordManager != null) {
            mRecordManager.stopRecording();
            mRecordManager.release();
            mIsRecordingStarted = false;
        }
    }

    public boolean getRecordingState() {
        return mIsRecordingStarted;
    }
    
    /**
     * 取消本次识别
     *
     * @param callback 是否回调取消事件
     */
    public void cancel(boolean callback) {
        LogUtil.d(TAG, "cancel: callback " + callback);
        // Set before stopping, and cleared by the next requestStartTalk.
        isCanceling = true;
        // the talk's own recording ends with the talk, as on stop and on error
        stopRecordingThread();
        cancelTalk(callback);
    }

    /**
     * 取消本次识别
     */
    public void cancel() {
        LogUtil.d(TAG, "cancel");
        cancel(true);
    }

    /**
     * 启用或者禁用语音活动检测
     *
     * @param enable
     */
    public void setVadEnable(boolean enable) {
        // Disabling VAD also turns off the recording timeout for all instances, since the delay is
        // static; enabling does not bring it back, setRecordingTimeout must be called again.
        if (!enable) {
            TIME_RECORDING_MESSAGE_DELAY = -1;
        }
        mVADEnabled = enable;
    }
    
    public void checkCPUSupport() {

        // Reads /proc/cpuinfo, takes its Features line and stores in the static flag whether it
        // lists neon.
        isCPUSupport = isCPUSupport(getCPUFeatures(getCPUinfo()));
    }

    /**
     * 触发识别引擎开始识别
     */
    public void putCustomText(String type, String text) {
        // Sends text for understanding online only, after resetting the same per-talk state as a
        // voice start, and stores type as the recognizer type. No engine reports INIT_CANT_READY;
        // no network reports NEED_NETWORK. The city comes from the default_city preference, not
        // from a start call.
        LogUtil.d(TAG, "putCustomText type:" + type + ";text:" + text);

        boolean hasNetWorkConnect = Network.hasNetWorkConnect();
        if (mRecognizer == null) {
            onTalkError(getErrorUtil(TALK_STATUS_ERROR_INIT_CANT_READY));
            return;
        }
        if (hasNetWorkConnect) {
            mRecognizerMode = "MODE_ONLINE";
            mUseOfflineProtocal = true;

            mRecognizerOutput = false;
            mOnlineProtocal = "";
            mOfflineProtocal = ORIGIN_OFFLINE_PROTOCOL;
            mOnlineResult = "";
            mOfflineResult = "";
            mResultReturn = false;
            mRecognizerType = type;
            if (mRecognizer != null) {
                mRecognizer.setImei(PrivatePreference.IMEI);
                mRecognizer.setChannel(PrivatePreference.VERSION);
                mRecognizer.setAppName(mHistory);
                mRecognizer.setCity(PrivatePreference.getValue(
                        "default_city", ""));
                mRecognizer.putCustomText(mRecognizerType, text);
            }
            if (VuiSettings.vuiStatus.equals("VUI_STATUS_FAKE")) {
                startLanPvrThread();
            }
        } else {
            onTalkError(getErrorUtil(TALK_STATUS_ERROR_RECOGNIZER_NEED_NETWORK));
        }

    }

    public void putCustomText(String text) {
        putCustomText(mRecognizerType, text);
    }

    public Object getOperate(String type) {
        if (OPERATE_SERVER.equals(type)) {
            if ("VUI_TYPE_SERVER".equals("VUI_TYPE_SERVER")) {
                return mServerOperate;
            }
        } else if (OPERATE_CONTROL.equals(type)) {
            if ("VUI_TYPE_CONTROL".equals(VuiSettings.vuiType)) {
                return mControlOperate;
            }
        } else if (OPERATE_GRAMMAR.equals(type)) {
            return mIGrammarOperate;
        } else if (OPERATE_WAKEUP.equals(type)) {
            if ("ON".equals(VuiSettings.wakeupSwitch)) {
                return mWakeupOperate;
            }
        }// New Channel
        else if (OPERATE_NEW_CHANNEL.equals(type)) {
            if (VuiSettings.vuiNewChannel.equals("ON")) {
                return mNewChannelOperate;
            }
        }// Update
        else if (OPERATE_UPDATE.equals(type)) {
            if ("ON".equals(VuiSettings.updateSwitch)) {
                return mUpdateOperate;
            }
        }// FullVoice
        else if (OPERATE_FULLVOICE.equals(type)) {
            if ("ON".equals(VuiSettings.fullVoiceSwitch)) {
                if (mFullVoiceCenter != null) {
                    return mFullVoiceCenter.getFullVoiceOperate();
                }
            }
        }
        return null;
    }

    /**
     * 获取控制通道对象
     *
     * @return 如果成功则返回IControlOperate; 如果失败返回null
     */
    public Object getControlOperate() {
        if ("VUI_TYPE_CONTROL".equals(VuiSettings.vuiType)) {
            return mControlOperate;
        }
        return null;
    }

    /**
     * 获取服务通道对象
     *
     * @return 如果成功则返回IServerOperate; 如果失败返回null
     */
    public Object getServerOperate() {
        if ("VUI_TYPE_SERVER".equals("VUI_TYPE_SERVER")) {
            return mServerOperate;
        }
        return null;
    }

    /**
     * 获取唤醒通道对象
     *
     * @return 如果成功则返回IWakeupOperate; 如果失败返回null
     */
    public Object getWakeupOperate() {
        if ("ON".equals(VuiSettings.wakeupSwitch)) {
            return mWakeupOperate;
        }
        return null;
    }

    public Object getNewChannelOperate() {
        LogUtil.i(TAG, "getNewChannelOperator.." + VuiSettings.vuiNewChannel);
        if (VuiSettings.vuiNewChannel.equals("ON")) {
            return mNewChannelOperate;
        }
        return null;
    }

    public Object getGrammarOperate() {
        return mIGrammarOperate;
    }

    public String getType() {
        return VuiSettings.vuiType;
    }

    //控制的相关信息
    private String getRecongnizerType() {
        return mRecognizerType;
    }

    public void setRecognizerType(String type) {
        // Ignored until the recognizer exists.
        LogUtil.d(TAG, "setRecognizerType: type " + type);
        if (mRecognizer != null) {
            mRecognizerType = type;
        }
    }

    public void setNluEnable(boolean nluEnable) {
        if (mRecognizer != null) {
            mRecognizer.setPvrEnabled(nluEnable);
        }
    }

    public void setNetMode(String netmode) {
        // Writes the global VuiSettings policy that the next requestStartTalk reads; it takes the
        // NET_MODE_* values.
        VuiSettings.recognizerMode = netmode;
    }

    public void setLanguage(String language) {

        if (mRecognizer != null) {
            mRecognizer.setLanguage(language);
        }
    }

    public void setGPS(String lat, String lon) {
        if (mRecognizer != null) {
            mRecognizer.setGps(lat, lon);
        }
    }

    private void registReceiver() {
        // Listens for connectivity changes with the receiver built at field creation.
        mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mBroadcastReceiver, mFilter);
    }

    private void unregistReceiver() {
        // Also stops the full-voice center; any exception is swallowed so release can go on.
        try {
            if (mFilter != null) {
                mContext.unregisterReceiver(mBroadcastReceiver);
                mFilter = null;
            }
            if (mFullVoiceCenter != null) {
                mFullVoiceCenter.stop();
            }
        } catch (Exception e) {

        }
    }
    
    /***
     * install apk
     */
    final void installUpdateApk() {
        if (mContext != null) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(Uri.parse("file://" + VuiSettings.updateFolder + "update.apk"),
                            "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    private void stopTalk() {
        // Drops a pending timeout first, so it cannot reset the next talk.
        if (mHandler.hasMessages(MSG_RECORDING_MESSAGE_DELAY)) {
            mHandler.removeMessages(MSG_RECORDING_MESSAGE_DELAY);
        }
        if (mRecognizer != null) {
            mRecognizer.stopRecognition();
        }
    }

    private void cancelTalk(boolean callback) {
        LogUtil.d(TAG, "cancelTalk: callback " + callback);

        if (mHandler.hasMessages(MSG_RECORDING_MESSAGE_DELAY)) {
            mHandler.removeMessages(MSG_RECORDING_MESSAGE_DELAY);
        }
        if (mRecognizer != null) {
            mRecognizer.cancelRecognition(callback);
        }
    }
    /**
     * 处理USC返回的最终结果
     */
    final void onTalkResult() {
        // Picks the result of the protocol in use, once the engine has produced output. NO_RESULT,
        // UNRELIABLE_RESULT and ERROR_RESULT are passed on as empty text, while an empty pick is
        // not passed on at all.
        LogUtil.d(TAG,
                "onTalkResult: offline:" + mOfflineResult + "; online:"
                        + mOnlineResult + "; mRecognizerOutput:"
                        + mRecognizerOutput + "; mUseOfflineProtocal:"
                        + mUseOfflineProtocal);

        String talkResult = "";
        if (mRecognizerOutput) {
            if (mUseOfflineProtocal) {
                if (!TextUtils.isEmpty(mOfflineResult)) {
                    talkResult = mOfflineResult;
                }
            } else {
                if (!TextUtils.isEmpty(mOnlineResult)) {
                    talkResult = mOnlineResult;
                }
            }
        }

        if (talkResult != null && !talkResult.equals("")) {// 仅处理非空结果
            if (talkResult.equals("NO_RESULT")
                    || talkResult.equals("UNRELIABLE_RESULT")
                    || talkResult.equals("ERROR_RESULT")) {
                talkResult = "";
            }
            onTalkResult(talkResult);
        }
    }
    /**
     * 向外部暴露识别结果，主要是显示
     */
    private void onTalkResult(String result) {
        // 文字识别结果过滤
        result = result.replaceAll("([^\u4e00-\u9fa5a-zA-Z0-9.，。？！?!])", "");
        // The filter above keeps only CJK, ASCII letters, digits and . ， 。 ？ ！ ? !, e.g. "打开
        // WiFi，谢谢" becomes "打开WiFi，谢谢"; the word 登陆 is then rewritten as 登录. The text is mirrored
        // to the server on a control device and kept for full-voice matching.
        if (result.equals("登陆")) {
            result = "登录";
        }
        LogUtil.d(TAG, "onTalkResult: result:" + result);
        UscLogPush.setLogServiceEvent(mContext, "LogPushRecognizeResult", "");
        if ("VUI_TYPE_CONTROL".equals(VuiSettings.vuiType)) {
            sendClientSocketMessage(mClient,
                    "PROTOCAL_TALK_RESULT", result);
        }

        mFullVoiceCheckText = result;
        if (mTalkListener != null) {
            mTalkListener.onTalkResult(result);
        }

    }

    /**
     * 处理最终的返回结果
     *
     * @param protocal
     */
    final void onTalkProtocal(String protocal) {
        // Final protocol handling: cancels the engine without a callback, maps no-result markers
        // to the configured no-result protocol, records the history and responseId values, offers
        // the protocol to an active full-voice scene, and then delivers it at most once unless
        // this is a control device.
        LogUtil.d(TAG, "onTalkProtocal: protocol " + protocal);

        cancelTalk(false);
        if (protocal.equals("NO_RESULT")
                || protocal.equals("UNRELIABLE_RESULT")
                || protocal.equals("ERROR_RESULT")) {
            protocal = "";
        }
        if (protocal == null || protocal.equals("")) {
            protocal = VuiSettings.onlineNoResultProtocol;
        }

        // Scans the raw text instead of parsing JSON: the value is what lies between the first two
        // quotes after "history". E.g. ..."history":"music",... gives music; an empty value or a
        // missing key gives UNKNOWN.
        String historyKey = "\"history\"";
        String splitFlag = "\"";
        int pos = protocal.indexOf(historyKey);

        if (pos >= 0) {
            int historyStart = protocal.indexOf(splitFlag, pos
                    + historyKey.length());
            int historyEnd = protocal.indexOf(splitFlag, historyStart
                    + splitFlag.length());
            if (historyEnd > (historyStart + splitFlag.length())) {
                // mHistory is sent as the app name with the next start.
                mHistory = protocal.substring(
                        historyStart + splitFlag.length(), historyEnd);
            } else {
                mHistory = "UNKNOWN";
            }
        } else {
            mHistory = "UNKNOWN";
        }
        
        String semanticsIdKey = "\"responseId\"";
        int semanticsIdPos = protocal.indexOf(semanticsIdKey);
        String semanticsId;
        if (semanticsIdPos >= 0) {
            int semanticsIdStart = protocal.indexOf(splitFlag, semanticsIdPos
                    + semanticsIdKey.length());
            int semanticsIdEnd = protocal.indexOf(splitFlag, semanticsIdStart
                    + splitFlag.length());
            if (semanticsIdEnd > (semanticsIdStart + splitFlag.length())) {
                semanticsId = protocal.substring(
                        semanticsIdStart + splitFlag.length(), semanticsIdEnd);
            } else {
                semanticsId = "UNKNOWN";
            }
        } else {
            semanticsId = "UNKNOWN";
        }

        // responseId is found the same way and only goes to the semantic log.
        UscLogPush.addSematicLog("semanticsId", semanticsId);
        // A result the full-voice center claims as a scene command is not delivered as a protocol.
        if (mIsFullVoiceScene && mFullVoiceCenter != null) {
            boolean isInScene = mFullVoiceCenter.checkIsFullVoiceScene(protocal, mFullVoiceCheckText,
                    mScenesupportSystemCommands);
            if (isInScene) {
                return;
            }
        }

        // control
        if ("VUI_TYPE_CONTROL".equals(VuiSettings.vuiType) && mClient != null) {
            return;
        } else {
            if (mResultReturn) {
                LogUtil.w(TAG, "onTalkProtocal: mResultReturn= " + mResultReturn + ", ignore!");
                return;
            }
            mResultReturn = true;

            if (mTalkListener != null) {
                mTalkListener.onTalkProtocal(protocal);
            }
        }

    }

    /**
     * 识别出错
     */
    final void onTalkError(ErrorUtil error) {
        // Stops this class's recorder and mirrors the error to the server on a control device,
        // even after a result; the listener hears it only if nothing was delivered yet.
        LogUtil.d(TAG, "onTalkError error:" + error);
        stopRecordingThread();
        if ("VUI_TYPE_CONTROL".equals(VuiSettings.vuiType)) {
            String msgString = String.valueOf(error.code) + ";"
                    + error.message;
            sendClientSocketMessage(mClient,
                    "PROTOCAL_TALK_ERRORUTIL", msgString);
        }
        if (mResultReturn) {
            LogUtil.w(TAG, "onTalkError:mResultReturn=" + mResultReturn
                                    + ",ignore!");
            return;
        }

        mResultReturn = true;
        if (mTalkListener != null) {
            mTalkListener.onTalkError(error);
        }
    }

    /**
     * 开始录音
     */
    final void onTalkRecordingStart() {
        // Mirrored to the server on a control device before the listener hears it.
        LogUtil.d(TAG, "onTalkRecordingStart ");

        if ("VUI_TYPE_CONTROL".equals(VuiSettings.vuiType)) {
            sendClientSocketMessage(mClient,
                    "PROTOCAL_START_RECORDING");
        }
        if (mTalkListener != null) {
            mTalkListener.onTalkRecordingStart();
        }
    }

    final void onTalkRecordingStop() {
        LogUtil.d(TAG, "onTalkRecordingStop ");

        if ("VUI_TYPE_CONTROL".equals(VuiSettings.vuiType)) {
            sendClientSocketMessage(mClient,
                    "PROTOCAL_STOP_RECORDING");
        }
        if (mTalkListener != null) {
            mTalkListener.onTalkRecordingStop();
        }
    }

    /**
     * 更新音量
     */
    final void onVolumeUpdate(int volume) {
        // Sent to the server as decimal text on a connected control device, then to the listener.
        if ("VUI_TYPE_CONTROL".equals(VuiSettings.vuiType) && mClient != null) {
            sendClientSocketMessage(mClient,
                    "PROTOCAL_VOICE_VOLUME", String.valueOf(volume));
        }
        if (mTalkListener != null) {
            mTalkListener.onVolumeUpdate(volume);
        }

    }

    /**
     * 会话开始
     */
    private void onTalkStart() {
        // Sets mVolumeEnabled, which onTalkStop clears.
        LogUtil.d(TAG, "onTalkStart ");
        if ("VUI_TYPE_CONTROL".equals(VuiSettings.vuiType) && mClient != null) {
            sendClientSocketMessage(mClient,
                    "PROTOCAL_START_TALK", null);
        }
        if (mTalkListener != null) {
            mTalkListener.onTalkStart();
        }
        mVolumeEnabled = true;
    }

    /**
     * 会话结束
     */
    private void onTalkStop() {
        if ("VUI_TYPE_CONTROL".equals(VuiSettings.vuiType) && mClient != null) {
            sendClientSocketMessage(mClient,
                    "PROTOCAL_STOP_TALK", null);
        }
        if (mTalkListener != null) {
            mTalkListener.onTalkStop();
        }
        mVolumeEnabled = false;
    }

    /**
     * 取消会话
     */
    final void onTalkCancel() {
        // Sets the one-shot guard, so a protocol or error arriving after the cancel is ignored.
        LogUtil.d(TAG, "onTalkCancel");

        if ("VUI_TYPE_CONTROL".equals(VuiSettings.vuiType) && mClient != null) {
            sendClientSocketMessage(mClient,
                    "PROTOCAL_CANCEL_TALK", null);
        }
        mResultReturn = true;
        if (mTalkListener != null) {
            mTalkListener.onTalkCancel();
        }
    }

    public void setFarFeild(boolean enabled) {
        if (mRecognizer != null) {
            mRecognizer.setFarField(enabled);
        }
    }

    public void setRecodingEnable(boolean enabled) {
        // false turns off the engine's own audio and makes startTalk record and feed PCM itself;
        // true hands recording back to the engine.
        if (mRecognizer != null) {
            mRecognizer.setAudioEnabled(enabled);
        }

        disableSDKRecording = !enabled;
    }

    public void setVoiceBuffer(byte[] buffer) {
        // Writes one PCM buffer to the recognizer; ignored until the engine exists.
        if (mRecognizer != null) {
            mRecognizer.writePcmData(buffer);
        }
    }

    /**
     * 设置当前录音类型
     *
     * @param type
     */
    public void setCurrentRecordingType(int type) {
        // Read by startTalk and by the recording callbacks to choose how audio is captured.
        LogUtil.i(TAG, "--setCurrentRecordingType--" + type);
        mRecordingType = type;
    }

    final void showReActiveDialog() {
        // A system-alert dialog, so it shows over other apps; the system alert window permission
        // is needed. While it shows, recording and wake-up are stopped and requestStartTalk
        // refuses. "Continue trial" starts the trial and retries the saved talk; "retry" runs
        // automatic activation again.
        LogUtil.d(TAG, "showReActiveDialog");
        if (mActiveDialog != null) {
            mActiveDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("激活失败");
        builder.setMessage("网络或服务器访问异常!");
        builder.setNegativeButton("继续试用",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setProbating();
                        requestStartTalkWithUnActive(autoStart_type, autoStart_lat, autoStart_lng,
                                autoStart_city);
                    }
                });
        builder.setPositiveButton("再试一次",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activate(false);
                    }
                });
        mActiveDialog = builder.create();
        mActiveDialog.setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                if (mRecordManager != null) {
                    mRecordManager.stopRecording();
                }
                if (mWakeupPlugin != null) {
                    mWakeupPlugin.stopWakeup();
                }
            }
        });
        // Back and outside touches do not close it; only the buttons do.
        mActiveDialog.setCanceledOnTouchOutside(false);
        mActiveDialog.setCancelable(false);
        Window window = mActiveDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        window.setAttributes(lp);
        mActiveDialog.show();
    }

    final void showProbationDialog() {
        // "Continue trial" marks the trial started and replays the wake-up path with a null
        // result, which onWakeupSuccess treats as a hit passed on by this dialog.
        LogUtil.d(TAG, "--showProbationDialog()");

        if (mActiveDialog != null) {
            mActiveDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("正在试用");
        builder.setMessage("您正处于试用期,联网一次即可自动免费激活!");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("继续试用",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setProbating();
                        if (mWakeupOperate != null) {
                            requestWakeUpSuccessWithUnActive(null);
                        } else {
                            onWakeupSuccess(null);
                        }
                    }
                });
        mActiveDialog = builder.create();
        mActiveDialog.setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                if (mRecordManager != null) {
                    mRecordManager.stopRecording();
                }
                if (mWakeupPlugin != null) {
                    mWakeupPlugin.stopWakeup();
                }
            }
        });
        mActiveDialog.setCanceledOnTouchOutside(false);
        mActiveDialog.setCancelable(false);
        Window window = mActiveDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        window.setAttributes(lp);
        mActiveDialog.show();
    }

    final void showExceedDialog() {
        // No onShow hook here, so this dialog does not stop recording or wake-up; it only informs.
        LogUtil.d(TAG, "--showExceedDialog()");

        if (mActiveDialog != null) {
            mActiveDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("试用到期");
        builder.setMessage("试用已经到期,联网一次即可免费激活,激活后即可正常使用.");
        builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mActiveDialog = builder.create();
        mActiveDialog.setCanceledOnTouchOutside(false);
        mActiveDialog.setCancelable(false);
        Window window = mActiveDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        window.setAttributes(lp);
        mActiveDialog.show();
    }

    final void showNoNetworkDialog() {
        // Its only button opens the wireless settings; AlertDialog buttons close the dialog on
        // click.
        LogUtil.d(TAG, "showNoNetworkDialog");
        if (mActiveDialog != null) {
            mActiveDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("友好提示");
        builder.setMessage("没有网络连接.");
        builder.setPositiveButton("网络设置",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(
                                Settings.ACTION_WIRELESS_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                });

        mActiveDialog = builder.create();
        mActiveDialog.setCanceledOnTouchOutside(false);
        mActiveDialog.setCancelable(false);
        Window window = mActiveDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        window.setAttributes(lp);
        mActiveDialog.show();
    }
    
    final void exit() {
        // Kills this app's own process at once, with no release or other cleanup.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * @param tag
     * @param path
     */
    private void addResetGrammarModel(String tag, String path) {
        // Queues a reset keyed by tag, so a later path for the same tag replaces an earlier one;
        // an empty tag or path is dropped.
        LogUtil.d(TAG, "addResetGrammarModel: tag " + tag + ", path " + path);
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(path)) {
            LogUtil.w(TAG, "tag or path empty!");
            return;
        }
        synchronized (mGrammarResetTask) {
            mGrammarResetTask.put(tag, path);
        }
    }

    private void startGrammarReset() {
        // Runs every queued reset while holding the lock, then empties the queue.
        LogUtil.d(TAG, "startGrammarReset");
        synchronized (mGrammarResetTask) {
            Set tags = mGrammarResetTask.keySet();
            for (Iterator i = tags.iterator(); i.hasNext();) {
                String tag = (String) i.next();
                String path = (String) mGrammarResetTask.get(tag);
                resetGrammarModel(tag, path);
            }
            mGrammarResetTask.clear();
        }
    }

    private static String decrypt(int[] bytes) {
        // Turns an int array into text: each char is the bitwise complement of its entry minus
        // twice its index. Null gives "".
        if (bytes == null)
            return "";
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            chars[i] = (char) (~bytes[i] - i - i);
        }
        return new String(chars);
    }
    
    private static String getCleanMessage(String msg) {
        // Removes commas, Chinese punctuation, ? ! and whitespace, e.g. "你好，世界！" gives "你好世界";
        // null or empty gives "".
        if (msg != null && !msg.equals("")) {
            msg = msg.replaceAll("[,，。？！?!\\s]", "");
        } else {
            msg = "";
        }

        return msg;
    }
    
    static String cleanMessage(String key) {
        // Cuts at the last backslash-n pair of characters (not a newline) when it is not at the
        // start, strips tags such as <s> or </tag_1>, and keeps only CJK, letters, digits, . 。 ？ ！
        // ? ! and +. E.g. "<s>打开 空调" followed by backslash-n and 0.9 gives "打开空调".
        if (key == null || key.equals("")) {
            return "";
        }
        int pos = key.lastIndexOf("\\n");
        if (pos > 0) {
            key = key.substring(0, pos);
        }
        key = key.replaceAll("<[a-zA-Z0-9_/]*>", "");
        key = key.trim();
        key = key.replaceAll("([^\u4e00-\u9fa5a-zA-Z0-9。.？！?!+])", "");
        key = key.trim();
        return key;
    }
    
    static String transOnlineResultToFreeText(String result) {
        // Wraps text as a DOMAIN_LOCAL free-text protocol, in array form for NLU 1.0 and object
        // form otherwise; the text fills both freetext and message through {0}.
        LogUtil.d(TAG, "transOnlineResultToFreeText: result " + result);
        if ("1.0".equals(VuiSettings.nluVersion)) {
            return DataTool.formatString("[{\"domain\":\"DOMAIN_LOCAL\",\"freetext\":\"{0}\",\"message\":\"{0}\"}]",
                    result);
        }
        return DataTool.formatString("{\"service\":\"DOMAIN_LOCAL\",\"freetext\":\"{0}\",\"message\":\"{0}\"}",
                result);
    }
    
    private static String getCPUinfo() {
        // Runs cat on /proc/cpuinfo and reads its output in 1 KB chunks; returns "" when the
        // command cannot run.
        InputStream is = null;
        String info = "";
        String[] cmds = { "/system/bin/cat", "/proc/cpuinfo" };
        ProcessBuilder pb = new ProcessBuilder(cmds);
        try {
            Process process = pb.start();
            is = process.getInputStream();
            byte[] buf = new byte[1024];
            while (is.read(buf) != -1) {
                info += new String(buf);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return info;
    }
    
    private String getCPUFeatures(String info) {
        // Returns the text after ':' on the first line starting with Features, trimmed, e.g.
        // "Features\t: half thumb vfp edsp neon vfpv3" gives "half thumb vfp edsp neon vfpv3". A
        // line with more than one ':' gives "".
        if (TextUtils.isEmpty(info)) {
            return "";
        }

        String features = "";
        String line = "";
        String keyFeaturesStart = "Features";
        line = info;
        String regexp = "\n";
        String items[] = line.split(regexp);
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                line = items[i];
                if (line.startsWith(keyFeaturesStart)) {
                    String[] tmp = line.split(":");
                    if (tmp != null && tmp.length == 2) {
                        features = tmp[1].trim();
                    }
                    break;
                }
            }
        }
        return features;
    }
    
    private boolean isCPUSupport(String features) {
        // Empty features count as supported; otherwise " neon " must appear with a space on each
        // side, as in "... edsp neon vfpv3".
        if (TextUtils.isEmpty(features)) {
            return true;
        }

        if (features.contains(" neon ")) {
            return true;
        }
        return false;
    }
    
    private void startLanPvrThread() {
        // Asks the previous thread to stop before replacing it, and starts the new one with the
        // current history key.
        if (mLanPVRThread != null) {
            mLanPVRThread.requestStop();
        }
        
        mLanPVRThread = new OnlinePvrThread("Session", decrypt(VuiSettings.nluServiceDomain), decrypt(VuiSettings.nluServiceAppkey),
                decrypt(VuiSettings.nluServiceSecret), PrivatePreference.IMEI, PrivatePreference.VERSION, mHistory, "", "");
        mLanPVRThread.setListener(mIPVRListener);
        mLanPVRThread.start();
    }

    /**
     * 判断该客户端是否可以说话，同一时间只允许一个客户端
     *
     * @param host
     */
    private boolean isCanTalk(String host) {
        // A null or empty host is always allowed. Otherwise the first host claims the talk and the
        // same host passes again; any other host is refused until onTalkClient is cleared at the
        // end of a talk. E.g. A claims, A passes, B fails.
        LogUtil.d(TAG, "onTalkClient size = " + onTalkClient.size());
        if (host != null && host.length() > 0) {
            if (onTalkClient.size() == 0) {
                LogUtil.d(TAG, "isCanTalk is in");
                onTalkClient.add(host);
                return true;
            }
            if (onTalkClient.contains(host)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * 解析服务端收到的客户端数据
     *
     * @param connection
     * @param rawData
     * @return 数据类型
     */
    final String praseDataFromServerSocket(ClientConnection connection, String rawData) {
        // Server side: decodes a packet from a control device, turns old numeric protocols into
        // type names, then dispatches by type under the one-speaker rule of isCanTalk. Talk types
        // feed the local result and protocol path; key and machine types go to the server
        // listener, the old one first, else the new one; grammar requests are answered on the same
        // connection. Returns the type.
        String host = "";
        DeviceInfo info = new DeviceInfo();
        if (connection != null) {
            HashMap params = connection.getParams();
            String uuid = "";
            if (params != null && params.get(TAG_SOCKET_UUID) != null) {
                uuid = (String) params.get(TAG_SOCKET_UUID);
            }
            String name = "";
            if (params != null && params.get(TAG_SOCKET_NAME) != null) {
                name = (String) params.get(TAG_SOCKET_NAME);
            }
            info.setUUID(uuid);
            info.setHost(connection.getSocket().getInetAddress().getHostAddress());
            info.setFriendlyName(name);
            // The sender's host identifies the speaker for isCanTalk.
            host = connection.getSocket().getInetAddress().getHostAddress();
        }
        String message = null;
        String talkResult = "";
        // Keeps the last connection heard from.
        mRcServer = connection;
        OldData oldData = new OldData();
        oldData.readString(rawData);
        String oldProtocal = oldData.getmProtocal();
        TransferData transferData = new TransferData();
        transferData.readString(rawData);
        String type = transferData.getType();
        String data = transferData.getData();
        if (data != null) {
            LogUtil.d(TAG, "praseDataFromServerSocket data " + data + "type :" + type);
            try {
                // The payload is Base64 of UTF-8 text; flag 0 is Base64.DEFAULT. A decode failure
                // leaves message null.
                byte[] bytes = Base64.decode(data, 0);
                message = new String(bytes, "utf8");
                LogUtil.d(TAG, " praseDataFromServerSocket dncoder data " + message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LogUtil.w(TAG, "praseDataFromServerSocket protocal " + oldProtocal + "  length  : " + oldProtocal.length());
        // 旧版本的数字协议转换为类型
        if (!TextUtils.isEmpty(oldProtocal)) {
            // Digits are pulled out of the old protocol, e.g. "P_03" gives 3,
            // PROTOCAL_START_TALK_OLD_VERSION; text without digits gives -1 and keeps the new
            // type.
            String number = oldProtocal.replaceAll("\\D", "").trim();
            int code = -1;
            try {
                code = Integer.parseInt(number);
            } catch (Exception e) {
            }
            switch (code) {
                case 0: {
                    // Old result packets carry JSON text; the value between the quotes after
                    // "message" becomes the result text, else it stays empty.
                    String messageKey = "\"message\"";
                    String splitFlag = "\"";
                    int pos = message.indexOf(messageKey);
                    if (pos >= 0) {
                        int messageStart = message.indexOf(splitFlag, pos + messageKey.length());
                        int messageEnd = message.indexOf(splitFlag, messageStart + splitFlag.length());
                        if (messageEnd > messageStart + splitFlag.length()) {
                            talkResult = message.substring(messageStart + splitFlag.length(), messageEnd);
                        }
                    }
                    message = talkResult;
                    type = "PROTOCAL_TALK_RESULT";
                    break;
                }
                case 1:
                    type = "PROTOCAL_TALK_ERROR";
                    break;
                case 2:
                    type = "PROTOCAL_START_RECORDING";
                    break;
                case 3:
                    type = "PROTOCAL_START_TALK_OLD_VERSION";
                    break;
                case 4:
                    type = "PROTOCAL_STOP_TALK";
                    break;
                case 5:
                    type = "PROTOCAL_CANCEL_TALK";
                    break;
                case 6:
                    type = "PROTOCAL_TALK_VAD_STOP";
                    break;
                case 7:
                    type = "PROTOCAL_START_MACHINE";
                    break;
                case 8:
                    type = "PROTOCAL_STOP_MACHINE";
                    break;
                case 9:
                    type = "PROTOCAL_BACK_ACTION";
                    break;
                case 10:
                    type = "PROTOCAL_LETF_ACTION";
                    break;
                case 11:
                    type = "PROTOCAL_RIGHT_ACTION";
                    break;
                case 12:
                    type = "PROTOCAL_UP_ACTION";
                    break;
                case 13:
                    type = "PROTOCAL_DOWN_ACTION";
                    break;
                case 14:
                    type = "PROTOCAL_CENTER_ACTION";
                    break;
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
        // A result that matches the local grammar is reported as text plus that grammar's
        // protocol; otherwise the text goes online through putCustomText. The speaker slot is
        // freed either way.
        if (type.equals("PROTOCAL_TALK_RESULT") && isCanTalk(host)) {
            LogUtil.d(TAG, "PROTOCAL_TALK_RESULT");
            if (message == null) {
                message = "";
            }
            String grammarProtocal = mGrammarStruct.getGrammarProtocal(message);
            LogUtil.d(TAG, "grammarProtocal : " + grammarProtocal + ";dataFromBase64 : " + message);
            if (grammarProtocal != null && !grammarProtocal.equals("")) {
                onTalkResult(message);
                onTalkProtocal(grammarProtocal);
            } else {
                putCustomText(message);
            }
            onTalkClient.clear();
        } else if (type.equals("PROTOCAL_TALK_PROTOCAL") && isCanTalk(host)) {
            LogUtil.d(TAG, "PROTOCAL_TALK_PROTOCAL");
            if (message == null) {
                message = "";
            }
            // talkResult is still "" here, so an empty display text comes before the protocol.
            onTalkResult(talkResult);
            onTalkProtocal(message);
            onTalkClient.clear();
        } else if (type.equals("PROTOCAL_TALK_ERROR") && isCanTalk(host)) {
            LogUtil.d(TAG, "PROTOCAL_TALK_ERROR");
            int errorCode = 0;
            try {
                errorCode = Integer.parseInt(message);
            } catch (Exception e) {
            }
            // A non-numeric payload gives code 0.
            onTalkError(new ErrorUtil(errorCode, "遥控器未知错误"));
            onTalkClient.clear();
        } else if (type.equals("PROTOCAL_TALK_ERRORUTIL") && isCanTalk(host)) {
            LogUtil.d(TAG, "PROTOCAL_TALK_ERRORUTIL");
            String errorString = message;
            // Payload "code;message", e.g. "-130003;连接超时" gives code -130003 with that message; a
            // non-numeric code leaves errorUtil null.
            ErrorUtil errorUtil = getErrorUtil(0);
            if (errorString != null) {
                String[] items = errorString.split(";");
                if (items.length > 1) {
                    errorUtil.message = items[1].trim();
                }
                if (items.length > 0) {
                    try {
                        errorUtil.code = Integer.parseInt(items[0].trim());
                    } catch (Exception e) {
                        errorUtil = null;
                    }
                }
            }
            onTalkError(errorUtil);
            onTalkClient.clear();
        } else if (type.equals("PROTOCAL_START_TALK_OLD_VERSION")) {
            LogUtil.d(TAG, "PROTOCAL_START_TALK_OLD_VERSION");
            UscLogPush.setLogServiceEvent(mContext, "LogPushMobileControl", "");
            if (isCanTalk(host)) {
                LogUtil.d(TAG, "PROTOCAL_START_TALK_OLD_VERSION");
                // Opens the one-shot guard and fires the start events as a local start would; no
                // local recording starts.
                mResultReturn = false;
                onTalkStart();
                onTalkRecordingStart();
            } else {
                LogUtil.d(TAG, "阻止另外一个说话");
                if (mServer3Listener != null) {
                    mServer3Listener.onSingleTalk(info, "PROTOCAL_START_TALK_OLD_VERSION");
                }
            }
        } else if (type.equals("PROTOCAL_START_TALK")) {
            UscLogPush.setLogServiceEvent(mContext, "LogPushMobileControl", "");
            if (isCanTalk(host)) {
                LogUtil.d(TAG, "PROTOCAL_START_TALK");
                mResultReturn = false;
                onTalkStart();
                onTalkRecordingStart();
            } else {
                LogUtil.d(TAG, "阻止另外一个说话");
                if (mServer3Listener != null) {
                    mServer3Listener.onSingleTalk(info, "PROTOCAL_START_TALK");
                }
            }
        } else if (type.equals("PROTOCAL_START_RECORDING") && isCanTalk(host)) {
            // 不做处理
        } else if (type.equals("PROTOCAL_STOP_RECORDING")) {
            // An allowed speaker gets the recording-stop event and frees the slot; any other host
            // is reported as blocked.
            LogUtil.d(TAG, "PROTOCAL_STOP_RECORDING");
            if (isCanTalk(host)) {
                onTalkRecordingStop();
                onTalkClient.clear();
            } else if (mServer3Listener != null) {
                mServer3Listener.onSingleTalk(info, "PROTOCAL_STOP_RECORDING");
            }
        } else if (type.equals("PROTOCAL_STOP_TALK") && isCanTalk(host)) {
            LogUtil.d(TAG, "PROTOCAL_STOP_TALK");
            onTalkStop();
        } else if (type.equals("PROTOCAL_TALK_VAD_STOP") && isCanTalk(host)) {
            // 不做处理
        } else if (type.equals("PROTOCAL_CANCEL_TALK")) {
            LogUtil.d(TAG, "PROTOCAL_CANCEL_TALK");
            if (isCanTalk(host)) {
                onTalkCancel();
                onTalkClient.clear();
            } else if (mServer3Listener != null) {
                mServer3Listener.onSingleTalk(info, "PROTOCAL_CANCEL_TALK");
            }
        } else if (type.equals("PROTOCAL_START_MACHINE") && isCanTalk(host)) {
            LogUtil.d(TAG, "PROTOCAL_START_MACHINE");
            if (mServerListener != null) {
                mServerListener.onStartMachine();
            } else if (mServer3Listener != null) {
                mServer3Listener.onStartMachine();
            }
        } else if (type.equals("PROTOCAL_STOP_MACHINE") && isCanTalk(host)) {
            LogUtil.d(TAG, "PROTOCAL_STOP_MACHINE");
            if (mServerListener != null) {
                mServerListener.onStopMachine();
            } else if (mServer3Listener != null) {
                mServer3Listener.onStopMachine();
            }
        } else if (type.equals("PROTOCAL_BACK_ACTION")) {
            if (mServerListener != null) {
                mServerListener.onControlDone(ControlKey.Back);
            } else if (mServer3Listener != null) {
                mServer3Listener.onControlDone(ControlKey.Back);
            }
        } else if (type.equals("PROTOCAL_LETF_ACTION")) {
            if (mServerListener != null) {
                mServerListener.onControlDone(ControlKey.Left);
            } else if (mServer3Listener != null) {
                mServer3Listener.onControlDone(ControlKey.Left);
            }
        } else if (type.equals("PROTOCAL_RIGHT_ACTION")) {
            if (mServerListener != null) {
                mServerListener.onControlDone(ControlKey.Right);
            } else if (mServer3Listener != null) {
                mServer3Listener.onControlDone(ControlKey.Right);
            }
        } else if (type.equals("PROTOCAL_UP_ACTION")) {
            if (mServerListener != null) {
                mServerListener.onControlDone(ControlKey.Up);
            } else if (mServer3Listener != null) {
                mServer3Listener.onControlDone(ControlKey.Up);
            }
        } else if (type.equals("PROTOCAL_DOWN_ACTION")) {
            if (mServerListener != null) {
                mServerListener.onControlDone(ControlKey.Down);
            } else if (mServer3Listener != null) {
                mServer3Listener.onControlDone(ControlKey.Down);
            }
        } else if (type.equals("PROTOCAL_CENTER_ACTION")) {
            if (mServerListener != null) {
                mServerListener.onControlDone(ControlKey.Center);
            } else if (mServer3Listener != null) {
                mServer3Listener.onControlDone(ControlKey.Center);
            }
        } else if (type.equals("PROTOCAL_HOME_ACTION")) {
            if (mServerListener != null) {
                mServerListener.onControlDone(ControlKey.Home);
            } else if (mServer3Listener != null) {
                mServer3Listener.onControlDone(ControlKey.Home);
            }
        } else if (type.equals("PROTOCAL_MENU_ACTION")) {
            if (mServerListener != null) {
                mServerListener.onControlDone(ControlKey.Menu);
            } else if (mServer3Listener != null) {
                mServer3Listener.onControlDone(ControlKey.Menu);
            }
        } else if (type.equals("PROTOCAL_VOICE_VOLUME") && isCanTalk(host)) {
            LogUtil.d(TAG, "PROTOCAL_VOICE_VOLUME");
            int volume = 0;
            try {
                volume = Integer.parseInt(message);
            } catch (Exception e) {
            }
            onVolumeUpdate(volume);
        } else if (type.equals("PROTOCAL_RECOGNIZE_TYPE")) {
            // Replies on the same connection with the current recognizer type.
            sendServerSocketMessage(connection, "PROTOCAL_RECOGNIZE_TYPE", getRecongnizerType());
        } else if (type.equals("PROTOCAL_GRAMMAR_MG") || type.equals("PROTOCAL_GRAMMAR_MG_ZIP")) {
            // Answers with the bundled grammar asset, compressed with ZipTool for the ZIP type.
            if (mContext != null) {
                try {
                    InputStream is = mContext.getAssets().open(FILENAME_GRAMMAR_MG);
                    if (is.available() > 0) {
                        byte[] buffer = new byte[is.available()];
                        is.read(buffer);
                        is.close();
                        String grammarMg = new String(buffer, "utf-8");
                        if (type.equals("PROTOCAL_GRAMMAR_MG_ZIP")) {
                            sendServerSocketMessage(connection, "PROTOCAL_GRAMMAR_MG_ZIP", getZipData(grammarMg));
                        } else {
                            sendServerSocketMessage(connection, "PROTOCAL_GRAMMAR_MG", grammarMg);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (type.equals("PROTOCAL_GRAMMAR_DATA")) {
            if (mGrammarStruct != null) {
                // Replies with the item data built for the merged main grammar.
                mGrammarData = mGrammarStruct.buildData("GRAMMAR_MAIN");
            }
            if (type.equals("PROTOCAL_GRAMMAR_DATA_ZIP")) {
                sendServerSocketMessage(connection, "PROTOCAL_GRAMMAR_DATA", getZipData(mGrammarData));
            } else {
                sendServerSocketMessage(connection, "PROTOCAL_GRAMMAR_DATA", mGrammarData);
            }
        } else if (type.equals("PROTOCAL_CUSTOMER_DATA")) {
            if (mServerListener != null) {
                mServerListener.onReceivedCustomDataFromControl(message);
            } else if (mServer3Listener != null) {
                // The sender's UUID and name are read from the connection's parameters again for
                // the new-style listener.
                HashMap params = connection == null ? null : connection.getParams();
                String uuid = "";
                if (params != null && params.get(TAG_SOCKET_UUID) != null) {
                    uuid = (String) params.get(TAG_SOCKET_UUID);
                }
                String name = "";
                if (params != null && params.get(TAG_SOCKET_NAME) != null) {
                    name = (String) params.get(TAG_SOCKET_NAME);
                }
                DeviceInfo senderInfo = new DeviceInfo();
                senderInfo.setUUID(uuid);
                senderInfo.setHost(host);
                senderInfo.setFriendlyName(name);
                mServer3Listener.onReceivedCustomDataFromControl(senderInfo, message);
            }
        } else if (type.equals("PROTOCAL_VOLUME_OP")) {
            // Payload "action###params"; missing parts become "", e.g. "up###5" gives action up
            // and params 5.
            String[] items = (message == null ? "" : message).split("###");
            if (items != null) {
                String action = "";
                String params = "";
                if (items.length > 0) {
                    action = items[0];
                }
                if (items.length > 1) {
                    params = items[1];
                }
                if (mServerListener != null) {
                    mServerListener.onVolumeDone(action, params);
                } else if (mServer3Listener != null) {
                    mServer3Listener.onVolumeDone(action, params);
                }
            }
        } else if (type.equals("PROTOCAL_CHANNEL_OP")) {
            String[] items = (message == null ? "" : message).split("###");
            if (items != null) {
                String action = "";
                String params = "";
                if (items.length > 0) {
                    action = items[0];
                }
                if (items.length > 1) {
                    params = items[1];
                }
                if (mServerListener != null) {
                    mServerListener.onChannelDone(action, params);
                } else if (mServer3Listener != null) {
                    mServer3Listener.onChannelDone(action, params);
                }
            }
        }
        return type;
    }

    /**
     * 解析控制端收到的服务端数据
     *
     * @param rawData
     * @return 数据类型
     */
    final String praseDataFromClientSocket(String rawData) {
        // Control side: decodes a server packet and updates the recognizer type, saves the grammar
        // text, loads the grammar data, or passes custom data to the control listener. Returns the
        // type.
        String message = null;
        TransferData transferData = new TransferData();
        transferData.readString(rawData);
        String type = transferData.getType();
        String data = transferData.getData();
        if (data != null) {
            LogUtil.d(TAG, "praseDataFromClientSocket data " + data);
            try {
                byte[] bytes = Base64.decode(data, 0);
                message = new String(bytes, "utf8");
                LogUtil.d(TAG, " praseDataFromClientSocket dncoder data " + message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (type.equals("PROTOCAL_RECOGNIZE_TYPE")) {
            mRecognizerType = message;
        } else if (type.equals("PROTOCAL_GRAMMAR_MG")) {
            onControlGrammar(message);
        } else if (type.equals("PROTOCAL_GRAMMAR_MG_ZIP")) {
            // ZIP variants are uncompressed with ZipTool first.
            onControlGrammar(getUnZipData(message));
        } else if (type.equals("PROTOCAL_GRAMMAR_DATA")) {
            onControlGrammarData(message);
        } else if (type.equals("PROTOCAL_GRAMMAR_DATA_ZIP")) {
            onControlGrammarData(getUnZipData(message));
        } else if (type.equals("PROTOCAL_CUSTOMER_DATA")) {
            if (mControlListener != null) {
                mControlListener.onReceivedCustomDataFromServer(message);
            } else if (mControl3Listener != null) {
                mControl3Listener.onReceivedCustomDataFromServer(message);
            }
        }
        return type;
    }

    final void sendServerSocketMessage(ClientConnection connection, String type, String message) {
        // Server role only: wraps the Base64 of the UTF-8 message and the type into TransferData.
        // With the new channel on it goes to mNewChannelListener, which must be set; otherwise to
        // the given connection. A null message sends the type alone.
        LogUtil.i(TAG, "sendServerSocketMessage: type = " + type + ";message = " + message);
        if (message != null) {
            if ("VUI_TYPE_SERVER".equals(VuiSettings.vuiType)) {
                String encodedMessage = "";
                try {
                    encodedMessage = Base64.encodeToString(message.getBytes("utf8"), 0);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                TransferData transferData = new TransferData();
                transferData.setData(encodedMessage);
                transferData.setType(type);
                if (VuiSettings.vuiNewChannel.equals("ON")) {
                    LogUtil.i(TAG, "sendServerSocketMessag------------------type: " + type + " message:" + message);
                    mNewChannelListener.onSetChannelData(transferData.toString());
                } else if (connection != null) {
                    LogUtil.i(TAG,
                            "sendMsg: host = " + connection.getSocket().getInetAddress().getHostAddress() + ";type = " + type
                            + ";message = " + message);
                    connection.send(transferData.toString());
                }
            }
        } else {
            sendServerSocketMessage(connection, type);
        }
    }

    private void sendServerSocketMessage(ClientConnection connection, String type) {
        // Type-only packet under the same routing: new channel first, else the connection.
        if ("VUI_TYPE_SERVER".equals(VuiSettings.vuiType)) {
            TransferData transferData = new TransferData();
            transferData.setType(type);
            if (VuiSettings.vuiNewChannel.equals("ON")) {
                LogUtil.i(TAG, "sendServerSocketMessag------------------type: " + type);
                mNewChannelListener.onSetChannelData(transferData.toString());
            } else if (connection != null) {
                connection.send(transferData.toString());
            }
        }
    }

    final void sendClientSocketMessage(SocketClient client, String type, String message) {
        // Control role only, same wrapping: new channel first, else the client; a null message
        // sends the type alone.
        if (message != null) {
            if ("VUI_TYPE_CONTROL".equals(VuiSettings.vuiType)) {
                String encodedMessage = "";
                try {
                    encodedMessage = Base64.encodeToString(message.getBytes("utf8"), 0);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                TransferData transferData = new TransferData();
                transferData.setData(encodedMessage);
                transferData.setType(type);
                if (VuiSettings.vuiNewChannel.equals("ON")) {
                    LogUtil.i(TAG, "sendServerSocketMessag------------------type: " + type + " message:" + message);
                    mNewChannelListener.onSetChannelData(transferData.toString());
                } else if (client != null) {
                    client.send(transferData.toString());
                }
            }
        } else {
            sendClientSocketMessage(client, type);
        }
    }

    final void sendClientSocketMessage(SocketClient client, String type) {
        if ("VUI_TYPE_CONTROL".equals(VuiSettings.vuiType)) {
            TransferData transferData = new TransferData();
            transferData.setType(type);
            if (VuiSettings.vuiNewChannel.equals("ON")) {
                LogUtil.i(TAG, "sendServerSocketMessag------------------type: " + type);
                mNewChannelListener.onSetChannelData(transferData.toString());
            } else if (client != null) {
                client.send(transferData.toString());
            }
        }
    }
    
    /**
     * 设置录音超时时间
     *
     * @param time 毫秒
     */
    public void setRecordingTimeout(int time) {
        // Static, so it applies to all instances; zero or negative values are ignored, so a set
        // timeout is cleared only by setVadEnable(false).
        LogUtil.d(TAG, "setRecordingTimeout: time " + time);

        if (time <= 0) {
            LogUtil.w(TAG, "time <= 0,return!");
            return;
        }
        TIME_RECORDING_MESSAGE_DELAY = time;
    }
    
    public void setPhoneInfo(String key, String val) {
        // Passes one key/value pair to the recognizer's user data; ignored until the engine
        // exists.
        if (mRecognizer != null) {
            mRecognizer.setUserData(key, val);
        }
    }
    
    /**
     * 按协议模板格式化识别结果
     *
     * @param protocal 协议模板
     * @param message  识别结果
     */
    final String getFormatProtocal(String protocal, String message) {
        LogUtil.d(TAG, "getFormatProtocal: protocol " + protocal + ", message " + message);
        // Fills {0} in the template with message through DataTool.formatString.
        return DataTool.formatString(protocal, message);
    }
    
    private String getZipData(String msgData) {
        // Compression helpers for the ZIP grammar packets.
        return ZipTool.compress(msgData);
    }

    private String getUnZipData(String msgData) {
        return ZipTool.uncompress(msgData);
    }
    
    final ErrorUtil getErrorUtil(int code) {
        // Builds a fresh ErrorUtil on each call, so callers may change its code or message, as the
        // error packet handler does; unlisted codes get the generic unknown-error message.
        switch (code) {
            case -130007:
                return new ErrorUtil(-130007, "客户端已断开连接");
            case -130006:
                return new ErrorUtil(-130006, "扫描失败");
            case -130005:
                return new ErrorUtil(-130005, "客户端和服务端Vendor不一致");
            case -130004:
                return new ErrorUtil(-130004, "服务端已断开连接");
            case -130003:
                return new ErrorUtil(-130003, "连接超时");
            case -130002:
                return new ErrorUtil(-130002, "未知的主机连接");
            case -130001:
                return new ErrorUtil(-130001, "连接失败");
            case ACTIVATE_SERVER_PROTOCAL_ERROR:
                return new ErrorUtil(ACTIVATE_SERVER_PROTOCAL_ERROR, "激活服务反馈异常");
            case TALK_STATUS_ERROR_CLIENT_DISSCONNECT:
                return new ErrorUtil(TALK_STATUS_ERROR_CLIENT_DISSCONNECT, "客户端异常断开了");
            case TALK_STATUS_ERROR_SINGLETALK:
                return new ErrorUtil(TALK_STATUS_ERROR_SINGLETALK, "只能允许一个客户端使用语音");
            case UPDATE_ERROR_NO_SERVER_FILE_URL:
                return new ErrorUtil(UPDATE_ERROR_NO_SERVER_FILE_URL, "没有指定更新文件，请先检测更新");
            case UPDATE_SERVER_PROTOCAL_ERROR:
                return new ErrorUtil(UPDATE_SERVER_PROTOCAL_ERROR, "自动更新服务反馈异常");
            case MSG_SERVER_SOCKET_CONNECT_FAILURE:
                return new ErrorUtil(MSG_SERVER_SOCKET_CONNECT_FAILURE, "语音助手启动失败：连接异常");
            case MSG_SERVER_LAUNCHER_FAILURE:
                return new ErrorUtil(MSG_SERVER_LAUNCHER_FAILURE, "语音助手启动失败：服务异常");
            case MSG_SERVER_PORT_OCCUPY:
                return new ErrorUtil(MSG_SERVER_PORT_OCCUPY, "语音助手启动失败：端口占用");
            case TALK_STATUS_ERROR_RECOGNIZER_OFFLINE_NEED_NEON:
                return new ErrorUtil(TALK_STATUS_ERROR_RECOGNIZER_OFFLINE_NEED_NEON,
                        "离线语音识别不能正常工作，该设备CPU缺少指令集");
            case TALK_STATUS_ERROR_RECOGNIZER_NEED_NETWORK:
                return new ErrorUtil(TALK_STATUS_ERROR_RECOGNIZER_NEED_NETWORK,
                        "当前语音识别需要网络支持，请检查网络");
            case TALK_STATUS_ERROR_INIT_CANT_READY:
                return new ErrorUtil(TALK_STATUS_ERROR_INIT_CANT_READY, "识别引擎初始化失败");
            case RESULT_CONNECT_OK:
                return new ErrorUtil(RESULT_CONNECT_OK, "连接成功");
            default:
                return new ErrorUtil(code, "未知错误");
        }
    }
}
