/*
 * Turns JSON protocol text, an array of objects each carrying a service and an optional code, into
 * Request objects and routes them to BaseSession instances that it creates or keeps as the current
 * session. loadConfig fills the online, offline and UI-handle domain lists, and isRecognizable
 * checks those lists on every request; until loadConfig has run, every entry with a service
 * becomes an UnsupportedRequest and createSession builds UnsupportedSession. putProtocol records
 * the input and, when independent-session mode is on, rewrites it through resolveProtocol. It then
 * builds requests with getModes and createMode, picks one and hands it to dispatch. currentSession
 * is the shared state: dispatch and putProtocol replace it, and the shared sessionListener clears
 * it when a session ends, logging each result and passing it on to the caller's SessionListener2.
 */
package cn.gardario.proguard;

import cn.gardario.common.JsonTool;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SessionPreference;
import cn.gardario.vui.interfaces.AppSessionSource;
import cn.gardario.vui.interfaces.ContactSearcher;
import cn.gardario.vui.interfaces.LocationOperate;
import cn.gardario.vui.interfaces.MemoSaver;
import cn.gardario.vui.interfaces.PoiSearchExtOperate;
import cn.gardario.vui.interfaces.PoiSearchOperate;
import cn.gardario.vui.interfaces.QueryOperate;
import cn.gardario.vui.interfaces.RefreshOperate;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话管理类，用来处理各种协议数据，并交给相应的会话处理
 * 
 */
public class SessionCenter {
	/**
	 * Every protocol string given to putProtocol is added here in arrival order, including null,
	 * before any rewriting.
	 */
	private ArrayList protocolLog = new ArrayList();
	/**
	 * Every result string reported through sessionListener.onSessionResult is appended here.
	 */
	private ArrayList responseLog = new ArrayList();
	/**
	 * The session that receives follow-up requests. It is set by dispatch and by the
	 * multiple-domain branch of putProtocol, cleared by onSessionEnd, and also cleared when none
	 * of several requests is recognizable.
	 */
	private BaseSession currentSession = null;
	/**
	 * Keys have the form "service" or "service,code" and come from config entries with online ==
	 * 1. For example, {"service":"cn.gardario.map","code":"ROUTE","online":1} adds
	 * "cn.gardario.map,ROUTE". isRecognizable consults this list when hasNetWork is true.
	 */
	private ArrayList onlineDomains = new ArrayList();
	/**
	 * Same key form as onlineDomains, filled from entries with offline == 1 and consulted when
	 * hasNetWork is false.
	 */
	private ArrayList offlineDomains = new ArrayList();
	/**
	 * Keys of entries with ui_handle == 1. dispatch also looks for the key
	 * "cn.gardario.uiprotocal" here to decide whether requests go out through outputUiProtocol
	 * instead of a ModeSession.
	 */
	private ArrayList uiHandleDomains = new ArrayList();
	/**
	 * Maps capability names (contact, location, application, weather, stock, memo) to 1 or 0; it
	 * is rebuilt by updateStatusMap.
	 */
	private HashMap statusMap = new HashMap();
	/**
	 * The handler fields from here down to stockHandler are read only inside createSession, so a
	 * setter takes effect for sessions created after it is called.
	 */
	private ContactSearcher telephonyHandler = null;
	private AppSessionSource appHandler = null;
	private LocationOperate locationHandler;// 位置信息获取接口
	private PoiSearchOperate musicHandler;// 音乐操作接口

	private PoiSearchExtOperate localSearchHandler;
	private QueryOperate weatherHandler;
	private RefreshOperate stockHandler;
	/**
	 * When true, putProtocol passes input through resolveProtocol, every session from
	 * createSession is muted, and a "back" key opens ModeSession(5).
	 */
	private boolean independentSession;
	/**
	 * The service that resolveProtocol rewrites incoming protocols toward.
	 */
	private String currentService;
	/**
	 * One listener instance is handed to every session created here, so all results flow through
	 * recordResponse and then to callback.
	 */
	private SessionListener sessionListener = new SessionListener() {

		@Override
		public void onSessionEnd() {
			// With currentSession null, the next dispatch starts without context and builds a
			// fresh session for whatever domain arrives.
			currentSession = null;
		}

		@Override
		public void onSessionResult(String data, String domain, String mode) {
			// The result is logged before the null check, so responseLog holds it even when no
			// callback was given.
			recordResponse(data);
			if(callback!=null)callback.onSessionResult(data, domain, mode);
		}
	};

	// sessioncenter 对外的接口和输出结果
	private SessionListener2 callback = null;

	/**
	 * 构造方法
	 * 
	 * @param listener
	 *            会话结果回调接口
	 */
	public SessionCenter(SessionListener2 listener) {
		// Preferences are initialised before anything reads SessionPreference fields, such as
		// multipleDomainMode in putProtocol or the domain keys in updateStatusMap.
		SessionPreference.init();
		this.callback=listener;
	}

	/**
	 * 设置本地可识别pattern 离线能力、在线能力、UI能力配置文件
	 * 
	 */
	public void loadConfig(InputStream pathName) {
		// A null stream returns before the built-in domains are registered, so the domain lists
		// stay as they were.
		if(pathName==null) return ;
		BufferedReader bufferedReader = null;
		StringBuilder fileData = new StringBuilder();
		try {
			// Lines are read as UTF-8 and joined without separators, because readLine drops the
			// line breaks. The file must therefore still be valid JSON once its lines are
			// concatenated.
			InputStreamReader fileReader = new InputStreamReader(pathName,
					"utf-8");
			bufferedReader = new BufferedReader(fileReader);
			String str = null;
			while ((str = bufferedReader.readLine()) != null) {
				fileData.append(str);
			}
			fileReader.close();
			fileReader = null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Each built-in entry has online and offline set to 1 and an empty code. Their keys are
		// therefore the bare service names, and they count as recognizable with or without
		// network.
		String RECOGNIZER = "{\"service\":\"DOMAIN_RECOGNIZER\", \"code\":\"\", \"online\":1, \"offline\":1}";
		String UNSUPPORTED = "{\"service\":\"DOMAIN_LOCAL\", \"code\":\"\", \"online\":1, \"offline\":1}";
		// ERROR 以及其他的默认非UI处理
		String ERROR = "{\"service\":\"DOMAIN_ERROR\", \"code\":\"\", \"online\":1, \"offline\":1}";
		String SERVER_ERROR = "{\"service\":\"DOMAIN_SERVER_ERROR\", \"code\":\"\", \"online\":1, \"offline\":1}";
		// KEY 以及其他的默认非UI处理
		String KEY = "{\"service\":\"DOMAIN_KEY\", \"code\":\"\", \"online\":1, \"offline\":1}";
		// handinput 以及其他的默认非UI处理
		String HAND_INPUT = "{\"service\":\"DOMAIN_HAND_INPUT_CONTENT\", \"code\":\"\", \"online\":1, \"offline\":1}";
		// full voice 以及其他的默认非UI处理
		String FULL_VOICE = "{\"service\":\"DOMAIN_FULLVOICE\", \"code\":\"\", \"online\":1, \"offline\":1}";

		JSONObject recognizerJso = JsonTool.parseToJSONObject(RECOGNIZER);
		JSONObject noHandleJso = JsonTool.parseToJSONObject(UNSUPPORTED);
		JSONObject errorJso = JsonTool.parseToJSONObject(ERROR);
		JSONObject serverErrorJso = JsonTool.parseToJSONObject(SERVER_ERROR);
		JSONObject KeyErrorJso = JsonTool.parseToJSONObject(KEY);
		JSONObject HandInputErrorJso = JsonTool.parseToJSONObject(HAND_INPUT);
		JSONObject FullVoiceErrorJso = JsonTool.parseToJSONObject(FULL_VOICE);
		// If the stream could not be read, fileData is empty and only the built-in domains are
		// registered. A null parse result is replaced by an empty array.
		JSONArray jsonArray = JsonTool.parseToJSONOArray(fileData
				.toString());
		if (jsonArray == null) {
			jsonArray = new JSONArray();
		}
		// The built-ins are appended after the file's own entries. Since the lists are ArrayLists,
		// a second loadConfig call adds every key again; contains still answers correctly.
		jsonArray.put(noHandleJso);
		jsonArray.put(recognizerJso);
		jsonArray.put(errorJso);
		jsonArray.put(serverErrorJso);
		jsonArray.put(KeyErrorJso);
		jsonArray.put(HandInputErrorJso);
		jsonArray.put(FullVoiceErrorJso);

		JSONObject jsonObj;
		// Each entry contributes one key to any combination of the three lists, depending on its
		// flags.
		for (int i = 0; i < jsonArray.length(); i++) {
			jsonObj = JsonTool.getJSONObject(jsonArray, i);
			String service = JsonTool.getJsonValue(jsonObj, "service");
			String code = JsonTool.getJsonValue(jsonObj, "code");
			// Missing online, offline or ui_handle fields default to 0, so an entry without flags
			// is registered nowhere.
			int online = JsonTool.getJsonValue(jsonObj, "online", 0);
			int offline = JsonTool.getJsonValue(jsonObj, "offline", 0);
			int ui_hanldeflag = JsonTool.getJsonValue(jsonObj, "ui_handle", 0);
			StringBuilder sb = new StringBuilder();
			sb.append(service);
			// With an empty or missing code the key is just the service. For example,
			// {"service":"cn.gardario.weather","code":"","online":1} adds "cn.gardario.weather" to
			// onlineDomains only.
			if (code != null && !"".equals(code)) {
				sb.append(",").append(code);
			}
			if (online == 1) {
				onlineDomains.add(sb.toString());
			}
			if (offline == 1) {
				offlineDomains.add(sb.toString());
			}
			if (ui_hanldeflag == 1) {
				uiHandleDomains.add(sb.toString());
			}
		}
		// The status table is recomputed here because it depends on the lists just filled.
		updateStatusMap();
	}

	/**
	 * 输入协议处理
	 * 
	 * @param protocol
	 *            协议文本
	 * @param hasNetWork
	 *            进行此次会话时的网络状况
	 */
	public void putProtocol(String protocol, boolean hasNetWork) {
		// The raw input is recorded before any rewriting, so protocolLog never holds the
		// resolveProtocol output.
		recordProtocol(protocol);
		LogUtil.i("SessionCenter", "the protocal :" + protocol);
		String szProtocal = null;
		// resolveProtocol returns null when the text has no parsable first object; that null then
		// ends processing at the check below.
		if (independentSession == true) {
			if (protocol != null) {
				szProtocal = resolveProtocol(protocol);
				protocol = szProtocal;
			}
		}

		if (protocol == null) {
			LogUtil.e("SessionCenter", "the protocal is null");
			return;
		}

		ArrayList mModes;
		// The list may include UnsupportedRequest entries for unrecognizable domains. Entries with
		// an empty service, or a recognizable service with no Request mapping, are left out.
		mModes = getModes(protocol, hasNetWork);
		LogUtil.i("SessionCenter", "--getModeAfter--" + (mModes == null));
		if (mModes != null && mModes.size() > 0) {
			// A single request is dispatched as it is, recognizable or not. Both outcomes of
			// dispatch end the handling of this input.
			switch (mModes.size()) {
			case 1:
				if (dispatch((Request) mModes.get(0), hasNetWork)) {
					return;
				}
				break;
			default:
				// mFirst keeps the earliest recognizable index and mTemp the latest. For example,
				// with [weather (recognizable), music (not), stock (recognizable)], cnt is 2,
				// mFirst is 0 and mTemp is 2.
				if (mModes.size() > 1) {
					int mTemp = 0;
					int mFirst = -1;
					int cnt = 0;
					JSONObject filterjs = new JSONObject();
					JSONArray filterarr = new JSONArray();
					int size = mModes.size();
					for (int i = 0; i < size; i++) {
						Request temp = (Request) mModes.get(i);
						LogUtil.i("SessionCenter", temp.domain + ","
								+ temp.code);
						// This filter uses the same hasNetWork as getModes, so only requests that
						// map to a registered domain key are counted.
						if (isRecognizable(temp.domain, temp.code, hasNetWork)) {
							mTemp = i;
							if (mFirst < 0) {
								mFirst = i;
							}
							cnt++;
							// Each candidate becomes {"domain":..., "onClick":"[...]"}, where
							// onClick holds the request's onClick value wrapped in a one-element
							// JSON array and stored as text.
							JSONObject jo = new JSONObject();
							putJson(jo, "domain", temp.domain);
							JSONArray ja = new JSONArray();
							ja.put(temp.onClick);
							putJson(jo, "onClick", ja.toString());
							filterarr.put(jo);
							LogUtil.i("SessionCenter", "..." + ja.toString());
						}
					}

					// In MUTIPLE mode the user chooses among the matched domains; otherwise the
					// first recognizable request in the list is dispatched.
					if (cnt > 1) {
						// 多领域提示
						if ("MUTIPLE".equals(SessionPreference.multipleDomainMode)) {
							// The chosen domain arrives later through this MultipleSession; this
							// break leaves the switch without dispatching anything now.
							currentSession = new MultipleSession();
							currentSession.setCallback(sessionListener);
							putJson(filterjs, "answer", "为您找到多个领域请选择");
							putJson(filterjs, "result", filterarr);
							((MultipleSession) (currentSession))
									.showMultiple(filterjs);
							break;
						} else {
							// Outside MUTIPLE mode the earliest recognizable request wins; in the
							// example above that is weather at index 0.
							if (dispatch((Request) mModes.get(mFirst), hasNetWork)) {
								return;
							}
							break;
						}
					}

					// With exactly one match, mTemp and mFirst are the same index.
					if (cnt == 1) {
						if (dispatch((Request) mModes.get(mTemp), hasNetWork)) {
							return;
						}
						break;
					}

					// When no request is recognizable, the current session is finished and
					// dropped, so the next input starts without context.
					if (currentSession != null) {
						currentSession.finish();
						currentSession = null;
					}
				}
				break;
			}
		} else {
			LogUtil.i("SessionCenter", "DOMAIN_domian: is null");
		}
	}

	public void reset() {
	}

	/**
	 * 根据领域或场景生成对应的会话
	 * 
	 * @return 会话
	 */
	private BaseSession createSession(int requestCode, String domainString,
			String codeStr, boolean hasNetWork) {
		// A real domain session is built only when the domain/code key is recognizable and
		// requestCode is 0 or 1; anything else gets an UnsupportedSession carrying the
		// requestCode.
		LogUtil.i("SessionCenter", "createSession..." + domainString);
		BaseSession mSession = null;
		if (isRecognizable(domainString, codeStr, hasNetWork)
				&& (requestCode == 0 || requestCode == 1)) {

			// Sessions are chosen by service name, and for contact and map also by code. Each gets
			// the handler interfaces it needs and, where the session supports it, the UI-handle
			// flag for its key.
			if ("cn.gardario.alarm".equals(domainString)) {
				LogUtil.i("SessionCenter", " start AlarmSession...");
				mSession = new AlarmDomainHandler();
			} else if ("cn.gardario.appmgr".equals(domainString)) {
				mSession = new ApplicationSession();
				((ApplicationSession) mSession).setAppSearcher(appHandler);
				((ApplicationSession) mSession)
						.setUiHandle(isUiHandleDomain(domainString, codeStr));
			} else if ("cn.gardario.weather".equals(domainString)) {
				mSession = new WeatherSession();
				((WeatherSession) mSession).setLocator(locationHandler);
				((WeatherSession) mSession).setWeatherOperate(weatherHandler);
				((WeatherSession) mSession)
						.setUiHandle(isUiHandleDomain(domainString, codeStr));
			} else if ("cn.gardario.call".equals(domainString)) {
				mSession = new CallSession();
				((CallSession) mSession).setContactOperator(telephonyHandler);
			} else if ("cn.gardario.contact".equals(domainString)) {
				// A contact request with code CONTACT_SEND is served by the same MessageSession
				// type as the sms domain.
				if ("CONTACT_SEND".equals(codeStr)) {
					mSession = new MessageSession();
					((MessageSession) mSession)
							.setContactOperator(telephonyHandler);
				} else {
					mSession = new ContactSession();
					((ContactSession) mSession)
							.setContactOperator(telephonyHandler);
					((ContactSession) mSession).setAppSource(appHandler);
				}
			} else if ("cn.gardario.localsearch".equals(domainString)) {
				mSession = new PlaceSearchSession();
				((PlaceSearchSession) mSession)
						.setLocationOperate(locationHandler);
				((PlaceSearchSession) mSession)
						.setPoiOperate(localSearchHandler);
			} else if ("cn.gardario.train".equals(domainString)
					|| "cn.gardario.flight".equals(domainString)) {
				mSession = new TripSession();
				((TripSession) mSession).setSessionListener(locationHandler);
				mSession.setUiHandle(isUiHandleDomain(domainString, codeStr));
			} else if ("cn.gardario.music".equals(domainString)) {
				mSession = new MusicSession();
				((MusicSession) mSession).setListener(musicHandler);
				((MusicSession) mSession)
						.setUiHandle(isUiHandleDomain(domainString, codeStr));
			} else if ("cn.gardario.note".equals(domainString)) {
				mSession = new ReminderSession();
			} else if ("cn.gardario.map".equals(domainString)) {
				if ("POSITION".equals(codeStr)) {
					mSession = new PositionSession();
					((PositionSession) mSession)
							.setLocationOperate(locationHandler);
				} else if ("ROUTE".equals(codeStr)) {
					mSession = new RouteSession();
					((RouteSession) mSession).setLocator(locationHandler);
				}
			} else if ("cn.gardario.sms".equals(domainString)) {
				mSession = new MessageSession();
				((MessageSession) mSession)
						.setContactOperator(telephonyHandler);
			} else if ("cn.gardario.reminder".equals(domainString)) {
				mSession = new ReminderSession2();
			} else if ("cn.gardario.stock".equals(domainString)) {
				mSession = new StockSession();
				((StockSession) mSession).setStockListener(stockHandler);
			} else if ("cn.gardario.translation".equals(domainString)) {
				mSession = new TranslationSession();
			} else if ("cn.gardario.microblog".equals(domainString)) {
				mSession = new MicroblogSession();
			} else if ("cn.gardario.hotline".equals(domainString)) {
				mSession = new YellowpageSession();
				((YellowpageSession) mSession)
						.setContactProvider(telephonyHandler);
			} else if ("cn.gardario.tv".equals(domainString)) {
				mSession = new TvSession();
				((TvSession) mSession)
						.setUiHandle(isUiHandleDomain(domainString, codeStr));
			} else if ("cn.gardario.calculator".equals(domainString)) {
				// ModeSession takes a number per case. Here 9 is calculator, 10 chat and 11
				// calendar; 13 is cn.gardario.error, 1 is DOMAIN_ERROR, 14 is DOMAIN_FULLVOICE and
				// 0 is any other recognizable domain. dispatch separately uses 3 to 7.
				mSession = new ModeSession(9);
			} else if ("cn.gardario.chat".equals(domainString)) {
				mSession = new ModeSession(10);
			} else if("cn.gardario.calendar".equals(domainString)){
				mSession = new ModeSession(11);
			} else if("cn.gardario.imax".equals(domainString)){
				mSession = new ImaxSession();
			} else if("cn.gardario.setting".equals(domainString)){
				mSession = new SettingSession();	
			}else if ("cn.gardario.error".equals(domainString)) {
				mSession = new ModeSession(13);
			} else if ("DOMAIN_ERROR".equals(domainString)) {
				mSession = new ModeSession(1);
			} else if ("cn.gardario.website".equals(domainString)
					|| "cn.gardario.websearch".equals(domainString)
					|| "cn.gardario.news".equals(domainString)
					|| "cn.gardario.novel".equals(domainString)
					|| "cn.gardario.cookbook".equals(domainString)
					|| "cn.gardario.video".equals(domainString)
					|| "cn.gardario.movie".equals(domainString)) {
				mSession = new WebSession();
				((WebSession) mSession).setUiHandle(isUiHandleDomain(
						domainString, codeStr));
			}  else if ("cn.gardario.setting.tv".equals(domainString)) {
				mSession = new ChannelSwitchSession();
			} else if ("cn.gardario.shopping".equals(domainString)) {
				mSession = new ShoppingSession();
			} else if ("cn.gardario.hotel".equals(domainString)) {
				mSession = new HotelSession();
			}else if ("cn.gardario.help".equals(domainString)) {
				mSession = new HelpSession();
			} else if ("DOMAIN_FULLVOICE".equals(domainString)) {
				mSession = new ModeSession(14);
			} else if ("cn.gardario.broadcast".equals(domainString)) {
				mSession = new BroadcastSession();
			} else {// 未知领域
				// A recognizable domain without its own branch, such as DOMAIN_LOCAL when it
				// reaches here, falls into ModeSession(0).
				mSession = new ModeSession(0);
			}

		} else {
			mSession = new UnsupportedSession(requestCode);
		}
		// Each session built here takes its mute state from independentSession.
		mSession.setMuted(independentSession);
		return mSession;
	}

	/**
	 * Builds the same "service" or "service,code" key as loadConfig. For example,
	 * ("cn.gardario.tv","") checks "cn.gardario.tv", while ("cn.gardario.map","ROUTE") checks
	 * "cn.gardario.map,ROUTE".
	 */
	private boolean isUiHandleDomain(String domainString, String codeStr) {
		StringBuilder sb = new StringBuilder();
		sb.append(domainString);
		if (codeStr != null && !"".equals(codeStr)) {
			sb.append(",").append(codeStr);
		}
		if (uiHandleDomains.contains(sb.toString())) {
			return true;
		}
		return false;
	}

	/**
	 * 判断是否可以离在线执行
	 * 
	 * @param domain
	 * @param scene
	 * @param hasNetWork
	 * @return boolean
	 */
	private boolean isRecognizable(String domain, String scene,
			boolean hasNetWork) {
		// The network state picks the list. With a non-empty scene only the combined key matches,
		// so a list holding just "cn.gardario.map" still rejects ("cn.gardario.map","ROUTE").
		if (hasNetWork) {
			if (scene != null && !"".equals(scene)) {
				if (!onlineDomains.contains(domain + "," + scene)) {
					System.out.println("has net online can not recognize-------"
							+ domain + "," + scene);
				}
				return onlineDomains.contains(domain + "," + scene);
			} else {
				if (!onlineDomains.contains(domain)) {
					System.out.println("has net online can not recognize-------"
							+ domain);
				}
				return onlineDomains.contains(domain);
			}
		} else {
			if (scene != null && !"".equals(scene)) {
				if (!offlineDomains.contains(domain + "," + scene)) {
					System.out.println("no net offlinecan not recognize-------"
							+ domain);
				}
				return offlineDomains.contains(domain + "," + scene);
			} else {
				if (!offlineDomains.contains(domain)) {
					System.out.println("no net onlinecan not recognize-------"
							+ domain);
				}
				return offlineDomains.contains(domain);
			}
		}
	}

	/**
	 * 根据协议文本生成请求列表
	 * 
	 * @param protocol
	 * @param hasNetWork
	 * @return 请求列表
	 */
	private ArrayList getModes(String protocol, boolean hasNetWork) {
		LogUtil.d("SessionCenter", "getMode:protocol " + protocol
				+ ",hasNetWork " + hasNetWork);
		// Each array element is turned into a Request by createMode. Missing service or code
		// fields read as empty strings, and null results are skipped, so the returned list is
		// never null.
		JSONArray jsonArray = JsonTool.parseToJSONOArray(protocol);
		LogUtil.i("SessionCenter", jsonArray.toString());
		JSONObject jsonObj;
		Request mode = null;
		ArrayList modes = new ArrayList();
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObj = JsonTool.getJSONObject(jsonArray, i);
				mode = createMode(JsonTool.getJsonValue(jsonObj,
						"service", ""), JsonTool.getJsonValue(
						jsonObj, "code", ""), jsonObj, hasNetWork);
				if (mode != null) {
					modes.add(mode);
				}
			}
		}
		return modes;
	}

	/**
	 * 根据领域创建由协议文本解析得到的请求，由getModes()调用
	 * 
	 * @param domain
	 * @param code
	 * @param json
	 * @param hasNetWork
	 * @return 请求
	 */
	private Request createMode(String domain, String code, JSONObject json,
			boolean hasNetWork) {
		LogUtil.i("SessionCenter", "getMode ------------------ :");
		// An empty service yields null, which getModes drops, so such entries never reach
		// dispatch.
		if (domain == null || domain.equals("")) {
			return null;
		} else {
			LogUtil.i("SessionCenter",
					"getMode domain :" + domain + "  json:" + json.toString()
							+ " mIndependentSessionFlag "
							+ independentSession);
		}

		Request mode = null;
		// Recognizable domains map to a Request subclass by service and sometimes code. A
		// recognizable domain with no branch here, such as DOMAIN_SERVER_ERROR, or a map code
		// other than POSITION or ROUTE, leaves mode null and is dropped.
		if (isRecognizable(domain, code, hasNetWork)) {
			if ("cn.gardario.alarm".equals(domain)) {
				mode = new AlarmMode();
			} else if ("cn.gardario.appmgr".equals(domain)) {
				mode = new OperationMode();
			} else if ("cn.gardario.weather".equals(domain)) {
				mode = new WeatherData();
			} else if ("cn.gardario.call".equals(domain)) {
				mode = new CallInput();
			} else if ("cn.gardario.contact".equals(domain)) {
				if ("CONTACT_SEND".equals(code)) {
					mode = new ContactMode();
				} else {
					mode = new ContactInput();
				}
			} else if ("cn.gardario.cookbook".equals(domain)) {
				mode = new CookbookSessionData();
			} else if ("cn.gardario.localsearch".equals(domain)) {
				mode = new LocalSearchRequest();
			} else if ("cn.gardario.flight".equals(domain)) {
				mode = new TripRequest("FLIGHT");
			} else if ("cn.gardario.train".equals(domain)) {
				mode = new TripRequest("TRAIN");
			} else if ("cn.gardario.video".equals(domain)
					|| "cn.gardario.movie".equals(domain)) {
				mode = new VideoSessionData();
			} else if ("cn.gardario.music".equals(domain)) {
				mode = new MusicRequest();
			} else if ("cn.gardario.note".equals(domain)) {
				mode = new NoteRequest();
			} else if ("cn.gardario.news".equals(domain)
					|| "cn.gardario.novel".equals(domain)) {
				mode = new NewsSessionData();
			} else if ("cn.gardario.reminder".equals(domain)) {
				mode = new ReminderRequest();
			} else if ("cn.gardario.sms".equals(domain)) {
				mode = new SmsMode();
			} else if ("cn.gardario.map".equals(domain)) {
				if ("POSITION".equals(code)) {
					mode = new MapSearchRequest();
				} else if ("ROUTE".equals(code)) {
					mode = new RouteRequest();
				}
			} else if ("cn.gardario.stock".equals(domain)) {
				mode = new StockRequest();
			} else if ("cn.gardario.translation".equals(domain)) {
				mode = new TranslationRequest();
			} else if ("cn.gardario.microblog".equals(domain)) {
				mode = new IntentResult();
			} else if ("cn.gardario.hotline".equals(domain)) {
				mode = new ContactsResult();
			} else if ("cn.gardario.tv".equals(domain)) {
				mode = new TvRequest();
			} else if ("cn.gardario.websearch".equals(domain)) {
				mode = new WebSearchSessionData();
			} else if ("cn.gardario.website".equals(domain)) {
				mode = new WebsiteSessionData();
			} else if ("cn.gardario.calculator".equals(domain)) {
				mode = new CalculatorRequest();
			} else if ("cn.gardario.calendar".equals(domain)) {
				mode = new CalculatorRequest();
			} else if ("cn.gardario.imax".equals(domain)){
				mode = new ImaxRequest();
			} else if ("cn.gardario.setting".equals(domain)){
				mode = new SettingRequest();
			}else if ("cn.gardario.chat".equals(domain)) {
				// ProtocolSessionData takes a number per case: 1 for chat, 0 for
				// cn.gardario.error, 2 for DOMAIN_ERROR and 4 for DOMAIN_FULLVOICE.
				mode = new ProtocolSessionData(1);
			} else if ("cn.gardario.error".equals(domain)) {
				mode = new ProtocolSessionData(0);
			} else if ("DOMAIN_ERROR".equals(domain)) {
				mode = new ProtocolSessionData(2);
			} else if ("DOMAIN_RECOGNIZER".equals(domain)) {
				mode = new RecognizerRequest();
			} else if ("DOMAIN_LOCAL".equals(domain)) {
				mode = new LocalRequest();
			} else if ("DOMAIN_KEY".equals(domain)) {
				mode = new BackInput();
			} else if ("DOMAIN_HAND_INPUT_CONTENT".equals(domain)) {
				mode = new HandInputMode();
			} else if ("cn.gardario.setting.tv".equals(domain)) {
				mode = new ChannelSwitchInput();
			} else if ("cn.gardario.shopping".equals(domain)) {
				mode = new ShoppingRequest();
			} else if ("cn.gardario.hotel".equals(domain)) {
				mode = new HotelRequest();
			} else if ("cn.gardario.help".equals(domain)) {
				mode = new HelpRequest();
			} else if ("cn.gardario.broadcast".equals(domain)) {
				mode = new BroadcastRequest();
			} else if ("DOMAIN_FULLVOICE".equals(domain)) {
				mode = new ProtocolSessionData(4);
			}
		} else {
			// Unrecognizable domains still produce a request, so putProtocol and dispatch see them
			// rather than losing them silently.
			mode = new UnsupportedRequest();
		}
		if (mode != null) {
			// The whole JSON object is handed to the request, which reads its own fields from it.
			mode.parse(json);
		}
		return mode;
	}

	/**
	 * 记录输入的协议
	 * 
	 * @param protocol
	 */

	private void recordProtocol(String protocol) {
		protocolLog.add(protocol);
	}

	/**
	 * 记录当前的执行结果
	 * 
	 * @param response
	 */
	private void recordResponse(String response) {
		responseLog.add(response);
	}

	/**
	 * 设置通讯录操作接口
	 *
	 * @param interface1
	 *            通讯录操作接口
	 */
	public void setTelephonyHandler(ContactSearcher interface1) {
		// Read by createSession for CallSession, MessageSession, ContactSession and
		// YellowpageSession.
		telephonyHandler = interface1;
	}

	/**
	 * 设置应用操作接口
	 * 
	 * @param interface1
	 *            应用操作接口
	 */
	public void setAppHandler(AppSessionSource interface1) {
		// Read by createSession for ApplicationSession and ContactSession.
		appHandler = interface1;
	}

	/**
	 * 设置位置信息获取接口
	 * 
	 * @param interface1
	 *            位置信息获取接口
	 */
	public void setLocationHandler(LocationOperate interface1) {
		// Read by createSession for weather, place search, trip, position and route sessions.
		locationHandler = interface1;
	}

	public void setIgnoredHandler(MemoSaver interface1) {
	}

	/**
	 * 设置股票数据操作接口
	 * 
	 * @param interface1
	 */
	public void setStockHandler(RefreshOperate interface1) {
		// Read by createSession for StockSession.
		stockHandler = interface1;
	}

	/**
	 * 设置音乐接口
	 * 
	 * @param interface1
	 */
	public void setMusicHandler(PoiSearchOperate interface1) {
		// Read by createSession for MusicSession.
		musicHandler = interface1;
	}

	/**
	 * 设置地点信息获取接口
	 * 
	 * @param interface1
	 */
	public void setLocalSearchHandler(PoiSearchExtOperate interface1) {
		// Read by createSession for PlaceSearchSession.
		localSearchHandler = interface1;
	}

	/**
	 * 设置天气操作接口
	 * 
	 * @param interface1
	 *            QueryOperate
	 */
	public void setWeatherHandler(QueryOperate interface1) {
		// Read by createSession for WeatherSession.
		weatherHandler = interface1;
	}

	/**
	 * Returns the live list rather than a copy, so changes made by the caller alter what
	 * isRecognizable accepts.
	 */
	public ArrayList getOnlineDomains() {
		return onlineDomains;
	}

	public ArrayList getOfflineDomains() {
		return offlineDomains;
	}

	/**
	 * Returns the live map, which updateStatusMap overwrites in place.
	 */
	public HashMap getStatusMap() {
		return statusMap;
	}

	/**
	 * 根据在线、离线可识别领域更新各能力的状态表
	 */
	public void updateStatusMap() {

		// A capability is 1 when any of its SessionPreference keys appears in either list. For
		// example, an offline-only entry for one of the contact keys still sets "contact" to 1.
		if (onlineDomains.contains(SessionPreference.firstContactDomain)
				|| onlineDomains.contains(SessionPreference.secondContactDomain)
				|| onlineDomains.contains(SessionPreference.thirdContactDomain)
				|| onlineDomains.contains(SessionPreference.fourthContactDomain)
				|| onlineDomains.contains(SessionPreference.fifthContactDomain)
				|| onlineDomains.contains(SessionPreference.sixthContactDomain)
				|| offlineDomains.contains(SessionPreference.firstContactDomain)
				|| offlineDomains.contains(SessionPreference.secondContactDomain)
				|| offlineDomains.contains(SessionPreference.thirdContactDomain)
				|| offlineDomains.contains(SessionPreference.fourthContactDomain)
				|| offlineDomains.contains(SessionPreference.fifthContactDomain)
				|| offlineDomains.contains(SessionPreference.sixthContactDomain)) {

			statusMap.put("contact", 1);
		} else {
			statusMap.put("contact", 0);
		}

		if (onlineDomains.contains(SessionPreference.firstLocationDomain)
				|| onlineDomains.contains(SessionPreference.secondLocationDomain)
				|| onlineDomains.contains(SessionPreference.thirdLocationDomain)
				|| onlineDomains.contains(SessionPreference.fourthLocationDomain)
				|| onlineDomains.contains(SessionPreference.fifthLocationDomain)
				|| onlineDomains.contains(SessionPreference.sixthLocationDomain)
				|| onlineDomains.contains(SessionPreference.seventhLocationDomain)
				|| onlineDomains.contains(SessionPreference.eighthLocationDomain)
				|| onlineDomains.contains(SessionPreference.ninthLocationDomain)
				|| onlineDomains.contains(SessionPreference.tenthLocationDomain)
				|| onlineDomains.contains(SessionPreference.eleventhLocationDomain)
				|| onlineDomains.contains(SessionPreference.twelfthLocationDomain)
				|| onlineDomains.contains(SessionPreference.thirteenthLocationDomain)
				|| onlineDomains.contains(SessionPreference.fourteenthLocationDomain)
				|| offlineDomains.contains(SessionPreference.firstLocationDomain)
				|| offlineDomains.contains(SessionPreference.thirdLocationDomain)
				|| offlineDomains.contains(SessionPreference.fourthLocationDomain)
				|| offlineDomains.contains(SessionPreference.secondLocationDomain)
				|| offlineDomains.contains(SessionPreference.fifthLocationDomain)
				|| offlineDomains.contains(SessionPreference.sixthLocationDomain)
				|| offlineDomains.contains(SessionPreference.seventhLocationDomain)
				|| offlineDomains.contains(SessionPreference.eighthLocationDomain)
				|| offlineDomains.contains(SessionPreference.ninthLocationDomain)
				|| offlineDomains.contains(SessionPreference.tenthLocationDomain)
				|| offlineDomains.contains(SessionPreference.eleventhLocationDomain)
				|| offlineDomains.contains(SessionPreference.twelfthLocationDomain)
				|| offlineDomains.contains(SessionPreference.thirteenthLocationDomain)
				|| offlineDomains.contains(SessionPreference.fourteenthLocationDomain)) {

			statusMap.put("location", 1);
		} else {
			statusMap.put("location", 0);
		}

		if (onlineDomains.contains(SessionPreference.firstApplicationDomain)
				|| onlineDomains.contains(SessionPreference.secondApplicationDomain)
				|| onlineDomains.contains(SessionPreference.thirdApplicationDomain)
				|| offlineDomains.contains(SessionPreference.firstApplicationDomain)
				|| offlineDomains.contains(SessionPreference.secondApplicationDomain)
				|| offlineDomains.contains(SessionPreference.thirdApplicationDomain)) {

			statusMap.put("application", 1);
		} else {
			statusMap.put("application", 0);
		}

		// Weather is also set to 1 when the fourteenth location key is in offlineDomains.
		if (onlineDomains.contains(SessionPreference.weatherDomain)
				|| offlineDomains.contains(SessionPreference.weatherDomain)
				|| offlineDomains.contains(SessionPreference.weatherDomain)
				|| offlineDomains.contains(SessionPreference.fourteenthLocationDomain)) {

			statusMap.put("weather", 1);
		} else {
			statusMap.put("weather", 0);
		}

		// The stock status is taken from onlineDomains alone.
		if (onlineDomains.contains(SessionPreference.stockDomain)
				|| onlineDomains.contains(SessionPreference.stockDomain)) {

			statusMap.put("stock", 1);
		} else {
			statusMap.put("stock", 0);
		}

		// For memo, the offline list is checked for the third memo key only.
		if (onlineDomains.contains(SessionPreference.firstMemoDomain)
				|| onlineDomains.contains(SessionPreference.secondMemoDomain)
				|| onlineDomains.contains(SessionPreference.thirdMemoDomain)
				|| offlineDomains.contains(SessionPreference.thirdMemoDomain)) {

			statusMap.put("memo", 1);
		} else {
			statusMap.put("memo", 0);
		}
	}

	/**
	 * 分派处理不同的协议
	 * 
	 * @param mode
	 * @param hasNetWork
	 * @return 是否已处理完毕
	 */
	private boolean dispatch(Request mode, boolean hasNetWork) {
		// Holds the pending request of a RecognizerSession so it can be replayed into the session
		// created at the end of this method.
		Request mode_temp = null;
		if (currentSession != null) {
			String mSession_temp = currentSession.getSessionName();
			// Place search, position, music, stock and weather sessions are finished by any
			// request except DOMAIN_LOCAL. currentSession still refers to the finished object, so
			// later steps may still ask it to accept requests.
			if (("PlaceSearchSession".equals(mSession_temp)
					|| "PositionSession".equals(mSession_temp)
					|| "MusicSession".equals(mSession_temp)
					|| "StockSession".equals(mSession_temp) || "WeatherSession"
						.equals(mSession_temp))
					&& !"DOMAIN_LOCAL".equals(mode.domain)) {
				currentSession.finish();
			}
		}
		// Recognizer requests never create a domain session. They go to the current session if it
		// accepts them, are dropped if it does not, or start a RecognizerSession; each case
		// returns true.
		if ("DOMAIN_RECOGNIZER".equals(mode.domain)) {
			System.out.println("DOMAIN_RECOGNIZER:" + mode.toString());
			if (currentSession != null) {
				if (currentSession.accepts(mode)) {
					System.out.println("mCurrentSession domain"
							+ currentSession.getSessionName());
					currentSession.handle(mode);
					return true;
				} else {
					return true;
				}
			} else if (currentSession == null) {
				currentSession = new RecognizerSession();
				currentSession.setCallback(sessionListener);
				currentSession.handle(mode);
				return true;
			}
		} else if ("DOMAIN_KEY".equals(mode.domain)) {
			// The cast relies on createMode mapping DOMAIN_KEY to BackInput. Only a "back" action
			// with an active session does anything, yet the request counts as handled either way.
			BackInput backInput = (BackInput) mode;
			if (currentSession != null) {
				if ("back".equals(backInput.getAction())) {
					currentSession.finish();
					if (independentSession == true) {
						currentSession = new ModeSession(5);
						currentSession.setCallback(sessionListener);
						currentSession.handle(mode);
					}
				}
			}
			return true;
		} else if ("DOMAIN_LOCAL".equals(mode.domain)) {
			// For type 0, "cancel" replaces any session with ModeSession(3). Other commands are
			// handled here only when there is no session or only a recognizer: "ok" opens
			// ModeSession(4), "send" opens 6, and anything else opens 7. With a domain session
			// active, the request falls through to the generic path below.
			LocalRequest local_temp = (LocalRequest) mode;
			if (local_temp.getType() == 0) {
				if (local_temp.getCommand().equals("cancel")) {
					currentSession = new ModeSession(3);
					currentSession.setCallback(sessionListener);
					currentSession.handle(mode);
					return true;
				} else if (currentSession == null
						|| currentSession instanceof RecognizerSession) {
					// 当sdk没有UI输出的时候，process对应的event，让具体流程处理
					if (uiHandleDomains.contains("cn.gardario.uiprotocal")) {
						outputUiProtocol(mode, 1);
						return true;
					}

					if (local_temp.getCommand().equals("ok")) {
						currentSession = new ModeSession(4);
					} else {
						if (local_temp.getCommand().equals("send")) {
							LogUtil.e("SessionCenter",
									"putProtocal DOMAIN_domian --SEND_TYPE");
							currentSession = new ModeSession(6);
						} else {
							LogUtil.i("SessionCenter", ".TalkSession local..");
							currentSession = new ModeSession(7);
						}
					}
					currentSession.setCallback(sessionListener);
					currentSession.handle(mode);
					return true;
				}
			} else {
				// Non-zero types follow the same rule without command checks: UI protocol output
				// if configured, otherwise ModeSession(7).
				if (currentSession == null
						|| currentSession instanceof RecognizerSession) {
					if (uiHandleDomains.contains("cn.gardario.uiprotocal")) {
						outputUiProtocol(mode, 2);
						return true;
					}

					currentSession = new ModeSession(7);
					currentSession.setCallback(sessionListener);
					currentSession.handle(mode);
					return true;
				}
			}
		} else if ("DOMAIN_ERROR".equals(mode.domain)) {
			// Error requests end the current session. When the UI protocol is configured the
			// finished object stays in currentSession; otherwise ModeSession(1) replaces it.
			if (currentSession != null) {
				currentSession.finish();
			}

			if (uiHandleDomains.contains("cn.gardario.uiprotocal")) {
				outputUiProtocol(mode, 1);
				return true;
			}

			currentSession = new ModeSession(1);
			currentSession.setCallback(sessionListener);
			currentSession.handle(mode);
			return true;
		}
		// This is the generic path. A recognizer's pending request is saved for replay, then
		// UNKNOWN, DOMAIN_LOCAL and hand-input requests are offered to the current session. If it
		// declines, they go out as UI protocol code 3 when configured, or else fall through to
		// createSession.
		if (currentSession != null) {
			if ("DOMAIN_RECOGNIZER".equals(currentSession.getSessionName())) {
				mode_temp = ((RecognizerSession) currentSession)
						.getCurrentMode();
			}
			if ("UNKNOWN".equals(mode.domain)
					|| "DOMAIN_LOCAL".equals(mode.domain)
					|| ("DOMAIN_HAND_INPUT_CONTENT".equals(mode.domain))) {
				if (currentSession.accepts(mode)) {
					currentSession.handle(mode);
					return true;
				} else {
					LogUtil.e("SessionCenter",
							"the Session unsupport mode "
									+ (currentSession == null) + "  "
									+ currentSession.toString());
				}

				if (uiHandleDomains.contains("cn.gardario.uiprotocal")) {
					outputUiProtocol(mode, 3);
					return true;
				}

			} else {
				LogUtil.e("SessionCenter", "the Session unknow domain");
			}
		} else {
			// With no session, UNKNOWN and DOMAIN_LOCAL always go out as UI protocol code 4, while
			// hand-input goes out only when the UI protocol is configured.
			if ("UNKNOWN".equals(mode.domain)
					|| "DOMAIN_LOCAL".equals(mode.domain)
					|| ("DOMAIN_HAND_INPUT_CONTENT".equals(mode.domain)
							&& uiHandleDomains.contains("cn.gardario.uiprotocal"))) {
				outputUiProtocol(mode, 4);
				return true;
			}
		}
		System.out.println(mode.domain + "--" + mode.code + " ************  "
				+ (currentSession == null));
		// Every other request replaces the previous session object with a new one built for its
		// domain, code and requestCode.
		currentSession = createSession(mode.requestCode, mode.domain, mode.code,
				hasNetWork);
		if (currentSession != null) {
			currentSession.setCallback(sessionListener);
			// The recognizer's pending request is fed in first so the new session has that context
			// before the current request. If it is declined and the UI protocol is configured,
			// code 5 is emitted and the current request is not handled.
			if (mode_temp != null) {
				if (currentSession.accepts(mode_temp)) {
					currentSession.handle(mode_temp);
				} else {
					if (uiHandleDomains.contains("cn.gardario.uiprotocal")) {
						outputUiProtocol(mode, 5);
						return true;
					}

				}
			}
			if (currentSession != null) {
				if (currentSession.accepts(mode)) {
					currentSession.handle(mode);
				}
			}
		}
		// Reaching here returns false, while earlier exits return true; in putProtocol both
		// outcomes end processing of the input.
		return false;
	}

	/**
	 * JSONException from put, for example on a null key or a non-finite number, is printed and
	 * otherwise ignored, so callers carry on with the key unset.
	 */
	private void putJson(JSONObject js, String key, Object object) {
		try {
			js.put(key, object);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通过UI协议会话输出当前请求
	 * 
	 * @param mode
	 * @param error_code
	 */
	private void outputUiProtocol(Request mode, int error_code) {
		// error_code only tags the log line; the request itself goes to ProtocolSession unchanged.
		LogUtil.i("SessionCenter", "outputUIProtocal ..." + error_code);
		// A fresh ProtocolSession is used per call and never stored in currentSession, so which
		// session handles the next input does not change.
		ProtocolSession protocolSession = new ProtocolSession();
		protocolSession.setCallback(sessionListener);
		protocolSession.handle(mode);
	}

	/**
	 * Affects resolveProtocol use in putProtocol, muting in createSession and the "back" key
	 * branch in dispatch.
	 */
	public void setIndependentSession(boolean flag) {
		this.independentSession = flag;
	}

	/**
	 * Sets the target service that resolveProtocol compares against and rewrites toward.
	 */
	public void setCurrentService(String curUiDomain) {
		this.currentService = curUiDomain;
	}

	/**
	 * 将协议转换为当前场景下的协议
	 * 
	 * @param protocol
	 * @return 转换后的协议
	 */
	private String resolveProtocol(String protocol) {
		ArrayList<JSONObject> jArrayList;
		String reprotocal = null;
		jArrayList = new ArrayList<JSONObject>();
		JSONArray jsona = JsonTool.parseToJSONOArray(protocol);
		// Elements that are not JSON objects are skipped after printing the exception; only the
		// first object that is kept is used below.
		for (int i = 0; (jsona != null && i < jsona.length()); i++) {
			try {
				jArrayList.add((JSONObject) jsona.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		JSONObject mresponse = null;
		// Later objects in the array are discarded; the rewritten result is a single object, not
		// an array.
		if (jArrayList.size() > 0) {
			mresponse = jArrayList.get(0);// 处理第一个协议
		}
		if (mresponse == null) {
			return null;
		}
		String service = JsonTool.getJsonValue(mresponse,
				"service", "");
		String code = JsonTool.getJsonValue(mresponse, "code", "");
		String originText = JsonTool.getJsonValue(mresponse,
				"text", "");

		LogUtil.i("SessionCenter",
				"the orgin service is " + service + " " + currentService);

		// Control and error services pass through as the original text, untouched by the current
		// service.
		if (service.equals("DOMAIN_KEY")
				|| service.equals("DOMAIN_LOCAL")
				|| service.equals("DOMAIN_RECOGNIZER")
				|| service.equals("DOMAIN_ERROR")
				|| service.equals("DOMAIN_SERVER_ERROR")
				|| service.equals("DOMAIN_HAND_INPUT_CONTENT")
				|| service.equals("cn.gardario.error")) {
			protocol = protocol;
		} else {
			// A service other than currentService is renamed to currentService before the
			// per-service conversion. Conversions that end in buildErrorResponse discard this
			// renamed object.
			if (!service.equals(currentService)) {

				if (mresponse.has("service")) {
					mresponse.remove("service");
					putJson(mresponse, "service", currentService);
				}

				// Call, sms and contact convert into each other by swapping the code. For example,
				// with currentService "cn.gardario.sms", {"service":"cn.gardario.call",...}
				// becomes service "cn.gardario.sms" with code "SMS_SEND". Hotline input is
				// converted by fillContact instead.
				if ("cn.gardario.call".equals(currentService)) {
					if ("cn.gardario.sms".equals(service)
							|| "cn.gardario.contact".equals(service)) {
						if (mresponse.has("code")) {
							mresponse.remove("code");
							putJson(mresponse, "code", "CALL");
						}
						protocol = mresponse.toString();
					} else if ("cn.gardario.hotline".equals(service)) {
						JSONObject jso = fillContact(mresponse,
								"CALL");
						protocol = jso.toString();
					} else {
						protocol = buildErrorResponse(service, code,
								originText);
					}
				} else if ("cn.gardario.sms".equals(currentService)) {
					if ("cn.gardario.call".equals(service)
							|| "cn.gardario.contact".equals(service)) {
						if (mresponse.has("code")) {
							mresponse.remove("code");
							putJson(mresponse, "code", "SMS_SEND");
						}
						LogUtil.e("SessionCenter", "-output--"
								+ mresponse.toString());
						protocol = mresponse.toString();
					} else if ("cn.gardario.hotline".equals(service)) {
						JSONObject jso = fillContact(mresponse,
								"SMS_SEND");
						protocol = jso.toString();
					} else {
						LogUtil.e("SessionCenter", "-output--erro----------");
						protocol = buildErrorResponse(service, code,
								originText);
					}
				} else if ("cn.gardario.contact".equals(currentService)) {
					if ("cn.gardario.call".equals(service)
							|| "cn.gardario.sms".equals(service)) {
						if (mresponse.has("code")) {
							mresponse.remove("code");
							putJson(mresponse, "code",
									"CONTACT_SEARCH");
						}
						protocol = mresponse.toString();
					} else if ("cn.gardario.hotline".equals(service)) {
						JSONObject jso = fillContact(mresponse,
								"CONTACT_SEARCH");
						protocol = jso.toString();
					} else {
						protocol = buildErrorResponse(service, code,
								originText);
					}
				} else if ("cn.gardario.websearch".equals(currentService)
						|| "cn.gardario.website".equals(currentService)) {
					// A websearch or website request under a websearch or website current service
					// keeps the original protocol text, even though mresponse was already renamed
					// above.
					if ("cn.gardario.websearch".equals(service)
							|| "cn.gardario.website".equals(service)) {
						// 保持原协议
					} else if ("cn.gardario.appmgr".equals(service)
							|| "cn.gardario.video".equals(service)) {
						// appmgr and video are accepted only when semantic.intent.url is
						// non-empty. appmgr then becomes website/WEBSITE_OPEN and video becomes
						// websearch/EXPLICIT_SEARCH, overriding the rename made above.
						JSONObject sem = JsonTool.getJSONObject(
								mresponse, "semantic");
						if (sem != null) {
							JSONObject intent = JsonTool.getJSONObject(
									sem, "intent");
							if (intent != null) {
								String url = JsonTool.getJsonValue(intent,
										"url");
								if (url != null && !"".equals(url)) {
									if ("cn.gardario.appmgr".equals(service)) {
										if (mresponse.has("service")) {
											putJson(mresponse, "service",
													"cn.gardario.website");
										}
										if (mresponse.has("code")) {
											putJson(mresponse, "code",
													"WEBSITE_OPEN");
										}
									} else if ("cn.gardario.video"
											.equals(service)) {
										if (mresponse.has("service")) {
											putJson(mresponse, "service",
													"cn.gardario.websearch");
										}
										if (mresponse.has("code")) {
											putJson(mresponse, "code",
													"EXPLICIT_SEARCH");
										}
									}
									// When the url is missing, or the semantic or intent object is
									// missing, the request becomes an error protocol instead.
									protocol = mresponse.toString();
								} else {
									protocol = buildErrorResponse(service,
											code, originText);
								}
							} else {
								protocol = buildErrorResponse(service, code,
										originText);
							}
						} else {
							protocol = buildErrorResponse(service, code,
									originText);
						}
					} else {
						protocol = buildErrorResponse(service, code,
								originText);
					}
				} else {
					protocol = buildErrorResponse(service, code, originText);
				}
			} else {
				if (service.equals(currentService)) {
					protocol = protocol;
				} else {
					protocol = buildErrorResponse(service, code, originText);
				}
			}
		}
		// The returned text is the original array, a single rewritten object, or an error object
		// from buildErrorResponse.
		return protocol;

	}

	/**
	 * 提取联系人姓名和号码
	 * 
	 * @param mresponse
	 * @param contactCode
	 * @return 处理后的协议
	 */
	private JSONObject fillContact(JSONObject mresponse, String contactCode) {
		// Changes the object in place and returns the same instance; a null argument is returned
		// as null.
		if (mresponse != null) {
			if (mresponse.has("code")) {
				mresponse.remove("code");
				putJson(mresponse, "code", contactCode);
			}
			JSONArray contacts_array = null;
			JSONObject contact_obj = null;
			String name = null;
			String numbers = null;
			String number = null;
			JSONObject obj = JsonTool.getJSONObject(mresponse,
					"semantic");
			if (obj != null) {
				JSONObject intent = JsonTool.getJSONObject(obj,
						"intent");
				if (intent != null) {
					contacts_array = JsonTool.getJsonArray(intent,
							"contacts");
					if (contacts_array != null) {
						try {
							// Only the first contact is read. An empty contacts array makes get(0)
							// throw, which is caught, leaving name and numbers null.
							contact_obj = (JSONObject) contacts_array.get(0);
							name = JsonTool.getJsonValue(contact_obj,
									"name");
							numbers = JsonTool.getJsonValue(contact_obj,
									"numbers");

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// numbers is a comma-separated string and only its first entry is kept; for
					// example, "111,222" gives number "111".
					if (numbers != null) {
						number = numbers.split(",")[0];
					}
					// The contacts array is replaced by flat name and number fields on intent, but
					// only when contacts was present.
					if (intent.has("contacts")) {
						intent.remove("contacts");
						putJson(intent, "name", name);
						putJson(intent, "number", number);
					}
				}
			}
			return mresponse;
		}
		return mresponse;
	}

	/**
	 * 生成error协议
	 * 
	 * @return error协议
	 */
	private String buildErrorResponse(String originService,
			String originCode, String originText) {
		// The result is a single JSON object with rc "1002", a general text message and history
		// "cn.gardario.error". The origin fields are empty strings when resolveProtocol found no
		// code or text.
		JSONObject errorObj = new JSONObject();
		JSONObject message = null;
		try {
			// Built protocols use service cn.gardario.error, which resolveProtocol lets through
			// and createMode maps to ProtocolSessionData(0). The original service, code and text
			// are kept for reference.
			errorObj.put("rc", "1002");
			errorObj.put("service", "cn.gardario.error");
			errorObj.put("origin_service", originService);
			errorObj.put("origin_code", originCode);
			errorObj.put("origin_text", originText);
			message = new JSONObject();
			message.put("type", "T");
			message.put("text", "场景不符合当前设置，建议重新设置场景");
			errorObj.put("general", message);
			// The JSON put calls here all use fixed non-null keys, and the catch only prints, so
			// this method returns the object's text whatever is passed in.
			errorObj.put("history", "cn.gardario.error");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return errorObj.toString();
	}

}
