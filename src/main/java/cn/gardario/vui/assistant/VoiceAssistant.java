/*
 * Connects a speech recognizer (RecognizerTalk), a dialog engine (SessionCenter) and a registry of
 * data components (DataModelCenter) behind one object that an app drives and listens to.
 * Recognized text, recognizer protocols and recognizer errors are wrapped as JSON protocols and go
 * through setProtocal into SessionCenter.putProtocol. The session's answer returns through
 * mSessionListener, which updates the recognizer input type and forwards the answer to the app's
 * IVoiceAssistantListener. Setup has a set order: construct, setListener, init(), then
 * start/stop/cancel, with release() last. Readiness is tracked as a bitmask in mInitMark, and
 * collected user data is pushed to the recognizer on a background task only after both halves
 * report done.
 */
package cn.gardario.vui.assistant;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.gardario.common.DataTool;
import cn.gardario.common.JsonTool;
import cn.gardario.common.net.Network;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.proguard.DataModelCenter;
import cn.gardario.proguard.SessionCenter;
import cn.gardario.proguard.SessionCenterListener;
import cn.gardario.vui.custom.ILocationGPSListener;
import cn.gardario.vui.custom.ILocationSearchByKeyListener;
import cn.gardario.vui.custom.IPoiSearchByGPSListener;
import cn.gardario.vui.custom.IPoiSearchByKeyListener;
import cn.gardario.vui.interfaces.ActionCallback;
import cn.gardario.vui.interfaces.ContactSource;
import cn.gardario.vui.interfaces.ContactQuery;
import cn.gardario.vui.interfaces.LocationService;
import cn.gardario.vui.interfaces.MediaSource;
import cn.gardario.vui.interfaces.MemoQuery;
import cn.gardario.vui.interfaces.MemoStore;
import cn.gardario.vui.interfaces.MemoWriter;
import cn.gardario.vui.interfaces.PoiSearchService;
import cn.gardario.vui.interfaces.Reloader;
import cn.gardario.vui.interfaces.TextService;
import cn.gardario.vui.interfaces.ItemSource;
import cn.gardario.vui.interfaces.ItemQuery;
import cn.gardario.vui.modes.ContactInfo;
import cn.gardario.vui.modes.LocationInfo;
import cn.gardario.vui.modes.MediaStorage;
import cn.gardario.vui.modes.MemoInfo;
import cn.gardario.vui.recognizer.IRecognizerTalkListener;
import cn.gardario.vui.recognizer.RecognizerTalk;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceAssistant {
    /**
     * Registry of data components looked up by string keys such as "CONTACT", "APP", "MEMO",
     * "MEDIA", "LOCATION"; release() sets it to null, and the null-guarded public methods then do
     * nothing.
     */
    private DataModelCenter mDataModelCenter = null;

    /**
     * Receives protocols through putProtocol and answers asynchronously through mSessionListener;
     * it is not cleared by release().
     */
    private SessionCenter mSessionCenter = null;

    /**
     * Set to null by release(); start, stop, init, setScenario, setPhoneInfo and setCustomUserData
     * use it without a null check, so they must not be called after release().
     */
    private RecognizerTalk mRecognizerTalk = null;

    private Context mContext = null;

    public static final String TAG = "VoiceAssistant";

    public static final String BACK_PROTOCAL = "{\"service\":\"DOMAIN_KEY\",\"key\":\"back\"}";

    /**
     * Template whose {0} is replaced by DataTool.formatString in onTalkResult; for the text "call
     * mom" the result is {"service":"DOMAIN_RECOGNIZER","message":"call mom"}, which is then
     * passed to setProtocal.
     */
    public static final String RECOGNIZER_PROTOCOL = "{\"service\":\"DOMAIN_RECOGNIZER\",\"message\":\"{0}\"}";

    /**
     * Net mode values for setNetMode, which passes any non-empty string to the recognizer
     * unchanged, so these four are the names callers are expected to use.
     */
    public static final String NET_MODE_DEFAULT = "DEFAULT";

    public static final String NET_MODE_WIFI_ONLINE_ONLY = "WIFI_ONLINE_ONLY";

    public static final String NET_MODE_ONLINE_ONLY = "ONLINE_ONLY";

    public static final String NET_MODE_OFFLINE_ONLY = "OFFLINE_ONLY";

    // ============================= init state mark ==============================
    private static final int SET_USER_DATA = 0;

    /**
     * Each bit is set once by its own completion callback through initDone; INIT_ALL_DONE is 1 | 2
     * = 3.
     */
    private static final int INIT_RECOGNIZERTLAK_DONE = 1;

    private static final int INIT_DATAMODEL_DONE = 1 << 1;

    private static final int INIT_ALL_DONE = INIT_RECOGNIZERTLAK_DONE | INIT_DATAMODEL_DONE;

    /**
     * Bitwise OR of the completed init bits. It starts at 0 and equals 3 once both halves have
     * reported, in either order; a repeated report leaves it unchanged.
     */
    private int mInitMark = 0;

    // ===========================================================================

    private String mRecognizerType = "TYPE_COMMAND";

    // set when a cancel is triggered internally, so the next cancel callback is not forwarded
    private boolean isCanceling = false;

    // protocal callback
    private IVoiceAssistantListener mVoiceAssistantListener = null;

    /**
     * Location provider fetched at the end of init(); it is null before init(), and in that case
     * start() relies only on the stored default city.
     */
    private LocationService mLocationOperate = null;

    /**
     * Set by setIndependentSession; setScenario does nothing while it is false.
     */
    private boolean mIndependentSessionFlag;

    private String mCurrentSessionType;

    /**
     * Receives every result SessionCenter produces for a protocol that was put into it.
     */
    private SessionCenterListener mSessionListener = new SessionCenterListener() {

        @Override
        public void onResult(String protocol, String origineType, String text) {
            LogUtil.d(TAG, "outputProtocal: protocol " + protocol + ", originType " + origineType + ", code " + text);
            // Updating the input type here means the next start() listens for what this protocol
            // asks for, for example a protocol with type CONFIRM makes the next start use
            // TYPE_CONFIRM.
            setRecognizerType(protocol);
            if (!(protocol == null) && !protocol.equals("")) {
                // Error detection is a plain substring test on the raw JSON text, so either key
                // spelling anywhere in the protocol counts, including the ERROR_PROTOCOL built in
                // onTalkError.
                if ((protocol.contains("\"errorcode\"") || protocol.contains("\"error_code\"")) && mRecognizerTalk != null) {
                    // The recognizer's cancel callback lands in onTalkCancel() below, which sees this
                    // flag and swallows it, so an error protocol does not also reach the listener
                    // as a user cancel.
                    isCanceling = true;
                    mRecognizerTalk.cancel(true);
                }
            }
            // Forwarded unconditionally, including null, empty and error protocols, so the
            // listener must tolerate all three.
            if (mVoiceAssistantListener != null) {
                mVoiceAssistantListener.onSessionProtocal(protocol);
            }
        }
    };

    /**
     * Mostly relays recognizer events to the app listener. The exceptions are final results,
     * recognizer protocols and errors, which are fed back through setProtocal, and onInitDone,
     * which sets the recognizer's init bit.
     */
    private IRecognizerTalkListener mRecognizerTalkListener = new IRecognizerTalkListener() {

        @Override
        public void onTalkStart() {
            LogUtil.d(TAG, "onTalkStart");
            if (mVoiceAssistantListener != null) {
                mVoiceAssistantListener.onStart();
            }
        }

        @Override
        public void onTalkRecordingStop() {
            LogUtil.d(TAG, "onRecordingStop");
            if (mVoiceAssistantListener != null) {
                mVoiceAssistantListener.onRecordingStop();
            }
        }

        @Override
        public void onTalkCancel() {
            LogUtil.d(TAG, "onTalkCancel");
            // The flag absorbs exactly one cancel callback and is then reset, so a later user
            // cancel is reported again.
            if (isCanceling) {
                isCanceling = false;
                return;
            }
            if (mVoiceAssistantListener != null) {
                mVoiceAssistantListener.onCancel();
            }
        }

        @Override
        public void onUserDataCompile() {
            LogUtil.d(TAG, "onUserDataCompile");
        }

        @Override
        public void onInitDone() {
            LogUtil.d(TAG, "RecognizerTalk onInitDone");
            // Recognizer half of readiness; onInitDone reaches the app listener only after the
            // data model has also called onSuccess.
            initDone(INIT_RECOGNIZERTLAK_DONE);
        }

        @Override
        public void onTalkRecordingStart() {
            LogUtil.d(TAG, "onTalkRecordingStart");
            if (mVoiceAssistantListener != null) {
                mVoiceAssistantListener.onRecordingStart();
            }
        }

        @Override
        public void isActive(boolean isActive) {
            LogUtil.d(TAG, "voice assistant listener is active: " + isActive + "");
            if (mVoiceAssistantListener != null) {
                mVoiceAssistantListener.isActive(isActive);
            }
        }

        @Override
        public void onTalkResult(String message) {
            LogUtil.d(TAG, "onTalkResult: result " + message);
            if (mVoiceAssistantListener != null) {
                // The listener receives the raw text before it is wrapped as a DOMAIN_RECOGNIZER
                // protocol. Because setProtocal also calls onProtocal, one result produces both
                // callbacks.
                mVoiceAssistantListener.onResult(message);
            }
            message = DataTool.formatString(RECOGNIZER_PROTOCOL, message);
            setProtocal(message);

        }

        @Override
        public void onVolumeUpdate(int mode) {
            if (mVoiceAssistantListener != null) {
                mVoiceAssistantListener.onVolumeUpdate(mode);
            }
        }

        // Partial results are dropped here; only final results in onTalkResult reach the listener
        // or the session.
        @Override
        public void onTalkParticalResult(String value) {
        }

        @Override
        public void onTalkProtocal(String protocol) {
            LogUtil.d(TAG, "onTalkProtocal: protocol " + protocol);
            setProtocal(protocol);
        }

        @Override
        public void onUserDataCompileDone() {
            LogUtil.d(TAG, "onUserDataCompileDone");
        }

        // {0} receives error.message and {1} receives error.code; the "errorcode" key is the one
        // mSessionListener.onResult looks for.
        private static final String ERROR_PROTOCOL = "{\"service\":\"DOMAIN_ERROR\",\"unsupportText\":\"{0}\",\"errorcode\":\"{1}\"}";

        @Override
        public void onTalkError(ErrorUtil error) {
            LogUtil.d(TAG, "onTalkError: error " + error);
            String errorMessage = ERROR_PROTOCOL;
            // Calls the listener's own onTalkCancel() and not the recognizer, so an error is reported
            // to the listener as a cancel unless isCanceling is set; that flag is then consumed
            // here.
            onTalkCancel();
            // A null error yields only the cancel step and no protocol, so the session center
            // never sees it.
            if (error != null) {
                errorMessage = DataTool.formatString(errorMessage, error.message, error.code);
                setProtocal(errorMessage);
            }
        }

        @Override
        public void onDataDone() {
            LogUtil.d(TAG, "RecognizerTalk onDataDone");
            if (mVoiceAssistantListener != null) {
                mVoiceAssistantListener.onDataDone();
            }
        }

        @Override
        public void onActiveStatusChanged(int flag) {
            LogUtil.d(TAG, "onActiveStatusChanged:flag " + flag);
            if (mVoiceAssistantListener != null) {
                mVoiceAssistantListener.onActiveStatusChanged(flag);
            }
        }

        @Override
        public void onTalkStop() {
            LogUtil.d(TAG, "onTalkStop");
            if (mVoiceAssistantListener != null) {
                mVoiceAssistantListener.onStop();
            }
        }
    };

    /**
     * The data model's completion callback. onSuccess sets the data-model init bit, and onFailure
     * collects the user vocabulary to be uploaded to the recognizer.
     */
    private ActionCallback mDataModelCenterListener = new ActionCallback() {

        @Override
        public void onSuccess() {
            LogUtil.d(TAG, "DataModel onInitDone");
            initDone(INIT_DATAMODEL_DONE);
        }

        // Builds a fresh user-data map from the CONTACT, APP and MEDIA components, stores it in
        // mUserData and asks setUserData to upload it. A missing component simply leaves its keys
        // out.
        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public void onFailure() {
            LogUtil.d(TAG, "DataModel onDataDone");
            ContactSource contactOperate = (ContactSource) mDataModelCenter
                    .getComponent("CONTACT");
            ItemSource appOperate = (ItemSource) mDataModelCenter
                    .getComponent("APP");
            MediaSource storageOperate = (MediaSource) mDataModelCenter
                    .getComponent("MEDIA");
            List contactList = null;
            List appList = null;
            // Keys used: "Contact" and "Apps" are added only for non-empty lists. "Song",
            // "Singer", "Album" and "Video" are added whenever the MEDIA component exists,
            // whatever their contents.
            HashMap userData = new HashMap();
            if (contactOperate != null) {
                contactList = contactOperate.getContacts();
            }
            if (appOperate != null) {
                appList = appOperate.getItems();
            }
            if (contactList != null && contactList.size() > 0) {
                userData.put("Contact", contactOperate.getContacts());
            }
            if (appList != null && appList.size() > 0) {
                userData.put("Apps", appOperate.getItems());
            }
            if (storageOperate != null) {
                MediaStorage mediaFileStorage = storageOperate.getMediaStorage();
                userData.put("Song", mediaFileStorage.getMusicTitle());
                userData.put("Singer", mediaFileStorage.getMusicArtist());
                userData.put("Album", mediaFileStorage.getMusicAlbum());
                userData.put("Video", mediaFileStorage.getVideoTitle());
            }
            // The whole map is replaced rather than merged. If initialization is not yet complete,
            // setUserData posts nothing now, and initDone posts it later.
            mUserData = userData;
            setUserData();
        }

    };

    /**
     * Latest user-data snapshot. The handler reads this field when the message is handled, not
     * when it is posted, so a replacement in between is what gets uploaded.
     */
    private HashMap mUserData = null;

    /**
     * Created by initHandler at the end of the constructor with the no-argument Handler
     * constructor, which binds it to the constructing thread's Looper; the constructor must
     * therefore run on a thread that has one, normally the main thread.
     */
    private Handler mHandler;

    /**
     * Facade over the MEMO and CONTACT components handed out by getDataControl. Each call looks
     * the component up again and returns false, 0, null or -1 when it is absent. It dereferences
     * mDataModelCenter directly, so it must not be used after release().
     */
    private IDataControl mDataControl = new IDataControl() {

        @Override
        public boolean updateMemo(MemoInfo memo) {
            // Memo reads and updates go through getComponent("MEMO") as a MemoStore, while
            // insertMemo uses getComponentProvider("MEMO") as a MemoWriter; the two lookups can
            // return different objects.
            MemoStore memoStore = (MemoStore) mDataModelCenter
                    .getComponent("MEMO");

            if (memoStore != null) {
                return memoStore.insertMemo(memo);
            }
            return false;

        }

        // Forwards to MemoStore.deleteMemo for the given id.
        @Override
        public boolean markMemoGoOff(int memoId) {
            MemoStore memoStore = (MemoStore) mDataModelCenter
                    .getComponent("MEMO");

            if (memoStore != null) {
                return memoStore.deleteMemo(memoId);
            }
            return false;

        }

        @Override
        public int getToDoMemoCount(long timeInMillis) {
            MemoStore memoStore = (MemoStore) mDataModelCenter
                    .getComponent("MEMO");

            if (memoStore != null) {
                return memoStore.countMemosSince(timeInMillis);
            }
            return 0;

        }

        @Override
        public Cursor getMemoCursor(String column, String filter) {
            MemoStore memoStore = (MemoStore) mDataModelCenter
                    .getComponent("MEMO");

            if (memoStore != null) {
                return memoStore.queryMemos(column, filter);
            }
            return null;

        }

        @Override
        public MemoInfo getMemo(int memoId) {
            MemoStore memoStore = (MemoStore) mDataModelCenter
                    .getComponent("MEMO");

            if (memoStore != null) {
                return memoStore.getMemo(memoId);
            }
            return null;

        }

        // Forwards to MemoStore.updateStatus rather than deleteMemo; markMemoGoOff is the method
        // that reaches deleteMemo.
        @Override
        public boolean deleteMomo(int memoId) {
            MemoStore memoStore = (MemoStore) mDataModelCenter
                    .getComponent("MEMO");

            if (memoStore != null) {
                return memoStore.updateStatus(memoId);
            }
            return false;

        }

        @Override
        public long insertMemo(MemoInfo memo) {
            MemoWriter memoWriter = (MemoWriter) mDataModelCenter
                    .getComponentProvider("MEMO");

            if (memoWriter != null) {
                return memoWriter.saveMemo(memo);
            }
            // -1 signals that no MEMO writer is registered, so callers can tell that case apart
            // from a stored id.
            return -1;
        }

        // Uses the CONTACT provider, the same object init() hands to the session center as its
        // contact callback.
        @Override
        public ContactInfo searchContactsByNumber(String number) {

            ContactQuery contactQuery = (ContactQuery) mDataModelCenter
                    .getComponentProvider("CONTACT");

            if (contactQuery != null) {
                return contactQuery.findContactByNumber(number);
            }

            return null;
        }

    };

    /**
     * set GPS location search listener
     *
     * @param locationGPSListener
     *            GPS location listener
     */
    public void setLocationGPSListener(ILocationGPSListener locationGPSListener) {
        // A null listener, or a call after release(), is ignored and leaves any earlier listener
        // in place.
        if (mDataModelCenter != null && locationGPSListener != null) {
            mDataModelCenter.setLocationGpsListener(locationGPSListener);
        }
    }

    /**
     * set GPS POI search listener
     */
    public void setPoiSearchByGPSListener(IPoiSearchByGPSListener poiSearchByGPSListener) {
        if (mDataModelCenter != null && poiSearchByGPSListener != null) {
            mDataModelCenter.setPoiGpsListener(poiSearchByGPSListener);
        }
    }

    /**
     * set keyword POI search listener
     */
    public void setPoiSearchByKeyListener(IPoiSearchByKeyListener poiSearchByKeyListener) {
        if (mDataModelCenter != null && poiSearchByKeyListener != null) {
            mDataModelCenter.setPoiKeyListener(poiSearchByKeyListener);
        }
    }

    /**
     * set keyword Location search listener
     */
    public void setLocationSearchByKeyListener(
            ILocationSearchByKeyListener locationSearchListener) {
        if (mDataModelCenter != null && locationSearchListener != null) {
            mDataModelCenter.setLocationSearchListener(locationSearchListener);
        }
    }

    /**
     * Returns the display name of the contact the CONTACT component finds for name. It returns ""
     * when the data model was released, when the component is missing or when no contact matches.
     */
    public String getPhonesContact(String name) {
        ContactInfo contactInfo = new ContactInfo();
        String displayName = "";
        if (mDataModelCenter != null) {
            ContactSource phonesContactOperate = (ContactSource) mDataModelCenter
                    .getComponent("CONTACT");
            if (phonesContactOperate != null) {
                contactInfo = phonesContactOperate.findContact(name);
                displayName = contactInfo == null ? "" : contactInfo.getDisplayName();
            }
            return displayName;
        }
        return displayName;
    }

    /**
     * The order matters. Preferences must be initialized before setValue, and the domain config
     * must be loaded before getSupportedModule reads domain status. The handler is created last,
     * before any init callback can post to it.
     */
    public VoiceAssistant(Context context) {
        mContext = context;
        PrivatePreference.init(context);

        String keyNlu = "nlu_version";
        String valNlu = "2.0";
        // Stored on every construction, so the value "2.0" replaces whatever nlu_version the
        // preferences held before.
        PrivatePreference.setValue(keyNlu, valNlu);

        mDataModelCenter = new DataModelCenter();
        mSessionCenter = new SessionCenter(mSessionListener);
        try {
            mSessionCenter.loadDomainConfig(mContext.getAssets().open("session.mg"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogUtil.i(TAG, "VoiceAssistant Recognizer startTime: " + getNowTime());
        mRecognizerTalk = new RecognizerTalk(mContext);
        mRecognizerTalk.setListener(mRecognizerTalkListener);
        LogUtil.i(TAG, "VoiceAssistant Recognizer endTime:" + getNowTime());
        getSupportedModule();
        initHandler();
    }

    /**
     * Copies the session center's domain map (domain name to enabled flag) into the data model, so
     * that only the domains the config supports are set up. An empty map is not applied.
     */
    private void getSupportedModule() {
        if (mDataModelCenter != null) {
            LogUtil.i(TAG, "getSupportedModule");
            HashMap<String, Boolean> supportModuleMap = new HashMap<String, Boolean>();
            if (mSessionCenter != null) {
                synchronized (supportModuleMap) {
                    // The newly created empty map is replaced by the session center's own map, and
                    // that map is what gets logged and applied.
                    supportModuleMap = mSessionCenter.getDomainStatus();
                    LogUtil.i(TAG, "SupportedModule map size = " + supportModuleMap.size());
                    for (Map.Entry<String, Boolean> entry : supportModuleMap.entrySet()) {
                        LogUtil.i(TAG, "key=" + entry.getKey() + "--value=" + entry.getValue());
                    }
                    if (supportModuleMap != null
                            && supportModuleMap.size() > 0) {
                        mDataModelCenter.applySupportSettings(supportModuleMap);
                    }
                }
            }
        }
    }

    /**
     * Starts both asynchronous halves: the recognizer reports through onInitDone and the data
     * model through the ActionCallback. It then wires each domain's data provider into the session
     * center. It must run before start() so that mLocationOperate is available.
     */
    public void init() {
        LogUtil.i(TAG, "VoiceAssistant SessionCenter startTime:" + getNowTime());
        mRecognizerTalk.init();
        // The callback is registered before initComponents and initialize, so a completion
        // reported during those calls is not lost.
        mDataModelCenter.setCallback(mDataModelCenterListener);
        mDataModelCenter.initComponents(mContext);
        LogUtil.i(TAG, "VoiceAssistant DataModelCenter startTime:" + getNowTime());
        mDataModelCenter.initialize();
        LogUtil.i(TAG, "VoiceAssistant DataModelCenter endTime:" + getNowTime());
        // Each cast assumes the provider registered under that key implements the given interface;
        // an absent provider is passed on as null.
        mSessionCenter
                .setContactCallback((ContactQuery) mDataModelCenter
                        .getComponentProvider("CONTACT"));
        mSessionCenter.setAppCallback((ItemQuery) mDataModelCenter
                .getComponentProvider("APP"));
        mSessionCenter.setPlaceholderCallback((MemoWriter) mDataModelCenter
                .getComponentProvider("MEMO"));
        mSessionCenter
                .setLocationCallback((LocationService) mDataModelCenter
                        .getComponentProvider("LOCATION"));
        mSessionCenter
                .setMusicCallback((MemoQuery) mDataModelCenter
                        .getComponentProvider("MEDIA"));
        mSessionCenter.setMapCallback((PoiSearchService) mDataModelCenter
                .getComponentProvider("POI"));
        mSessionCenter.setStockCallback((Reloader) mDataModelCenter
                .getComponentProvider("STOCK"));
        mSessionCenter.setWeatherCallback((TextService) mDataModelCenter
                .getComponentProvider("WEATHER"));
        LogUtil.i(TAG, "VoiceAssistant SessionCenter endTime:" + getNowTime());

        mLocationOperate = (LocationService) mDataModelCenter
                .getComponentProvider("LOCATION");
    }

    /**
     * Sends the recognizer the current input type and a location hint. A non-empty "default_city"
     * preference is used as is, with empty latitude and longitude, for example ("", "",
     * "Beijing"). Otherwise the last known location supplies the city and the coordinates,
     * converted with String.valueOf.
     */
    public void start() {
        String cityDefault = "";
        String latStr = "";
        String lonStr = "";
        final String KEY_CITY = "default_city";
        cityDefault = PrivatePreference.getValue(KEY_CITY, "");
        LogUtil.d(TAG, "default_city == " + cityDefault);
        if (cityDefault == null || cityDefault.equals("")) {
            if (mLocationOperate != null) {
                LocationInfo location = mLocationOperate.getLastLocation();
                if (location != null) {
                    if (cityDefault.equals("")) {
                        lonStr = String.valueOf(location.getLongitude());
                        latStr = String.valueOf(location.getLatitude());
                        cityDefault = location.getCity();
                    }
                }
            }
        }
        LogUtil.d(TAG, "start mRecognizerType" + mRecognizerType);
        // mRecognizerType is whatever the last protocol or setRecognizerTalkType left, and it
        // defaults to TYPE_COMMAND.
        mRecognizerTalk.setRecognizerType(mRecognizerType);
        mRecognizerTalk.start(mRecognizerType, latStr, lonStr, cityDefault);
    }

    public void stop() {
        mRecognizerTalk.stop();
    }

    /**
     * Resets the dialog state first, then cancels the recognizer. The resulting onTalkCancel
     * reaches the listener as onCancel unless an error protocol has set isCanceling.
     */
    public void cancel(boolean isNeedClearReco) {
        if (mSessionCenter != null) {
            mSessionCenter.reset();
        }
        if (mRecognizerTalk != null) {
            mRecognizerTalk.cancel(isNeedClearReco);
        }
    }

    public void setListener(IVoiceAssistantListener listener) {
        mVoiceAssistantListener = listener;
    }

    public IDataControl getDataControl() {
        return mDataControl;
    }

    /**
     * Common entry point for app-supplied protocols, wrapped recognizer results and error
     * protocols. It notifies the listener, updates the input type and hands the protocol to the
     * session with the network state sampled at this moment.
     */
    public void setProtocal(final String protocal) {
        LogUtil.d(TAG, "setProtocal: protocol " + protocal);
        if (mVoiceAssistantListener != null) {
            mVoiceAssistantListener.onProtocal(protocal);
        }
        setRecognizerType(protocal);
        boolean isOnline = Network.hasNetWorkConnect();
        mSessionCenter.putProtocol(protocal, isOnline);
    }

    /**
     * A null or empty type resets to TYPE_COMMAND. The next protocol carrying a "type" field
     * overrides whatever is set here.
     */
    public void setRecognizerTalkType(String type) {
        LogUtil.d(TAG, "setRecognizerTalkType type1 : " + type);
        if(type != null && type.length() > 0){
            mRecognizerType = type;
        }else{
            mRecognizerType = "TYPE_COMMAND";
        }
        LogUtil.d(TAG, "setRecognizerTalkType type2 : " + mRecognizerType);
    }

    /**
     * Maps the protocol's "type" prefix to a recognizer input type; for example " CONFIRM_CALL "
     * is trimmed, matches CONFIRM and gives TYPE_CONFIRM. Unparsable JSON or a protocol without
     * "type" leaves the current type unchanged, while an unmatched type falls back to
     * TYPE_COMMAND.
     */
    private void setRecognizerType(String protocal) {
        JSONObject jsonObject;
        jsonObject = JsonTool.parseToJSONObject(protocal);
        if ((jsonObject != null) && (jsonObject.has("type"))) {
            String type = JsonTool.getJsonValue(jsonObject, "type", "");
            LogUtil.d(TAG, "setRecognizerType type1 : " + type);
            if (type == null) {
                type = "";
            }
            type = type.trim();

            if (type.startsWith("INPUT_CONTACT")) {
                mRecognizerType = "TYPE_CONTACT";
            } else if (type.startsWith("INPUT_APP")) {
                mRecognizerType = "TYPE_APP";
            } else if (type.startsWith("INPUT_FREETEXT")) {
                mRecognizerType = "TYPE_FREETEXT";
            } else if (type.startsWith("CONFIRM")) {
                mRecognizerType = "TYPE_CONFIRM";
            } else if (type.startsWith("MUTIPLE")) {
                mRecognizerType = "TYPE_MUTIPLE";
            } else {
                mRecognizerType = "TYPE_COMMAND";
            }
        }
        LogUtil.d(TAG, "setRecognizerType type2 : " + mRecognizerType);
    }

    public void setVadEnable(boolean enable) {
        if (mRecognizerTalk != null) {
            mRecognizerTalk.setVadEnable(enable);
        }
    }

    /**
     * Same as the two-argument form with the tail value fixed at 1000.
     */
    public void setVadTimeout(int front) {
        if (mRecognizerTalk != null) {
            mRecognizerTalk.setVADTimeout(front, 1000);
        }
    }

    public void setVadTimeout(int front, int tail) {
        if (mRecognizerTalk != null) {
            mRecognizerTalk.setVADTimeout(front, tail);
        }
    }

    public void setRecordingTimeout(int timeout) {
        if (mRecognizerTalk != null) {
            mRecognizerTalk.setRecordingTimeout(timeout);
        }
    }

    /**
     * Null or empty modes are dropped, so the recognizer keeps its previous mode.
     */
    public void setNetMode(String netMode) {
        LogUtil.d(TAG, "setNetMode= " + netMode + " mRecognizerTalk = " + mRecognizerTalk);
        if (mRecognizerTalk != null && !TextUtils.isEmpty(netMode)) {
            mRecognizerTalk.setNetMode(netMode);
        }
    }

    public void setLanguage(String language) {
        LogUtil.d(TAG, "setLanguage= " + language);
        if (mRecognizerTalk != null) {
            mRecognizerTalk.setLanguage(language);
        }
    }

    /**
     * The text is tagged with the current input type, so its meaning depends on the last protocol
     * received.
     */
    public void putCustomText(String text) {
        if (mRecognizerTalk != null) {
            mRecognizerTalk.putCustomText(mRecognizerType, text);
        }
    }

    /**
     * This and the following getters return null, or "" for getType, once release() has cleared
     * the recognizer.
     */
    public Object getOperate(String domain) {
        Object op = null;
        if (mRecognizerTalk != null) {
            op = mRecognizerTalk.getOperate(domain);
        }
        return op;
    }

    public Object getControlOperate() {
        Object op = null;
        if (mRecognizerTalk != null) {
            op = mRecognizerTalk.getControlOperate();
        }
        return op;
    }

    public Object getServerOperate() {
        Object op = null;
        if (mRecognizerTalk != null) {
            op = mRecognizerTalk.getServerOperate();
        }
        return op;
    }

    public Object getWakeupOperate() {
        Object op = null;
        if (mRecognizerTalk != null) {
            op = mRecognizerTalk.getWakeupOperate();
        }
        return op;
    }

    public Object getNewChannelOperate() {
        Object op = null;
        if (mRecognizerTalk != null) {
            op = mRecognizerTalk.getNewChannelOperate();
        }
        return op;
    }

    public String getType() {
        String type = "";
        if (mRecognizerTalk != null) {
            type = mRecognizerTalk.getType();
        }
        return type;
    }

    /**
     * Returns null when there is no session center; otherwise it returns the online or the offline
     * domain list from SessionCenter.
     */
    public ArrayList getSupportList(boolean isOnline) {
        ArrayList<String> list = null;
        if (mSessionCenter != null) {
            if (isOnline) {
                list = mSessionCenter.getOnlineDomains();
            } else {
                list = mSessionCenter.getOfflineDomains();
            }
        }
        return list;
    }

    /**
     * @param data
     * @brief user's command config
     * @usage json_context[{"operator":"Sports","command":["Steps","Cal"],"operands":["Type"]}]
     */
    public void setCustomUserData(boolean isReplace, String data) {
        // Malformed JSON is only printed and nothing is sent. Valid input is converted by
        // getGrammerData, and an empty map is still sent, which with isReplace set can replace the
        // existing data.
        final JSONArray jsonArr;
        LogUtil.i(TAG, "setCustomUserData :supportSystemCommand: " + isReplace);
        try {
            jsonArr = new JSONArray(data);
            mRecognizerTalk.setCustomUserData(isReplace, getGrammerData(jsonArr));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the given bit. Only when both bits are present does it notify the listener and try the
     * user-data upload, which still waits for onFailure to have collected data.
     */
    private void initDone(int init_mark) {
        mInitMark |= init_mark;
        if (mInitMark == INIT_ALL_DONE) {
            if (mVoiceAssistantListener != null) {
                mVoiceAssistantListener.onInitDone();
            }
            // Called after onInitDone so the listener learns of readiness before the upload
            // starts; if mUserData is still null, nothing is posted here.
            setUserData();
        }
    }

    /**
     * Joins array items with ";", for example ["Steps","Cal"] gives "Steps;Cal". A null array
     * yields "".
     */
    private String getFormatString(JSONArray jsonArr) {
        String tempStr = "";
        if (null != jsonArr) {
            int size = jsonArr.length();
            for (int i = 0; i < size; i++) {
                try {
                    if (i != 0) {
                        tempStr += ";";
                    }
                    tempStr = tempStr + jsonArr.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return tempStr;
    }

    /**
     * Builds the grammar map, one entry per array object. The key is operator, ";" and the raw
     * operands text, and the value is the joined commands. For example
     * {"operator":"Sports","command":["Steps","Cal"],"operands":["Type"]} gives key
     * Sports;["Type"] with value Steps;Cal. Without operands the key ends in ";".
     */
    private HashMap getGrammerData(JSONArray jsonArr) {
        LogUtil.d(TAG, "getGrammerData:data " + jsonArr);
        HashMap kvMap = new HashMap();
        if (null != jsonArr) {
            int size = jsonArr.length();
            for (int i = 0; i < size; i++) {
                String key = "";
                String value = "";
                try {
                    JSONObject jsonObj = jsonArr.getJSONObject(i);
                    key = jsonObj.getString("operator");
                    JSONArray tempArray = jsonObj.getJSONArray("command");

                    // An object lacking "operator" or "command" throws JSONException and is
                    // skipped in the catch. Two objects with the same key leave only the later
                    // value in the map.
                    if (TextUtils.isEmpty(key) || null == tempArray || 0 == tempArray.length()) {
                        LogUtil.d(TAG, "JSON object:" + jsonObj + " operator or command empty!");
                        continue;
                    } else {
                        key += ";" + (jsonObj.has("operands") ? jsonObj.getString("operands") : "");
                        value = getFormatString(tempArray);
                        kvMap.put(key, value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } else {
            LogUtil.e(TAG, "Param jsonArr  null!");
        }
        LogUtil.d(TAG, kvMap.toString());
        return kvMap;
    }

    /**
     * Clears the recognizer, the data model and the user data, but not the session center;
     * releaseSession handles that separately. Methods without null checks must not be called
     * afterwards.
     */
    public void release() {
        LogUtil.d(TAG, "release");
        mContext = null;
        if (mRecognizerTalk != null) {
            mRecognizerTalk.release();
            mRecognizerTalk = null;
        }

        if (mDataModelCenter != null) {
            mDataModelCenter.release2();
            mDataModelCenter = null;
        }

        if (mUserData != null) {
            mUserData.clear();
            mUserData = null;
        }
    }

    /**
     * Forwards to the data model's stop(); it does nothing once release() has cleared the data
     * model.
     */
    public void onStart() {
        if (mDataModelCenter != null) {
            mDataModelCenter.stop();
        }
    }

    /**
     * Forwards to the data model's release(), which is separate from the release2() called by
     * release(); it does nothing after release().
     */
    public void onStop() {
        if (mDataModelCenter != null) {
            mDataModelCenter.release();
        }
    }

    /**
     * Reached both from onFailure and from initDone, so whichever of data collection and full
     * initialization happens last triggers the post. Each later onFailure after initialization
     * posts again.
     */
    private void setUserData() {
        if (mUserData != null && mInitMark == INIT_ALL_DONE) {
            mHandler.sendEmptyMessage(SET_USER_DATA);
        }
    }

    /**
     * Moves the recognizer's user-data upload off the handler's thread onto an AsyncTask
     * background thread.
     */
    private class UserDataTask extends AsyncTask<String, Integer, Void> {
        private HashMap userData;

        public UserDataTask(HashMap userData) {
            this.userData = userData;
        }

        @Override
        protected Void doInBackground(String... userDataList) {
            if (mRecognizerTalk != null) {
                LogUtil.d(TAG, "setUserData");
                mRecognizerTalk.setUserData(userData);
            }
            return null;
        }
    }

    private void initHandler() {
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case SET_USER_DATA:
                    // Reads mUserData at handling time. If release() has set it to null by then,
                    // the task passes null to the recognizer, unless the recognizer is already
                    // gone, in which case it does nothing.
                    new UserDataTask(mUserData).execute();
                    break;
                default:
                    break;
                }
            };
        };
    }

    /**
     * current time, used in log output
     */
    private String getNowTime() {
        // Formats the current wall-clock time as, for example, "14:05:09.123" for the timing log
        // lines.
        Date dt = new Date();
        DateFormat df = null;
        df = new SimpleDateFormat("HH:mm:ss.SSS");
        return df.format(dt);
    }

    public void initIndependentSession() {
    }

    /**
     * The same flag both switches setScenario on and is passed to the session center as its
     * setNeedConvert option.
     */
    public void setIndependentSession(boolean isIndependentSession) {
        mIndependentSessionFlag = isIndependentSession;
        mSessionCenter.setNeedConvert(mIndependentSessionFlag);
    }

    /**
     * Passes the raw scenario to the session center as the origin service, and a mapped name to
     * the recognizer. For example "cn.gardario.website" becomes "webbrowser", and any unlisted
     * scenario is passed through unchanged. Nothing happens unless independent sessions are
     * enabled.
     */
    public void setScenario(String scenario) {
        if (mIndependentSessionFlag) {
            mCurrentSessionType = scenario;
            mSessionCenter.setOriginService(mCurrentSessionType);
            String curScenario = null;
            if ("cn.gardario.websearch".equals(mCurrentSessionType)
                    || "cn.gardario.website".equals(mCurrentSessionType)) {
                curScenario = "webbrowser";
            } else if ("cn.gardario.call".equals(mCurrentSessionType)) {
                curScenario = "call";
            } else if ("cn.gardario.sms".equals(mCurrentSessionType)) {
                curScenario = "sms";
            } else if ("cn.gardario.contact".equals(mCurrentSessionType)) {
                curScenario = "contact";
            } else {
                curScenario = mCurrentSessionType;
            }

            mRecognizerTalk.setScenario(curScenario);
        }
    }

    /*
     * phonemodelfileName : name of local file model, phoneModel : name of phone's model
     */
    public void setPhoneInfo(String phonemodelfileName, String phoneModel) {

        // Forwarded without a null check, so it must be called before release().
        mRecognizerTalk.setPhoneInfo(phonemodelfileName, phoneModel);
    }

    /*
     * mode : true -- farfield false -- near field
     */
    public void setFarFeild(boolean mode) {
        if (mRecognizerTalk != null) {
            mRecognizerTalk.setFarFeild(mode);
        }
    }

    public void setRecodingEnable(boolean enable) {
        if (mRecognizerTalk != null) {
            mRecognizerTalk.setRecodingEnable(enable);
        }
    }

    /**
     * Hands caller-supplied audio bytes to the recognizer; it is ignored after release().
     */
    public void setVoiceBuffer(byte[] buffer) {
        if (mRecognizerTalk != null) {
            mRecognizerTalk.setVoiceBuffer(buffer);
        }
    }

    /**
     * Release Session information.
     */
    public void releaseSession() {
        // Clears only the session center's state; the recognizer, the data model and mUserData are
        // left as they are.
        LogUtil.d(TAG, "releaseSession");
        if (mSessionCenter != null) {
            mSessionCenter.releaseSession();
        }
    }

}
