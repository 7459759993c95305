/*
 * Wraps a speech recognizer (RecognizerTalk), a dialogue session engine (SessionCenter) and a set
 * of local data components (DataModelCenter) behind one object that an app drives and listens to
 * through IVoiceAssistantListener. Recognizer callbacks are turned into JSON protocol strings and
 * pushed through setProtocal into the session engine, whose replies come back through
 * mSessionListener. Both directions also update mRecognizerType, which the next start() and
 * putCustomText use. The expected order is the constructor, setListener, init, then
 * start/stop/cancel, with release at the end. The recognizer and the data model each report
 * readiness into the mInitMark bit set, and collected user data reaches the recognizer only after
 * both have reported and the data model has delivered its data.
 */
package cn.gardario.vui.assistant;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.gardario.common.DataTool;
import cn.gardario.common.JsonTool;
import cn.gardario.common.net.Network;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.proguard.DataModelCenter;
import cn.gardario.proguard.SearchCallback;
import cn.gardario.proguard.RecognizerTalk;
import cn.gardario.proguard.SessionCenter;
import cn.gardario.proguard.SessionListener2;
import cn.gardario.vui.custom.ILocationGPSListener;
import cn.gardario.vui.custom.ILocationSearchByKeyListener;
import cn.gardario.vui.custom.IPoiSearchByGPSListener;
import cn.gardario.vui.custom.IPoiSearchByKeyListener;
import cn.gardario.vui.interfaces.AppSessionSource;
import cn.gardario.vui.interfaces.DataModelCenterListener;
import cn.gardario.vui.interfaces.ItemService;
import cn.gardario.vui.interfaces.ContactSearcher;
import cn.gardario.vui.interfaces.LocationOperate;
import cn.gardario.vui.interfaces.MemoService;
import cn.gardario.vui.interfaces.MemoSaver;
import cn.gardario.vui.interfaces.AudioService;
import cn.gardario.vui.interfaces.PoiSearchOperate;
import cn.gardario.vui.interfaces.PoiSearchExtOperate;
import cn.gardario.vui.interfaces.RefreshOperate;
import cn.gardario.vui.interfaces.QueryOperate;
import cn.gardario.vui.interfaces.ListService;
import cn.gardario.vui.modes.AudioMedia;
import cn.gardario.vui.modes.ContactInfo;
import cn.gardario.vui.modes.LocationInfo;
import cn.gardario.vui.modes.MemoInfo;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceAssistant {

	public static final String TAG = "VoiceAssistant";

	/**
	 * Plain strings for setNetMode, which forwards any non-empty value to the recognizer without
	 * checking it against these.
	 */
	public static final String NET_MODE_WIFI_ONLINE_ONLY = "WIFI_ONLINE_ONLY";
	public static final String NET_MODE_ONLINE_ONLY = "ONLINE_ONLY";
	public static final String NET_MODE_OFFLINE_ONLY = "OFFLINE_ONLY";
	public static final String NET_MODE_DEFAULT = "DEFAULT";
	/**
	 * A ready-made protocol in the same JSON shape that setProtocal accepts and passes to the
	 * session engine.
	 */
	public static final String BACK_PROTOCAL = "{\"service\":\"DOMAIN_KEY\",\"key\":\"back\"}";

	private DataModelCenter mDataModelCenter = null;
	private SessionCenter mSessionCenter = null;
	private RecognizerTalk mRecognizerTalk = null;
	/**
	 * Set by setIndependentSession; setCurrentSessionValue does nothing while it is false.
	 */
	private boolean mIndependentSessionFlag;
	private Context mContext = null;
	private String mCurrentSessionType;

	/**
	 * Recognition type given to the recognizer; starts as TYPE_COMMAND and is rewritten by
	 * setRecognizerType from every protocol seen in either direction.
	 */
	private String mRecognizerType = "TYPE_COMMAND";

	private IVoiceAssistantListener mVoiceAssistantListener = null;
	private LocationOperate mLocationOperate = null;

	/**
	 * Bit flags ORed into mInitMark by initDone; INIT_ALL_DONE is 0x01 | 0x02 = 0x03, reached only
	 * when both the recognizer and the data model have reported.
	 */
	private static final int INIT_RECOGNIZERTLAK_DONE = 0x01;
	private static final int INIT_DATAMODEL_DONE = 0x02;
	private static final int INIT_ALL_DONE = INIT_RECOGNIZERTLAK_DONE
			| INIT_DATAMODEL_DONE;

	/**
	 * Scene name and parameter set by setScenario and setScenarioparam, pushed to the recognizer
	 * in start() and again in the onCancel callback.
	 */
	private String mScene = "";
	private String mSceneparam = "";

	private int mInitMark = 0x00;
	/**
	 * Latest user data built by the data model's onDataDone; it is null until then, which keeps
	 * setUserData from sending anything.
	 */
	private HashMap mUserData = null;
	/**
	 * Created in initHandler with the no-argument Handler constructor, so it is bound to the
	 * Looper of the thread that constructs this object.
	 */
	private Handler mHandler;
	private static final int SET_USER_DATA = 0;

	/**
	 * Set just before an error-triggered cancelTalk, so that the next onReady callback is
	 * swallowed once.
	 */
	private boolean isCanceling = false;

	/**
	 * Receives the session engine's output: each message updates the recognizer type, an error
	 * reply aborts the current talk, and the message is then passed to onSessionProtocal when a
	 * listener is set.
	 */
	private SessionListener2 mSessionListener = new SessionListener2() {

		public void onSessionMessage(String message, String responseId,
				String sendId) {
			Log.e("Protocal", message);
			setRecognizerType(message);

			// Error detection is a plain substring test for either "errorcode" or "error_code" as
			// a quoted key anywhere in the message; a match cancels recording, but the message is
			// still forwarded below.
			if (message != null
					&& !message.equals("")
					&& (message.contains("\"errorcode\"") || message
							.contains("\"error_code\""))) {
				if (mRecognizerTalk != null) {
					isCanceling = true;
					mRecognizerTalk.cancelTalk();
				}
			}

			if (mVoiceAssistantListener != null) {
				mVoiceAssistantListener.onSessionProtocal(message);
			}
		}

	};

	/**
	 * Maps the recognizer's callbacks onto listener events and protocol strings; each listener
	 * call is skipped when no listener has been set.
	 */
	private SearchCallback mRecognizerTalkListener = new SearchCallback() {

		@Override
		public void onCode(int arg0) {
			if (mVoiceAssistantListener != null) {
				mVoiceAssistantListener.onVolumeUpdate(arg0);
			}
		}

		@Override
		public void onTimeout() {

			LogUtil.d(TAG, "onTalkStop");

			if (mVoiceAssistantListener != null) {
				mVoiceAssistantListener.onStop();
			}

		}

		@Override
		public void onCancel() {
			LogUtil.d(TAG, "onTalkStart");

			// The talk type is reapplied here from mRecognizerType, which the last protocol may
			// have changed since start().
			mRecognizerTalk.setTalkType(mRecognizerType);

			if (mVoiceAssistantListener != null) {
				mVoiceAssistantListener.onStart();

				LogUtil.d(TAG, "mScene:" + mScene + ":mSceneparam:"
						+ mSceneparam);
				// The scene is only reapplied when a listener is set, because these calls sit
				// inside the null check.
				mRecognizerTalk.setScreenName(mScene);
				mRecognizerTalk.setScreenParam(mSceneparam);
			}
		}

		@Override
		public void onTextResult(String arg0) {

			LogUtil.d(TAG, "onTalkResult");

			if (mVoiceAssistantListener != null) {
				mVoiceAssistantListener.onResult(arg0);
			}

			// Raw recognized text is substituted for {0} in a DOMAIN_RECOGNIZER protocol and sent
			// through setProtocal, so text results take the same path as protocols delivered by
			// onLatResult.
			setProtocal(DataTool.formatString(
					"{\"service\":\"DOMAIN_RECOGNIZER\",\"message\":\"{0}\"}",
					arg0));
		}

		@Override
		public void onLatResult(String protocol) {
			LogUtil.d(TAG, "onTalkProtocal");

			setProtocal(protocol);
		}

		@Override
		public void onError(ErrorUtil result) {
			LogUtil.d(TAG, "onTalkError");

			String cmdError = "{\"service\":\"DOMAIN_ERROR\",\"unsupportText\":\"{0}\",\"errorcode\":\"{1}\"}";

			// Calls onTimeout first, so the listener receives onStop before the error protocol is
			// processed.
			onTimeout();

			// The message and code fill {0} and {1}; the resulting protocol carries an "errorcode"
			// key, the same key mSessionListener looks for in session replies.
			setProtocal(DataTool.formatString(cmdError, result.message,
					result.code));

		}

		@Override
		public void onReady() {
			LogUtil.d(TAG, "onTalkCancel");
			// a cancel triggered by an error protocol is not reported to the listener
			if (isCanceling) {
				isCanceling = false;
				return;
			}

			if (mVoiceAssistantListener != null) {
				mVoiceAssistantListener.onCancel();
			}
		}

		@Override
		public void onClear() {
			LogUtil.d(TAG, "onTalkRecordingStart");
			if (mVoiceAssistantListener != null) {
				mVoiceAssistantListener.onRecordingStart();
			}
		}

		@Override
		public void onUserDataCompile() {
			LogUtil.d(TAG, "onUserDataCompile");
		}

		@Override
		public void onUserDataCompileDone() {
			LogUtil.d(TAG, "onUserDataCompileDone");
		}

		@Override
		public void onRecordingStop() {
			LogUtil.d(TAG, "onRecordingStop");

			if (mVoiceAssistantListener != null) {
				mVoiceAssistantListener.onRecordingStop();
			}
		}

		@Override
		public void onInitDone() {
			LogUtil.d(TAG, "RecognizerTalk onInitDone");
			// Sets the recognizer's bit; the assistant counts as ready only once the data model's
			// onInitDone has set the other one.
			initDone(VoiceAssistant.INIT_RECOGNIZERTLAK_DONE);
		}

		@Override
		public void onDataDone() {
			LogUtil.d(TAG, "RecognizerTalk onDataDone");

			if (mVoiceAssistantListener != null) {
				mVoiceAssistantListener.onDataDone();
			}
		}

		@Override
		public void onCityResult(String cityCode) {

		}
	};


	/**
	 * This setter and the three below forward a search listener to the data model, doing nothing
	 * if either the data model or the listener is null.
	 */
	public void setLocationGPSListener(ILocationGPSListener gpsListener) {
        if ((this.mDataModelCenter != null) && (gpsListener != null)) {
        	this.mDataModelCenter.setGpsListener(gpsListener);
        }
    }

    public void setPoiSearchByGPSListener(IPoiSearchByGPSListener gpsListener) {
        if (this.mDataModelCenter != null && gpsListener != null) {
            this.mDataModelCenter.setPoiGpsListener(gpsListener);
        }
    }

    public void setPoiSearchByKeyListener(IPoiSearchByKeyListener keyListener) {
        if (this.mDataModelCenter != null && keyListener != null) {
            this.mDataModelCenter.setPoiKeyListener(keyListener);
        }
    }

    public void setLocationSearchByKeyListener(
            ILocationSearchByKeyListener keyListener) {
        if (this.mDataModelCenter != null && keyListener != null) {
            this.mDataModelCenter.setLocationSearchListener(keyListener);
        }
    }

	/**
	 * Reads the session engine's module status map, logs every entry and hands the map to the data
	 * model's applyConfig; an empty map is not applied. It runs at the end of the constructor,
	 * after the session config asset has been read.
	 */
	private void getSupportedModule() {

		if (mDataModelCenter != null) {

			LogUtil.i(TAG, "getSupportedModule");
			HashMap map = new HashMap();
			if (mSessionCenter != null) {
				synchronized (map) {
					map = mSessionCenter.getStatusMap();
					LogUtil.i(TAG, "SupportedModule map size = " + map.size());
					for (Iterator localIterator = map.entrySet().iterator(); localIterator
							.hasNext();) {
						Map.Entry localEntry = (Map.Entry) localIterator.next();
						LogUtil.i(TAG, "key=" + (String) localEntry.getKey()
								+ "--value=" + localEntry.getValue());
					}
					if (map != null && map.size() > 0) {
						mDataModelCenter.applyConfig(map);
					}
				}
			}
		}

	}

	/**
	 * Builds the three collaborators and wires the recognizer callbacks but does not initialise
	 * them; init() must follow before start(). PrivatePreference.init has to run before the
	 * "nlu_version" value is written.
	 */
	public VoiceAssistant(Context context) {
		mContext = context;

		PrivatePreference.init(mContext);
		PrivatePreference.setValue("nlu_version", "2.0");

		mDataModelCenter = new DataModelCenter();
		mSessionCenter = new SessionCenter(mSessionListener);

		// A missing or unreadable session.mg asset is only printed, and construction goes on
		// without the config having been loaded.
		try {
			InputStream protocolStrem = context.getAssets().open("session.mg");
			mSessionCenter.loadConfig(protocolStrem);

	} catch (IOException e) {
		e.printStackTrace();
	}

		LogUtil.i(TAG, "VoiceAssistant Recognizer startTime:" + getNowTime());

		mRecognizerTalk = new RecognizerTalk(mContext);

		mRecognizerTalk.setTalkListener(mRecognizerTalkListener);

		LogUtil.i(TAG, "VoiceAssistant Recognizer endTime:" + getNowTime());

		getSupportedModule();
		initHandler();

	}

	/**
	 * Starts recognizer and data model initialisation, each of which later reports through its own
	 * onInitDone into initDone. The data listener is attached before initComponents and initAll,
	 * so callbacks they raise find it in place. Each getComponentData result is cast to the
	 * handler interface the session engine expects, so a component of another type fails here with
	 * ClassCastException.
	 */
	public void init() {

		LogUtil.i(TAG, "VoiceAssistant SessionCenter startTime:" + getNowTime());
		mRecognizerTalk.init();
		mDataModelCenter.setDataListener(mDataModelCenterListener);
		mDataModelCenter.initComponents(mContext);

		mSessionCenter
				.setTelephonyHandler((ContactSearcher) mDataModelCenter
						.getComponentData("CONTACT"));

		mSessionCenter.setAppHandler((AppSessionSource) mDataModelCenter
				.getComponentData("APP"));

		mSessionCenter.setIgnoredHandler((MemoSaver) mDataModelCenter
					.getComponentData("MEMO"));

		mSessionCenter.setLocationHandler((LocationOperate) mDataModelCenter
					.getComponentData("LOCATION"));

		mSessionCenter
				.setMusicHandler((PoiSearchOperate) mDataModelCenter
						.getComponentData("MUSIC"));

		mSessionCenter
				.setLocalSearchHandler((PoiSearchExtOperate) mDataModelCenter
						.getComponentData("POI"));

		mSessionCenter.setStockHandler((RefreshOperate) mDataModelCenter
					.getComponentData("STOCK"));

		mSessionCenter.setWeatherHandler((QueryOperate) mDataModelCenter
				.getComponentData("WEATHER"));

		LogUtil.i(TAG, "VoiceAssistant SessionCenter endTime:" + getNowTime());

		LogUtil.i(TAG, "VoiceAssistant DataModelCenter startTime:"
				+ getNowTime());

		// Cached for start(), which uses it to fill in the location when no default city is
		// stored.
		mLocationOperate = (LocationOperate) mDataModelCenter
				.getComponentData("LOCATION");
		mDataModelCenter.initAll();

		LogUtil.i(TAG, "VoiceAssistant DataModelCenter endTime:"
				+ getNowTime());

	}


	/**
	 * Reads the stored "default_city" and falls back to the last known location only when that
	 * value is empty, taking its city, longitude and latitude. With a stored city, latitude and
	 * longitude stay empty strings; with none and a known last location, the talk starts with that
	 * location's city and coordinates.
	 */
	public void start() {
		String longitude = "";
		String latitude = "";
		String city = PrivatePreference.getValue("default_city", "");
		LogUtil.d(TAG, "default_city == " + city);

		if ((city == null || city.equals("")) && mLocationOperate != null) {

			LocationInfo location = mLocationOperate
					.getLastLocation();
			if (location != null && city.equals("")) {
				longitude = String.valueOf(location.getLongitude());
				latitude = String.valueOf(location.getLatitude());
				city = location.getCity();
			}

		}

		LogUtil.d(TAG, "mScren:" + mScene + ":mScrenparam:" + mSceneparam);
		// Scene values are reapplied on each start, since setScenario may have changed them
		// between talks.
		mRecognizerTalk.setScreenName(mScene);
		mRecognizerTalk.setScreenParam(mSceneparam);

		mRecognizerTalk.startTalk(mRecognizerType, latitude, longitude, city);
	}

	public void stop() {
		mRecognizerTalk.stopTalk();
	}

	/**
	 * Resets the session engine before cancelling the recognizer; if the recognizer answers with
	 * onReady, that reaches the listener as onCancel, since isCanceling stays false on this path.
	 */
	public void cancel() {
		if (mSessionCenter != null) {
			mSessionCenter.reset();
		}

		if (mRecognizerTalk != null) {
			mRecognizerTalk.cancelTalk();
		}
	}

	public void setListener(IVoiceAssistantListener l) {
		mVoiceAssistantListener = l;
	}

	public IDataControl getDataControl() {
		return mDataControl;
	}

	/**
	 * Entry point for every protocol, whether from the recognizer callbacks or from the app. It
	 * updates the recognizer type, echoes the protocol to the listener, then hands it to the
	 * session engine with whether a network connection exists at this moment.
	 */
	public void setProtocal(String protocol) {
		setRecognizerType(protocol);

		if (mVoiceAssistantListener != null) {
			mVoiceAssistantListener.onProtocal(protocol);
		}

		boolean bool = Network.hasNetWorkConnect();
		mSessionCenter.putProtocol(protocol, bool);
	}

	/**
	 * Protocols that fail to parse or lack a "type" key leave the current type unchanged. Matching
	 * is by prefix after trimming, tried in order, so "INPUT_APP_NAME" gives TYPE_APP,
	 * "CONFIRM_CALL" gives TYPE_CONFIRM, and an unmatched type resets to TYPE_COMMAND.
	 */
	private void setRecognizerType(String protocal) {

		JSONObject jsonObject = JsonTool
				.parseToJSONObject(protocal);

		if (jsonObject != null) {

			if (jsonObject.has("type")) {
				String jsonValue = JsonTool.getJsonValue(jsonObject, "type", "");
				String type = jsonValue == null ? "" : jsonValue.trim();

				if (type.startsWith("INPUT_CONTACT")) {
					mRecognizerType = "TYPE_CONTACT";
				} else if (type
						.startsWith("INPUT_APP")) {
					mRecognizerType = "TYPE_APP";
				} else if (type
						.startsWith("INPUT_FREETEXT")) {
					mRecognizerType = "TYPE_FREETEXT";
				} else if (type.startsWith("CONFIRM")) {
					mRecognizerType = "TYPE_CONFIRM";
				} else {
					mRecognizerType = "TYPE_COMMAND";
				}

			}

		}

	}

	public void setVadEnable(boolean vadenable) {
		if (mRecognizerTalk != null) {
			mRecognizerTalk.setAutoStop(vadenable);
		}

	}

	public void setVadTimeout(int timeout) {
		if (mRecognizerTalk != null) {
			mRecognizerTalk.setRecognizerParams(timeout, 1000);
		}
	}
	
	public void setRecordingTimeout(int timeout) {
		if (mRecognizerTalk != null) {
			mRecognizerTalk.setRecordingTimeout(timeout);
		}
	}

	public void setNetMode(String netMode) {
		LogUtil.d(TAG, "setNetMode= " + netMode + " mRecognizerTalk = "
				+ mRecognizerTalk);
		if (mRecognizerTalk != null && !TextUtils.isEmpty(netMode)) {
			mRecognizerTalk.setNetMode(netMode);
		}
	}

	public void setLanguage(String strLanguage) {
		LogUtil.d(TAG, "setLanguage= " + strLanguage);
		if (mRecognizerTalk != null) {
			mRecognizerTalk.setCity(strLanguage);
		}
	}

	/**
	 * Custom text is tagged with the current recognizer type, so the result depends on the last
	 * protocol seen.
	 */
	public void putCustomText(String customList) {
		if (mRecognizerTalk != null) {
			mRecognizerTalk.putCustomText(mRecognizerType, customList);
		}
	}

	/**
	 * This getter and the ones below expose recognizer operators as plain Object and return null
	 * when there is no recognizer; callers cast them themselves.
	 */
	public Object getOperate(String name) {
		if (mRecognizerTalk != null) {
			return (Object) mRecognizerTalk.getOperator(name);
		}

		return null;
	}

	public Object getControlOperate() {
		if (mRecognizerTalk != null) {
			return (Object) mRecognizerTalk.getControlOperator();
		}

		return null;
	}

	public Object getServerOperate() {
		if (mRecognizerTalk != null) {
			return (Object) mRecognizerTalk.getServerOperator();
		}

		return null;
	}

	public Object getWakeupOperate() {
		if (mRecognizerTalk != null) {
			return (Object) mRecognizerTalk.getWakeupOperator();
		}

		return null;
	}

	public Object getNewChannelOperate() {
		if (mRecognizerTalk != null) {
			return (Object) mRecognizerTalk.getNewChannelOperator();
		}

		return null;
	}

	public String getType() {
		if (mRecognizerTalk != null) {
			return mRecognizerTalk.getVuiType();
		}

		return "";
	}

	/**
	 * Returns the session engine's online or offline domain list, or null if there is no session
	 * engine.
	 */
	public ArrayList getSupportList(boolean online) {
		if (mSessionCenter != null) {
			if (online) {
				return mSessionCenter.getOnlineDomains();
			} else {
				return mSessionCenter.getOfflineDomains();
			}
		}

		return null;
	}

	/**
	 * Expects data to be a JSON array string of grammar entries; if it does not parse, the error
	 * is printed and nothing is passed to the recognizer.
	 */
	public void setCustomUserData(boolean isAddDefaultCommands, String data) {
		LogUtil.i(TAG, "setCustomUserData :supportSystemCommand: "
				+ isAddDefaultCommands);
		try {
			JSONArray jsonArray = new JSONArray(data);
			mRecognizerTalk.setCustomData(isAddDefaultCommands,
					getGrammerData(jsonArray));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accumulates readiness bits; when both are present it notifies the listener and tries to send
	 * user data. Because ORing is idempotent, a bit reported again after 0x03 is reached fires
	 * onInitDone and setUserData again.
	 */
	private void initDone(int mark) {
		mInitMark |= mark;

		if (mInitMark == INIT_ALL_DONE) {
			if (mVoiceAssistantListener != null)
				mVoiceAssistantListener.onInitDone();

			setUserData();
		}
	}

	/**
	 * Joins array items with ";", for example ["play","start"] gives "play;start"; a null or empty
	 * array gives "".
	 */
	private String getFormatString(JSONArray commands) {
		String str = "";
		if (commands != null) {
			int len = commands.length();
			for (int i = 0; i < len; i++) {
				try {
					if (i != 0) {
						str += ";";
					}
					str += commands.getString(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return str;
	}

	/**
	 * Turns grammar entries into a map keyed by "operator;operands", with the joined commands as
	 * the value. For example {"operator":"open","operands":"camera","command":["open
	 * camera","launch camera"]} becomes "open;camera" -> "open camera;launch camera"; without
	 * "operands" the key is "open;". An entry missing "operator" or "command" throws
	 * JSONException, which is printed and skips only that entry; an empty operator or command list
	 * is logged and skipped; a later entry with the same key replaces the earlier one.
	 */
	private HashMap getGrammerData(JSONArray jsonArr) {

		LogUtil.d(TAG, "getGrammerData:data " + jsonArr);

		HashMap mMap = new HashMap();
		String operate = "";
		String operands = "";
		JSONArray commands = null;
		JSONObject jsonObj;
		if (jsonArr != null) {
			int length = jsonArr.length();
			for (int i = 0; i < length; i++) {
				try {
					jsonObj = jsonArr.getJSONObject(i);

					operate = jsonObj.getString("operator");
					commands = jsonObj.getJSONArray("command");

					if (!TextUtils.isEmpty(operate) && commands != null
							&& commands.length() != 0) {
						if (jsonObj.has("operands")) {
							operands = jsonObj.getString("operands");
						} else {
							operands = "";
						}

						mMap.put(
								operate + ";" + operands,
								getFormatString(commands));

					} else {
						LogUtil.e(TAG, "JSON object:" + jsonObj
								+ " operator or command empty!");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			LogUtil.e(TAG, "Param jsonArr " + " null!");
		}

		LogUtil.d(TAG, mMap.toString());

		return mMap;
	}

	/**
	 * Releases the recognizer and all data components; the session engine is left as it is.
	 */
	public void release() {

		if (mRecognizerTalk != null) {
			mRecognizerTalk.release();
		}

		if (mDataModelCenter != null) {
			mDataModelCenter.releaseAll();
		}

	}

	public void onStart() {
		if (mDataModelCenter != null) {
			mDataModelCenter.stopAll();
		}
	}

	public void onStop() {
		if (mDataModelCenter != null) {
			mDataModelCenter.destroyAll();
		}
	}

	/**
	 * Data model callbacks: onInitDone sets the data model's readiness bit, and onDataDone gathers
	 * user data for the recognizer.
	 */
	private DataModelCenterListener mDataModelCenterListener = new DataModelCenterListener() {

		@Override
		public void onInitDone() {
			LogUtil.d(TAG, "DataModel onInitDone");

			initDone(VoiceAssistant.INIT_DATAMODEL_DONE);
		}

		@Override
		public void onDataDone() {
			// Builds a fresh map holding "Contact" and "Apps" only when those lists are non-empty,
			// plus "Song", "Singer" and "Album" from the current audio media whenever the music
			// component exists. It then replaces mUserData and calls setUserData, which sends it
			// at once if initialisation has completed, and otherwise initDone sends it later.
			LogUtil.d(TAG, "DataModel onDataDone");

			ItemService contactService = (ItemService) mDataModelCenter
					.getComponent("CONTACT");

			ListService appService = (ListService) mDataModelCenter
					.getComponent("APP");

			AudioService musicService = (AudioService) mDataModelCenter
					.getComponent("MUSIC");

			HashMap userData = new HashMap();

			if (contactService != null) {
				List contactList = contactService.getItems();
				if (null != contactList && contactList.size() > 0) {
					userData.put("Contact",
							contactService.getItems());
				}
			}

			if (appService != null) {
				List appsList = appService.getList();
				if (null != appsList && appsList.size() > 0) {
					userData.put("Apps",
							appService.getList());
				}
			}

			if (musicService != null) {
				AudioMedia songMediainfo = musicService.getAudioMedia();
				userData.put("Song",
						songMediainfo.getMediaTitle());
				userData.put("Singer",
						songMediainfo.getMediaArtist());
				userData.put("Album",
						songMediainfo.getMediaAlbum());
			}

			mUserData = userData;
			setUserData();
		}
	};

	/**
	 * Data access handed out by getDataControl; each method looks up its component on every call
	 * and returns false, 0, null or -1 when that component is absent.
	 */
	private IDataControl mDataControl = new IDataControl() {
		// memo

		@Override
		public boolean updateMemo(MemoInfo memo) {
			MemoService memoService = (MemoService) mDataModelCenter
					.getComponent("MEMO");
			if (memoService != null) {
				return memoService.saveMemo(memo);
			}
			return false;
		}

		@Override
		public boolean markMemoGoOff(int id) {
			MemoService memoService = (MemoService) mDataModelCenter
					.getComponent("MEMO");
			if (memoService != null) {
				return memoService.markDone(id);
			}
			return false;
		}

		@Override
		public int getToDoMemoCount(long time) {
			MemoService memoService = (MemoService) mDataModelCenter
					.getComponent("MEMO");
			if (memoService != null) {
				return memoService.deleteMemo(time);
			}
			return 0;
		}

		@Override
		public Cursor getMemoCursor(String args, String order) {
			MemoService memoService = (MemoService) mDataModelCenter
					.getComponent("MEMO");
			if (memoService != null) {
				return memoService.queryMemos(args, order);
			}
			return null;
		}

		@Override
		public MemoInfo getMemo(int id) {
			MemoService memoService = (MemoService) mDataModelCenter
					.getComponent("MEMO");
			if (memoService != null) {
				return memoService.getMemo(id);
			}
			return null;
		}

		@Override
		public boolean deleteMomo(int id) {
			MemoService memoService = (MemoService) mDataModelCenter
					.getComponent("MEMO");
			if (memoService != null) {
				return memoService.isMemoExpired(id);
			}
			return false;
		}

		// Unlike the memo methods above, this one uses the MEMO component data, cast to MemoSaver,
		// rather than the MEMO component.
		@Override
		public long insertMemo(MemoInfo memo) {
			MemoSaver memoService = (MemoSaver) mDataModelCenter
					.getComponentData("MEMO");
			if (memoService != null) {
				return memoService.insertMemo(memo);
			}
			return -1;
		}

		@Override
		public ContactInfo searchContactsByNumber(String number) {
			ContactSearcher contactSearcher = (ContactSearcher) mDataModelCenter
					.getComponentData("CONTACT");
			if (contactSearcher != null)
				return contactSearcher.findByNumber(number);
			else
				return null;
		}
	};

	/**
	 * Sends only when both conditions hold, so whichever of initDone or onDataDone runs last
	 * triggers delivery; the work is posted to mHandler rather than done in place.
	 */
	private void setUserData() {
		LogUtil.d(TAG, "setUserData");

		if (mUserData != null && mInitMark == INIT_ALL_DONE) {
			mHandler.sendEmptyMessage(SET_USER_DATA);
		}
	}

	/**
	 * On SET_USER_DATA, starts a UserDataTask with mUserData as it stands when the message is
	 * handled, so a newer map stored in between is the one sent.
	 */
	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case SET_USER_DATA:
					new UserDataTask(mUserData).execute();
					break;
				}
			}
		};
	}

	/**
	 * Runs the recognizer's setUserData on an AsyncTask background thread, off the handler's
	 * thread.
	 */
	private class UserDataTask extends AsyncTask<String, Void, Void> {

		private HashMap userData;

		public UserDataTask(HashMap userData) {
			this.userData = userData;
		}

		@Override
		protected Void doInBackground(String... Msg) {
			if (mRecognizerTalk != null) {
				LogUtil.d(TAG, "setUserData");
				mRecognizerTalk.setUserData(userData);
			}

			return null;
		}

	}

	private String getCurrentTime() {
		Date date = new Date();

		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS");

		return format.format(date);
	}

	/**
	 * Current wall-clock time as HH:mm:ss.SSS, used to timestamp the initialisation log lines.
	 */
	private String getNowTime() {
		Date date2 = new Date();

		SimpleDateFormat format2 = new SimpleDateFormat("HH:mm:ss.SSS");

		return format2.format(date2);
	}

	public void initIndependentSession() {

	}

	/**
	 * Stores the flag that gates setCurrentSessionValue and passes it to the session engine as
	 * well.
	 */
	public void setIndependentSession(boolean isIndependentSessionFlag) {
		mIndependentSessionFlag = isIndependentSessionFlag;
		mSessionCenter.setIndependentSession(mIndependentSessionFlag);
	}

	/**
	 * Sets the session engine's current service and derives a recognizer custom id: the web search
	 * and web site services both map to "webbrowser", call, sms and contact map to their short
	 * names, and any other value is passed through unchanged. The whole call is ignored while the
	 * independent flag is false.
	 */
	public void setCurrentSessionValue(String str) {
		if (mIndependentSessionFlag == true) {
			mCurrentSessionType = str;
			mSessionCenter.setCurrentService(mCurrentSessionType);
			String customId = null;
			if ("cn.gardario.websearch".equals(mCurrentSessionType)||
				"cn.gardario.website".equals(mCurrentSessionType)) {
				customId = "webbrowser";
			} else if ("cn.gardario.call".equals(mCurrentSessionType)) {
				customId = "call";
			} else if ("cn.gardario.sms".equals(mCurrentSessionType)) {
				customId = "sms";
			} else if ("cn.gardario.contact".equals(mCurrentSessionType)){
				customId = "contact";
			} else{
				customId =mCurrentSessionType;
			}
			mRecognizerTalk.setCustomId(customId);

		}
	}

	/**
	 * Sets the custom id directly, regardless of the independent-session flag.
	 */
	public void setPrioritySessionValue(String str) {
		mRecognizerTalk.setCustomId(str);
	}

	public void setPhoneInfo(String str, String str1) {
		mRecognizerTalk.setGrammarParam(str, str1);
	}
	
	public void setFarFeild(boolean iEnable) {
		if (mRecognizerTalk != null) {
			mRecognizerTalk.setFarField(iEnable);  
		}
    }

	public void setRecodingEnable(boolean enable) {
		if (mRecognizerTalk != null) {
			mRecognizerTalk.setNoiseSuppress(enable);
		}
	}

	/**
	 * Feeds a caller-supplied audio buffer straight to the recognizer.
	 */
	public void setVoiceBuffer(byte[] adpcmData) {
		if (mRecognizerTalk != null) {
			mRecognizerTalk.feedAudio(adpcmData);
		}
	}


	/**
	 * Stored only; it takes effect at the next start() or onCancel callback.
	 */
	public void setScenario(String scene) {
		mScene = scene;
	}

	public void setScenarioparam(String message) {
		mSceneparam = message;
	}
}
