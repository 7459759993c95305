/*
 * Routes each speech recognition result, a JSON array of protocol objects, to a session object
 * that produces the reply. loadDomainConfig must run first, because it fills the online, offline
 * and UI-handled key lists that every support check reads. putProtocol records the raw text and
 * can rewrite it to the configured origin service through convertProtocol. It then turns each
 * array element into a Mode with getModeArray, picks one mode and passes it to dispatchMode, which
 * feeds the current session, emits a UI protocol, or asks createSession for a new session.
 * Sessions report through the shared sessionCallback, which forwards output to the listener and
 * clears currentSession on finish, while rejected requests go through handleUnsupported and the
 * talkUnsupportCount countdown.
 */
package cn.gardario.proguard;

import cn.gardario.common.JsonTool;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SpeechPrefs;
import cn.gardario.vui.interfaces.ContactQuery;
import cn.gardario.vui.interfaces.ItemQuery;
import cn.gardario.vui.interfaces.LocationService;
import cn.gardario.vui.interfaces.MemoQuery;
import cn.gardario.vui.interfaces.MemoWriter;
import cn.gardario.vui.interfaces.PoiSearchService;
import cn.gardario.vui.interfaces.Reloader;
import cn.gardario.vui.interfaces.TextService;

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
 * Routes recognized protocols to the matching domain session.
 */
public class SessionCenter {

    /**
     * Every protocol given to putProtocol is appended here before conversion and before the null
     * check, so null and unconverted inputs are kept too; the shown code only ever adds to this
     * list.
     */
    private ArrayList protocolList = new ArrayList();
    /**
     * Every protocol a session emits through sessionCallback.onResult is appended here. Replies
     * that handleUnsupported sends straight to the listener bypass the callback and are not
     * recorded.
     */
    private ArrayList outputList = new ArrayList();

    /**
     * Session that receives follow-up modes. It is replaced by dispatchMode, createSession results
     * and MultipleSession, and set to null by sessionCallback.onFinish; while it is null, the next
     * mode starts a new session.
     */
    private BaseSession currentSession = null;

    /**
     * Keys looked up when hasNetWork is true. getOnlineDomains hands out this same list, so
     * changes made through it change later support checks.
     */
    private ArrayList onlineDomains = new ArrayList();
    /**
     * Keys looked up when hasNetWork is false; it also decides the OFFLINE_UNSUPPORT reply type in
     * handleUnsupported.
     */
    private ArrayList offlineDomains = new ArrayList();
    /**
     * Keys whose config entry had ui_handle 1. Sessions read their own flag through isUiHandled,
     * and dispatchMode checks the key "cn.gardario.uiprotocal" to decide whether local, error and
     * unmatched modes go to a UiProtocolSession.
     */
    private ArrayList uiHandleDomains = new ArrayList();
    /**
     * Capability name to 0 or 1, filled only by updateDomainStatus and returned as the live map by
     * getDomainStatus.
     */
    private HashMap domainStatus = new HashMap();
    /**
     * Receives every reply, both session output and unsupported replies; each call site checks for
     * null, so a null listener makes the replies disappear.
     */
    private SessionCenterListener sessionListener = null;

    /**
     * Callbacks are read only when createSession builds a session, so a setter called later
     * reaches only sessions created after it.
     */
    private ContactQuery contactCallback = null;
    private ItemQuery appCallback = null;
    private Reloader stockCallback;
    private MemoQuery musicCallback;
    private PoiSearchService mapCallback;
    private LocationService locationCallback;
    private TextService weatherCallback;

    /**
     * Target service for convertProtocol: protocols for other services are rewritten to it or
     * turned into an error protocol.
     */
    private String originService;
    /**
     * Turns on protocol conversion in putProtocol, is passed to each new session through
     * setFinished, and decides whether a "back" key opens a TalkSession(5).
     */
    private boolean needConvert;

    /**
     * Countdown of unsupported requests. Each unsupported result decrements it. When it is no
     * longer positive, handleUnsupported sends the cancel reply and restores the limit. A
     * supported request with rc 0 or 1, or an error protocol, also restores it.
     */
    private int talkUnsupportCount = SpeechPrefs.unsupportCountLimit;

    /**
     * Calls SpeechPrefs.init before any protocol is handled, since the handlers read its strings,
     * keyword lists and talk types; the listener may be null.
     */
    public SessionCenter(SessionCenterListener listener) {
        SpeechPrefs.init();
        this.sessionListener = listener;
    }

    /**
     * Reads the whole stream as UTF-8 and joins the lines without separators before parsing it as
     * a JSON array. A null stream leaves every list and the status map untouched. A read error is
     * printed and whatever text was read so far is parsed. A second call appends to the lists
     * instead of replacing them, so keys may appear twice, which contains() tolerates.
     */
    public void loadDomainConfig(InputStream is) {
        if (is != null) {
            StringBuilder sbJson = new StringBuilder();
            try {
                InputStreamReader inputStreamReader = new InputStreamReader(is, "utf-8");
                BufferedReader reader;
                reader = new BufferedReader(inputStreamReader);
                String line = null;
                // Joining without newlines keeps the JSON valid, because line breaks between JSON
                // tokens are only whitespace.
                while ((line = reader.readLine()) != null) {
                    sbJson.append(line);
                }
                inputStreamReader.close();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            // Built-in pseudo-domains with an empty code and both flags set, so their keys are the
            // bare service names and they count as supported online and offline whatever the
            // config holds. They carry no ui_handle, so they never enter uiHandleDomains.
            String sLocalDomain = "{\"service\":\"DOMAIN_LOCAL\", \"code\":\"\", \"online\":1, \"offline\":1}";
            String sUnknown = "{\"service\":\"DOMAIN_RECOGNIZER\", \"code\":\"\", \"online\":1, \"offline\":1}";
            String sErrorDomain = "{\"service\":\"DOMAIN_ERROR\", \"code\":\"\", \"online\":1, \"offline\":1}";
            String sServerErrorDomain = "{\"service\":\"DOMAIN_SERVER_ERROR\", \"code\":\"\", \"online\":1, \"offline\":1}";
            String sAction = "{\"service\":\"DOMAIN_KEY\", \"code\":\"\", \"online\":1, \"offline\":1}";
            String sHandInputDomain = "{\"service\":\"DOMAIN_HAND_INPUT_CONTENT\", \"code\":\"\", \"online\":1, \"offline\":1}";
            String sfullvoice = "{\"service\":\"DOMAIN_FULLVOICE\", \"code\":\"\", \"online\":1, \"offline\":1}";

            JSONObject localDomain = JsonTool.parseToJSONObject(sLocalDomain);
            JSONObject unknowDomain = JsonTool.parseToJSONObject(sUnknown);
            JSONObject errorDomain = JsonTool.parseToJSONObject(sErrorDomain);
            JSONObject serverErrorDomain = JsonTool.parseToJSONObject(sServerErrorDomain);
            JSONObject actionDomain = JsonTool.parseToJSONObject(sAction);
            JSONObject handInputDomain = JsonTool.parseToJSONObject(sHandInputDomain);
            JSONObject fullvoiceDomain = JsonTool.parseToJSONObject(sfullvoice);

            // Each entry is stored as "service" or "service,code". For example service
            // "cn.gardario.map" with code "ROUTE" is stored as "cn.gardario.map,ROUTE".
            // isSupport and isUiHandled build their lookup keys the same way.
            JSONArray domainArray = JsonTool.parseToJSONOArray(sbJson.toString());
            // A null parse result, such as text that is not a JSON array, falls back to an empty
            // array, so the built-in domains are still registered.
            if (domainArray == null) {
                domainArray = new JSONArray();
            }
            domainArray.put(localDomain);
            domainArray.put(unknowDomain);
            domainArray.put(errorDomain);
            domainArray.put(serverErrorDomain);
            domainArray.put(actionDomain);
            domainArray.put(handInputDomain);
            domainArray.put(fullvoiceDomain);

            // Missing flags default to 0, and a domain is listed only where its flag is exactly 1.
            // For example {"service":"cn.gardario.music","online":1} goes into the online list
            // only, with no offline or UI-handled entry.
            for (int i = 0; i < domainArray.length(); i++) {
                JSONObject object = JsonTool.getJSONObject(domainArray, i);
                String service = JsonTool.getJsonValue(object, "service");
                String code = JsonTool.getJsonValue(object, "code");
                int online = JsonTool.getJsonValue(object, "online", 0);
                int offline = JsonTool.getJsonValue(object, "offline", 0);
                int ui_handle = JsonTool.getJsonValue(object, "ui_handle", 0);

                StringBuilder common = new StringBuilder();
                common.append(service);
                // A null or empty code gives the bare service key, so "cn.gardario.weather" with
                // code "" is stored as "cn.gardario.weather".
                if (code != null && !"".equals(code)) {
                    common.append(",").append(code);
                }

                if (online == 1) {
                    onlineDomains.add(common.toString());
                }

                if (offline == 1) {
                    offlineDomains.add(common.toString());
                }

                if (ui_handle == 1) {
                    uiHandleDomains.add(common.toString());
                }
            }
            // Status flags are recomputed only after all keys, built-ins included, are in the
            // lists.
            updateDomainStatus();
        }
    }

    /**
     * Entry point for one recognition result. hasNetWork chooses between the online and offline
     * lists for every support check made during this call, and it is also passed on to session
     * creation.
     */
    public void putProtocol(String protocol, boolean hasNetWork) {
        LogUtil.d("SessionCenter", "putProtocal: protocol " + protocol + ", hasNetwork " + hasNetWork);
        recordProtocol(protocol);
        // Conversion runs only when enabled. convertProtocol returns null when no first object can
        // be read, and the null check below then ends the call with an error log.
        if (needConvert) {
            if (protocol != null) {
                protocol = convertProtocol(protocol);
            }
        }

        if (protocol == null) {
            LogUtil.e("SessionCenter", "the protocal is null");
            return;
        }

        // getModeArray gives one mode per element of the protocol array; one or two modes take
        // the first case, three or more the multiple-choice one.
        ArrayList modeArray = getModeArray(protocol, hasNetWork);
        // The list is empty when the text is not a JSON array or when every element lacked a
        // service, since getMode drops those. Nothing is sent in that case.
        if (modeArray != null && modeArray.size() > 0) {
            switch (modeArray.size()) {
                case 1:
                case 2:
                    // Of two modes, the second is taken when only it is supported.
                    Mode first = (Mode) modeArray.get(0);
                    Mode second = (Mode) modeArray.get(modeArray.size() - 1);
                    // Example: for modes [music, weather] where only weather is supported, weather
                    // is dispatched. When both or neither are supported, the first one is kept. A
                    // single mode is compared with itself and dispatched unchanged.
                    if (!isSupport(first.domain, first.code, hasNetWork) && isSupport(second.domain, second.code, hasNetWork)) {
                        first = second;
                    }
                    // Both outcomes end the call, because nothing follows the switch; the flag is
                    // only logged.
                    boolean flag = dispatchMode(first, hasNetWork);
                    LogUtil.d("SessionCenter", "flag: " + flag);
                    if (flag) {
                        return;
                    } else {
                        break;
                    }
                default: {
                    if (modeArray.size() > 1) {
                        JSONObject multiple = new JSONObject();
                        JSONArray singleArray = new JSONArray();
                        int index = -1;
                        int count = 0;
                        Mode m;
                        // Collects every supported mode as {"domain": name, "onClick": JSON array
                        // string holding the element's raw data}. index keeps the position of the
                        // last supported mode and count keeps how many there were.
                        for (int i = 0, size = modeArray.size(); i < size; i++) {
                            m = (Mode) modeArray.get(i);
                            LogUtil.i("SessionCenter", m.domain + "," + m.code);
                            if (isSupport(m.domain, m.code, hasNetWork)) {
                                index = i;
                                count++;

                                JSONObject single = new JSONObject();
                                putJsonValue(single, "domain", m.domain);

                                JSONArray array = new JSONArray();
                                array.put(m.rawData);

                                putJsonValue(single, "onClick", array.toString());

                                singleArray.put(single);
                                LogUtil.i("SessionCenter", "..." + array.toString());
                            }
                        }

                        // Example: three modes with two supported and resultMode "MUTIPLE" produce
                        // a choice list of those two. With any other resultMode, the array's first
                        // element is dispatched, whether or not it was one of the supported ones.
                        if (count > 1) {
                            if ("MUTIPLE".equals(SpeechPrefs.resultMode)) {
                                // The MultipleSession becomes the current session and gets the
                                // shared callback before finishMultiple runs, so its choice list
                                // reaches the listener and recordOutput.
                                currentSession = new MultipleSession();
                                currentSession.setListener(sessionCallback);
                                putJsonValue(multiple, "answer", "为您找到多个选项，请选择");
                                putJsonValue(multiple, "result", singleArray);
                                ((MultipleSession) currentSession).finishMultiple(multiple);
                            } else if (dispatchMode((Mode) modeArray.get(0), hasNetWork)) {
                                return;
                            }
                        } else if (count == 1) {
                            // Exactly one supported mode: that element, found by index, is
                            // dispatched as in the one- or two-mode case.
                            if (dispatchMode((Mode) modeArray.get(index), hasNetWork)) {
                                return;
                            }
                        } else if (currentSession != null) {
                            currentSession.release();
                            currentSession = null;
                        }
                    }
                    break;
                }
            }
        } else {
            LogUtil.e("SessionCenter", "DOMAIN_domian: is null!");
            return;
        }
    }

    public void reset() {

    }

    /**
     * Creates the session for a supported domain when rc is 0 or 1, and for the error domain with
     * any rc, so error protocols are answered with their own text. In every other case it counts
     * an unsupported request, sends the unsupported reply and returns null.
     */
    private BaseSession createSession(int rc, String domain, String code,
                                      boolean hasNetWork, String talkText) {
        LogUtil.d("SessionCenter", "createSession: rc " + rc + ", domain " + domain + ", code " + code + ", hasNetWork " + hasNetWork + ", talkText " + talkText);
        BaseSession session = null;
        // isSupport builds its key the same way loadDomainConfig stored it, so a domain called
        // with a code needs a "domain,code" entry; for example "cn.gardario.contact" with code
        // "CONTACT_SEND" needs the key "cn.gardario.contact,CONTACT_SEND".
        if (isSupport(domain, code, hasNetWork)) {
            if (rc == 0 || rc == 1 || "cn.gardario.error".equals(domain)) {
                talkUnsupportCount = SpeechPrefs.unsupportCountLimit;
                // Each branch picks the session class for the domain and hands it the callbacks it
                // uses at this moment. Where setUiHandleFlag is called, the flag comes from the
                // exact domain and code key.
                if ("cn.gardario.alarm".equals(domain)) {
                    session = new AlarmHandler();
                } else if ("cn.gardario.appmgr".equals(domain)) {
                    session = new ApplicationSession();
                    ((ApplicationSession) session).setAppSearcher(appCallback);
                    ((ApplicationSession) session).setUiHandleFlag(isUiHandled(domain, code));
                } else if ("cn.gardario.weather".equals(domain)) {
                    session = new WeatherSession();
                    ((WeatherSession) session).setLocationOperate(locationCallback);
                    ((WeatherSession) session).setWeatherOperate(weatherCallback);
                    ((WeatherSession) session).setUiHandleFlag(isUiHandled(domain, code));
                } else if ("cn.gardario.call".equals(domain)) {
                    session = new CallSession();
                    ((CallSession) session).setContactOperate(contactCallback);
                } else if ("cn.gardario.contact".equals(domain)) {
                    // The contact domain splits on code: CONTACT_SEND goes to SmsSession with the
                    // contact callback, and any other code goes to ContactHandler, which also
                    // receives the app searcher.
                    if ("CONTACT_SEND".equals(code)) {
                        session = new SmsSession();
                        ((SmsSession) session).setContactOperator(contactCallback);
                    } else {
                        session = new ContactHandler();
                        ((ContactHandler) session).setContactProvider(contactCallback);
                        ((ContactHandler) session).setAppSearcher(appCallback);
                    }
                } else if ("cn.gardario.localsearch".equals(domain)) {
                    session = new PlaceSearchSession();
                    ((PlaceSearchSession) session).setLocationProvider(locationCallback);
                    ((PlaceSearchSession) session).setPoiSearcher(mapCallback);
                    session.setUiHandleFlag(isUiHandled(domain, code));
                } else if ("cn.gardario.train".equals(domain) || "cn.gardario.flight".equals(domain)) {
                    session = new TrainSession();
                    ((TrainSession) session).setLocationService(locationCallback);
                    session.setUiHandleFlag(isUiHandled(domain, code));
                } else if ("cn.gardario.music".equals(domain)) {
                    session = new MusicSession();
                    ((MusicSession) session).setSearcher(musicCallback);
                    ((MusicSession) session).setUiHandleFlag(isUiHandled(domain, code));
                } else if ("cn.gardario.note".equals(domain)) {
                    session = new ReminderSession();
                } else if ("cn.gardario.map".equals(domain)) {
                    // A map code other than POSITION, ROUTE or FAVORITE_ROUTE leaves session null.
                    // Null is then returned without counting an unsupported request and without
                    // any reply.
                    if ("POSITION".equals(code)) {
                        session = new PositionSession();
                        ((PositionSession) session).setLocationOperate(locationCallback);
                        ((PositionSession) session).setUiHandleFlag(isUiHandled(domain, code));
                    } else if ("ROUTE".equals(code) || "FAVORITE_ROUTE".equals(code)) {
                        session = new RouteSession();
                        ((RouteSession) session).setLocationService(locationCallback);
                        ((RouteSession) session).setPoiService(mapCallback);
                        ((RouteSession) session).setUiHandleFlag(isUiHandled(domain, code));
                    }
                } else if ("cn.gardario.sms".equals(domain)) {
                    // Offline SMS counts as unsupported. The reply goes out as the error domain
                    // with a fixed talk text, so the offline error branch of handleUnsupported
                    // checks that text against its keyword lists. The method then returns null.
                    if (hasNetWork) {
                        session = new SmsSession();
                        ((SmsSession) session).setContactOperator(contactCallback);
                    } else {
                        talkUnsupportCount--;
                        handleUnsupported(false, "cn.gardario.error", "短信");
                    }
                } else if ("cn.gardario.reminder".equals(domain)) {
                    session = new ReminderSession2();
                } else if ("cn.gardario.stock".equals(domain)) {
                    session = new StockSession();
                    ((StockSession) session).setCallback(stockCallback);
                } else if ("cn.gardario.translation".equals(domain)) {
                    session = new TranslationSession();
                } else if ("cn.gardario.microblog".equals(domain)) {
                    session = new MicroblogSession();
                } else if ("cn.gardario.hotline".equals(domain)) {
                    session = new YellowpageSession();
                    ((YellowpageSession) session).setContactService(contactCallback);
                } else if ("cn.gardario.tv".equals(domain)) {
                    session = new TvSession();
                    session.setUiHandleFlag(isUiHandled(domain, code));
                } else if ("cn.gardario.calculator".equals(domain)) {
                    // Calculator, chat and calendar all use TalkSession, and only the number
                    // passed to it tells them apart here.
                    session = new TalkSession(9);
                } else if ("cn.gardario.chat".equals(domain)) {
                    session = new TalkSession(10);
                } else if ("cn.gardario.calendar".equals(domain)) {
                    session = new TalkSession(11);
                } else if ("cn.gardario.imax".equals(domain)) {
                    session = new ImaxSession();
                } else if ("cn.gardario.setting".equals(domain)) {
                    session = new SettingSession();
                } else if ("cn.gardario.error".equals(domain)) {
                    // The service error domain and the DOMAIN_ERROR pseudo-domain both get
                    // TalkSession(1).
                    session = new TalkSession(1);
                } else if ("DOMAIN_ERROR".equals(domain)) {
                    session = new TalkSession(1);
                } else if ("cn.gardario.website".equals(domain)
                        || "cn.gardario.websearch".equals(domain)
                        || "cn.gardario.news".equals(domain)
                        || "cn.gardario.novel".equals(domain)
                        || "cn.gardario.cookbook".equals(domain)
                        || "cn.gardario.video".equals(domain)
                        || "cn.gardario.movie".equals(domain)) {

                    // Seven web-style domains share one WebSession type and differ only in the UI
                    // flag read for their own key.
                    session = new WebSession();
                    ((WebSession) session).setUiHandleFlag(isUiHandled(domain, code));
                } else if ("cn.gardario.setting.tv".equals(domain)) {
                    session = new ChannelSwitchSession();
                } else if ("cn.gardario.shopping".equals(domain)) {
                    session = new ShopSession();
                } else if ("cn.gardario.hotel".equals(domain)) {
                    session = new HotelSession();
                } else if ("cn.gardario.help".equals(domain)) {
                    session = new HelpHandler();
                } else if ("DOMAIN_FULLVOICE".equals(domain)) {
                    session = new TalkSession(14);
                } else if ("cn.gardario.broadcast".equals(domain)) {
                    session = new BroadcastSession();
                } else {
                    // Any other supported domain that reaches this point gets TalkSession(0).
                    session = new TalkSession(0);
                }
            } else {
                // A supported domain whose rc is not 0 or 1 counts as an unsupported request,
                // except the error domain, which the condition above lets through.
                talkUnsupportCount--;
                handleUnsupported(hasNetWork, domain, talkText);
            }
        } else {
            // An unsupported domain decrements the countdown before handleUnsupported reads it, so
            // the decrement decides which reply is sent.
            talkUnsupportCount--;
            handleUnsupported(hasNetWork, domain, talkText);
        }
        // Every non-null session gets the needConvert flag, whichever branch created it.
        if (session != null) {
            session.setFinished(needConvert);
        }
        return session;
    }

    /**
     * Called after the caller has decremented talkUnsupportCount. It builds a domain-specific tts
     * and answer from SpeechPrefs texts for logging, then sends the listener either the unknown
     * reply or, once the countdown reaches zero, the cancel reply.
     */
    private void handleUnsupported(boolean hasNetWork, String domian, String talkText) {
        LogUtil.d("SessionCenter", "ttsUnsupport mTalkUnsupportCount: " + talkUnsupportCount);
        LogUtil.d("SessionCenter", "ttsUnsupport talk text is: " + talkText);
        LogUtil.d("SessionCenter", "ttsUnsupport domain: " + domian);
        LogUtil.d("SessionCenter", "hasnetwork: " + hasNetWork + " domain " + domian);

        String tts = "";
        String answer = "";
        String dialogType = "";

        // The lists are searched for the bare domain, without a code. So a domain configured only
        // as "cn.gardario.map,ROUTE" counts as unsupported here, and when the bare domain is
        // listed, dialogType stays empty and neither per-domain branch below runs.
        if (!hasNetWork && !offlineDomains.contains(domian)) {
            dialogType = "OFFLINE_UNSUPPORT";
        } else if (hasNetWork && !onlineDomains.contains(domian)) {
            dialogType = "ONLINE_UNSUPPORT";
        }

        // Offline error protocols are matched on the spoken text. The keyword lists are tried in
        // order and the first list with any keyword contained in the text picks its offline text.
        // For example, text containing a keyword_music entry but no keyword_call entry selects
        // offline_music_tts. With no match, the unknown text is followed by you_can_say_tts and
        // the offline support list.
        if (!hasNetWork && domian.equals("cn.gardario.error")) {
            if (containsAnyKeyword(talkText, SpeechPrefs.getStringArray("keyword_call"))) {
                answer = SpeechPrefs.resolveText(SpeechPrefs.getString("offline_call_tts"));
                tts = answer;
            } else if (containsAnyKeyword(talkText, SpeechPrefs.getStringArray("keyword_music"))) {
                answer = SpeechPrefs.resolveText(SpeechPrefs.getString("offline_music_tts"));
                tts = answer;
            } else if (containsAnyKeyword(talkText, SpeechPrefs.getStringArray("keyword_sms"))) {
                answer = SpeechPrefs.resolveText(SpeechPrefs.getString("offline_sms_tts"));
                tts = answer;
            } else if (containsAnyKeyword(talkText, SpeechPrefs.getStringArray("keyword_fm"))) {
                answer = SpeechPrefs.resolveText(SpeechPrefs.getString("offline_fm_tts"));
                tts = answer;
            } else if (containsAnyKeyword(talkText, SpeechPrefs.getStringArray("keyword_route"))) {
                answer = SpeechPrefs.resolveText(SpeechPrefs.getString("offline_route_tts"));
                tts = answer;
            } else if (containsAnyKeyword(talkText, SpeechPrefs.getStringArray("keyword_route"))) {
                answer = SpeechPrefs.resolveText(SpeechPrefs.getString("offline_route_tts"));
                tts = answer;
            } else if (containsAnyKeyword(talkText, SpeechPrefs.getStringArray("keyword_weather"))) {
                answer = SpeechPrefs.resolveText(SpeechPrefs.getString("offline_weather_tts"));
                tts = answer;
            } else if (containsAnyKeyword(talkText, SpeechPrefs.getStringArray("keyword_setting"))) {
                answer = SpeechPrefs.resolveText(SpeechPrefs.getString("offline_setting_tts"));
                tts = answer;
            } else {
                tts = SpeechPrefs.resolveText(SpeechPrefs.getString("unknown_tts")) + SpeechPrefs.resolveText(SpeechPrefs.getString("you_can_say_tts")) + ":" + SpeechPrefs.resolveText(SpeechPrefs.getString("support_offline_tts"));
                answer = SpeechPrefs.resolveText(SpeechPrefs.getString("unknown_tts"));
            }
        } else if (dialogType.equals("OFFLINE_UNSUPPORT")) {
            LogUtil.d("SessionCenter", "create offline unsupport tts " + domian);
            if ("cn.gardario.sms".equals(domian)) {
                answer = SpeechPrefs.getString("offline_unsupport_sms_tts");
            } else if ("cn.gardario.music".equals(domian)) {
                answer = SpeechPrefs.resolveText(SpeechPrefs.getString("offline_unsupport_music_tts"));
            } else if ("cn.gardario.broadcast".equals(domian)) {
                answer = SpeechPrefs.resolveText(SpeechPrefs.getString("offline_unsupport_broadcast"));
            } else if ("cn.gardario.map".equals(domian)) {
                answer = SpeechPrefs.getString("offline_unsupport_route_tts");
            } else if ("cn.gardario.weather".equals(domian)) {
                answer = SpeechPrefs.getString("offline_unsupport_weather_tts");
            } else if ("cn.gardario.setting".equals(domian)) {
                answer = SpeechPrefs.resolveText(SpeechPrefs.getString("offline_unsupport_setting"));
            } else if ("cn.gardario.localsearch".equals(domian)) {
                answer = SpeechPrefs.resolveText(SpeechPrefs.getString("offline_localsearch_tts"));
            } else {
                answer = SpeechPrefs.resolveText(SpeechPrefs.getString("unknown_tts"));
            }

            tts = answer + "," + SpeechPrefs.resolveText(SpeechPrefs.getString("you_can_say_tts")) + ":" + SpeechPrefs.resolveText(SpeechPrefs.getString("support_offline_tts"));
        } else if (dialogType.equals("ONLINE_UNSUPPORT")) {
            LogUtil.d("SessionCenter", "create online unsupport tts" + domian);
            if ("cn.gardario.alarm".equals(domian)) {
                answer = SpeechPrefs.getString("online_unsupport_alarm_tts");
            } else if ("cn.gardario.microblog".equals(domian)) {
                answer = SpeechPrefs.getString("online_unsupport_microblog_tts");
            } else if ("cn.gardario.cookbook".equals(domian)) {
                answer = SpeechPrefs.getString("online_unsupport_cookbook_tts");
            } else if ("cn.gardario.localsearch".equals(domian)) {
                answer = SpeechPrefs.getString("online_unsupport_local_search_tts");
            } else if ("cn.gardario.flight".equals(domian)) {
                answer = SpeechPrefs.getString("online_unsupport_flight_tts");
            } else if ("cn.gardario.train".equals(domian)) {
                answer = SpeechPrefs.getString("online_unsupport_train_tts");
            } else if ("cn.gardario.movie".equals(domian)) {
                answer = SpeechPrefs.getString("online_unsupport_movie_tts");
            } else if ("cn.gardario.video".equals(domian)) {
                answer = SpeechPrefs.getString("online_unsupport_video_tts");
            } else if ("cn.gardario.news".equals(domian)) {
                answer = SpeechPrefs.getString("online_unsupport_news_tts");
            } else if ("cn.gardario.novel".equals(domian)) {
                answer = SpeechPrefs.getString("online_unsupport_novel_tts");
            } else if ("cn.gardario.reminder".equals(domian)) {
                answer = SpeechPrefs.getString("online_unsupport_reminder_tts");
            } else if ("cn.gardario.website".equals(domian)) {
                answer = SpeechPrefs.getString("online_unsupport_websearch_tts");
            } else if ("cn.gardario.stock".equals(domian)) {
                answer = SpeechPrefs.getString("online_unsupport_stock_tts");
            } else if ("cn.gardario.translation".equals(domian)) {
                answer = SpeechPrefs.getString("online_unsupport_translation_tts");
            } else if ("cn.gardario.tv".equals(domian)) {
                answer = SpeechPrefs.getString("online_unsupport_tv_tts");
            } else if ("cn.gardario.calculator".equals(domian)) {
                answer = SpeechPrefs.getString("online_unsupport_calculator_tts");
            } else if ("cn.gardario.chat".equals(domian)) {
                answer = SpeechPrefs.getString("online_unsupport_chat_tts");
            } else if ("cn.gardario.calendar".equals(domian)) {
                answer = SpeechPrefs.getString("online_unsupport_calendar_tts");
            } else if ("cn.gardario.traffic".equals(domian)) {
                answer = SpeechPrefs.getString("online_unsupport_traffic_tts");
            } else if ("cn.gardario.localsearch".equals(domian)) {
                answer = SpeechPrefs.resolveText(SpeechPrefs.getString("online_unsupport_localsearch_tts"));
            } else {
                answer = SpeechPrefs.resolveText(SpeechPrefs.getString("unknown_tts"));
            }

            tts = answer + "," + SpeechPrefs.resolveText(SpeechPrefs.getString("you_can_say_tts")) + "," + SpeechPrefs.resolveText(SpeechPrefs.getString("support_online_tts"));
        }

        LogUtil.d("SessionCenter", "tts is: " + tts);
        LogUtil.d("SessionCenter", "answer is: " + answer);

        // Example with a limit of 3: the first two unsupported requests leave the count at 2 and
        // then 1, and each sends the unknown reply with unsupportTalkType. The third leaves 0,
        // sends the cancel reply with cancelTalkType and restores the count to 3.
        if (talkUnsupportCount > 0) {
            String type = SpeechPrefs.resolveText(SpeechPrefs.getString("unknown_tts"));
            BaseOutMode mode = talkUnsupportProtocol(SpeechPrefs.unsupportTalkType, type, type);
            if (sessionListener != null) {
                // Sent straight to the listener rather than through sessionCallback, so the reply
                // is not added to outputList.
                sessionListener.onResult(mode.toString(), mode.originType, mode.originCode);
            }
        } else {
            String type = SpeechPrefs.resolveText(SpeechPrefs.getString("cancel_operation_tts"));
            BaseOutMode baseOut = talkUnsupportProtocol(SpeechPrefs.cancelTalkType, type, type);
            if (sessionListener != null) {
                sessionListener.onResult(baseOut.toString(), baseOut.originType, baseOut.originCode);
            }
            talkUnsupportCount = SpeechPrefs.unsupportCountLimit;
        }

    }

    /**
     * Builds a SESSION_SHOW output whose origin type is the error domain and whose data holds the
     * answer and tts. originCode is not set here. Both callers pass the same text as answer and
     * tts.
     */
    private BaseOutMode talkUnsupportProtocol(String type, String answer, String tts) {
        LogUtil.d("SessionCenter", "talkUnsupportProtocal:type " + type + ",answer " + answer + ",tts " + tts);
        BaseOutMode base = new BaseOutMode();
        base.domain = "SESSION_SHOW";
        base.type = type;
        base.originType = "cn.gardario.error";

        JSONObject obj = new JSONObject();
        putJsonValue(obj, "answer", answer);
        putJsonValue(obj, "tts", tts);
        base.setData(obj);

        return base;
    }

    /**
     * Plain substring test that returns on the first keyword found, so one hit is enough. An empty
     * keyword matches any text, because String.contains("") is true. text and keywords must be
     * non-null.
     */
    private boolean containsAnyKeyword(String text, String[] keywords) {
        for (int i = 0; i < keywords.length; i++) {
            if (text.contains(keywords[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds its key exactly as loadDomainConfig did and needs an exact match. A flag set on bare
     * "cn.gardario.map" therefore does not cover a call with code "ROUTE", which looks up
     * "cn.gardario.map,ROUTE".
     */
    private boolean isUiHandled(String domain, String code) {
        StringBuilder common = new StringBuilder();
        common.append(domain);
        if (code != null && !"".equals(code)) {
            common.append(",").append(code);
        }

        return uiHandleDomains.contains(common.toString());
    }

    /**
     * Example: hasNet true, domain "cn.gardario.map", code "ROUTE" looks up
     * "cn.gardario.map,ROUTE" in onlineDomains, and a config entry for bare "cn.gardario.map"
     * would not match. A null or empty code looks up the bare domain. The log calls have no effect
     * on the result.
     */
    private boolean isSupport(String domain, String code, boolean hasNet) {
        LogUtil.d("SessionCenter", "isSupport domain:" + domain + "; code:" + code + "; hasNetWork:" + hasNet);

        if (hasNet) {
            if (code == null || "".equals(code)) {
                if (!onlineDomains.contains(domain)) {
                    LogUtil.d("has net online can not recognize-------", domain);
                }
                return onlineDomains.contains(domain);
            }
            if (!onlineDomains.contains(domain + ',' + code)) {
                LogUtil.d("has net online can not recognize-------", domain + "," + code);
            }
            return onlineDomains.contains(domain + ',' + code);
        } else {
            if (code == null || "".equals(code)) {
                if (!offlineDomains.contains(domain)) {
                    LogUtil.d("no net online can not recognize-------", domain);
                }
                return offlineDomains.contains(domain);
            }
            if (!offlineDomains.contains(domain + ',' + code)) {
                LogUtil.d("no net offline can not recognize-------", domain);
            }
            return offlineDomains.contains(domain + ',' + code);
        }
    }

    /**
     * Returns a list that is never null; it is empty when the text is not a JSON array. An element
     * that is not an object throws JSONException, which is printed, and that element is skipped.
     * Missing service or code become "".
     */
    private ArrayList getModeArray(String protocol, boolean hasNetWork) {
        LogUtil.d("SessionCenter", "getMode: protocol " + protocol + ", hasNetwork " + hasNetWork);
        JSONArray array = JsonTool.parseToJSONOArray(protocol);
        ArrayList modeArray = new ArrayList();
        for (int i = 0; array != null && i < array.length(); i++) {
            try {
                JSONObject protocolObj = array.getJSONObject(i);
                String domain = JsonTool.getJsonValue(protocolObj, "service", "");
                String code = JsonTool.getJsonValue(protocolObj, "code", "");
                Mode m = getMode(domain, code, protocolObj, hasNetWork);
                if (m != null) {
                    modeArray.add(m);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        LogUtil.d("SessionCenter", "modeArray: " + modeArray);
        return modeArray;
    }

    /**
     * Returns null for an empty service, and also for a supported domain that has no branch below,
     * so putProtocol drops those elements. An unsupported domain still yields a mode. Each mode
     * parses the whole protocol object.
     */
    private Mode getMode(String domain, String code, JSONObject obj,
                         boolean hasNetWork) {
        LogUtil.d("SessionCenter", "getMode: domain " + domain + ", code " + code + ", obj " + obj + ", hasNetwork " + hasNetWork);
        if (domain == null || domain.equals("")) {
            return null;
        }

        Mode m = null;
        if (isSupport(domain, code, hasNetWork)) {
            // The branches mirror createSession's domain checks, but a few domains share one mode
            // type, such as video and movie, or calculator and calendar.
            if ("cn.gardario.alarm".equals(domain)) {
                m = new AlarmMode();
            } else if ("cn.gardario.appmgr".equals(domain)) {
                m = new OperationMode();
            } else if ("cn.gardario.weather".equals(domain)) {
                m = new WeatherRequest();
            } else if ("cn.gardario.call".equals(domain)) {
                m = new CallRequest();
            } else if ("cn.gardario.contact".equals(domain)) {
                if ("CONTACT_SEND".equals(code)) {
                    m = new ContactSendMode();
                } else {
                    m = new ContactMode();
                }
            } else if ("cn.gardario.cookbook".equals(domain)) {
                m = new CookbookRequest();
            } else if ("cn.gardario.localsearch".equals(domain)) {
                m = new PlaceMode();
            } else if ("cn.gardario.flight".equals(domain)) {
                m = new TripRequest("FLIGHT");
            } else if ("cn.gardario.train".equals(domain)) {
                m = new TripRequest("TRAIN");
            } else if ("cn.gardario.video".equals(domain) || "cn.gardario.movie".equals(domain)) {
                m = new VideoRequest();
            } else if ("cn.gardario.music".equals(domain)) {
                m = new MusicMode();
            } else if ("cn.gardario.note".equals(domain)) {
                m = new ReminderMode();
            } else if ("cn.gardario.news".equals(domain) || "cn.gardario.novel".equals(domain)) {
                m = new NewsRequest();
            } else if ("cn.gardario.reminder".equals(domain)) {
                m = new ReminderRequest();
            } else if ("cn.gardario.sms".equals(domain)) {
                m = new SmsMode();
            } else if ("cn.gardario.map".equals(domain)) {
                // A map code other than POSITION, ROUTE or FAVORITE_ROUTE leaves m null, so that
                // element is dropped from the mode list.
                if ("POSITION".equals(code)) {
                    m = new MapSessionRequest();
                } else if ("ROUTE".equals(code) || "FAVORITE_ROUTE".equals(code)) {
                    m = new MapMode();
                }
            } else if ("cn.gardario.stock".equals(domain)) {
                m = new StockRequest();
            } else if ("cn.gardario.translation".equals(domain)) {
                m = new TranslationRequest();
            } else if ("cn.gardario.microblog".equals(domain)) {
                m = new VendorIntentMode();
            } else if ("cn.gardario.hotline".equals(domain)) {
                m = new YellowPageMode();
            } else if ("cn.gardario.tv".equals(domain)) {
                m = new TvRequest();
            } else if ("cn.gardario.websearch".equals(domain)) {
                m = new WebSearchRequest();
            } else if ("cn.gardario.website".equals(domain)) {
                m = new NameUrlIntentMode();
            } else if ("cn.gardario.calculator".equals(domain)
                    || "cn.gardario.calendar".equals(domain)) {
                m = new CalculatorRequest();
            } else if ("cn.gardario.imax".equals(domain)) {
                m = new ImaxMode();
            } else if ("cn.gardario.setting".equals(domain)) {
                m = new SettingMode();
            } else if ("cn.gardario.chat".equals(domain)) {
                m = new TalkRequest(1);
            } else if ("cn.gardario.error".equals(domain)) {
                m = new TalkRequest(0);
            } else if ("DOMAIN_ERROR".equals(domain)) {
                m = new TalkRequest(2);
            } else if ("DOMAIN_RECOGNIZER".equals(domain)) {
                m = new RecognizerMode();
            } else if ("DOMAIN_LOCAL".equals(domain)) {
                m = new LocalMode();
            } else if ("DOMAIN_KEY".equals(domain)) {
                m = new ActionCommand();
            } else if ("DOMAIN_HAND_INPUT_CONTENT".equals(domain)) {
                m = new HandInputMode();
            } else if ("cn.gardario.setting.tv".equals(domain)) {
                m = new ChannelMessage();
            } else if ("cn.gardario.shopping".equals(domain)) {
                m = new ShopMode();
            } else if ("cn.gardario.hotel".equals(domain)) {
                m = new HotelMode();
            } else if ("cn.gardario.help".equals(domain)) {
                m = new HelpMode();
            } else if ("cn.gardario.broadcast".equals(domain)) {
                m = new BroadcastMode();
            } else if ("DOMAIN_FULLVOICE".equals(domain)) {
                m = new TalkRequest(4);
            }
        } else {
            // Unsupported elements stay in the list as UnsupportedMode, so they count toward the
            // size that putProtocol uses to choose between its one- or two-mode case and its
            // multiple-choice case.
            m = new UnsupportedMode();
        }

        if (m != null) {
            m.parse(obj);
        }
        return m;
    }

    /**
     * Appends the raw protocol to the input history.
     */
    private void recordProtocol(String protocol) {
        protocolList.add(protocol);
    }

    /**
     * Appends one session output to the output history.
     */
    private void recordOutput(String output) {
        outputList.add(output);
    }

    /**
     * Each setter stores its callback for sessions created later; sessions that already exist keep
     * the reference they were given.
     */
    public void setContactCallback(ContactQuery callback) {
        this.contactCallback = callback;
    }

    public void setAppCallback(ItemQuery callback) {
        this.appCallback = callback;
    }

    public void setLocationCallback(LocationService callback) {
        this.locationCallback = callback;
    }

    public void setPlaceholderCallback(MemoWriter callback) {
    }

    public void setStockCallback(Reloader callback) {
        this.stockCallback = callback;
    }

    public void setMusicCallback(MemoQuery callback) {
        this.musicCallback = callback;
    }

    public void setMapCallback(PoiSearchService callback) {
        this.mapCallback = callback;
    }

    public void setWeatherCallback(TextService callback) {
        this.weatherCallback = callback;
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller change what
     * isSupport accepts.
     */
    public ArrayList getOnlineDomains() {
        return onlineDomains;
    }

    public ArrayList getOfflineDomains() {
        return offlineDomains;
    }

    /**
     * Returns the live map that updateDomainStatus overwrites in place.
     */
    public HashMap getDomainStatus() {
        return domainStatus;
    }

    /**
     * Sets six capability flags to 1 when any related SpeechPrefs key appears in the online or
     * offline list, and to 0 otherwise. The keys must equal a stored "service" or "service,code"
     * string exactly. This is public, so it can be run again after the lists change.
     */
    public void updateDomainStatus() {
        if (onlineDomains.contains(SpeechPrefs.contactDomain1) || onlineDomains.contains(SpeechPrefs.contactDomain2) || onlineDomains.contains(SpeechPrefs.contactDomain3) || onlineDomains.contains(SpeechPrefs.contactDomain4) || onlineDomains.contains(SpeechPrefs.contactDomain5) || onlineDomains.contains(SpeechPrefs.contactDomain6)
                || offlineDomains.contains(SpeechPrefs.contactDomain1) || offlineDomains.contains(SpeechPrefs.contactDomain2) || offlineDomains.contains(SpeechPrefs.contactDomain3) || offlineDomains.contains(SpeechPrefs.contactDomain4) || offlineDomains.contains(SpeechPrefs.contactDomain5) || offlineDomains.contains(SpeechPrefs.contactDomain6)) {
            domainStatus.put("contact", 1);
        } else {
            domainStatus.put("contact", 0);
        }

        if (onlineDomains.contains(SpeechPrefs.locationDomain1) || onlineDomains.contains(SpeechPrefs.locationDomain2) || onlineDomains.contains(SpeechPrefs.locationDomain3) || onlineDomains.contains(SpeechPrefs.locationDomain4) || onlineDomains.contains(SpeechPrefs.locationDomain5) || onlineDomains.contains(SpeechPrefs.locationDomain6) || onlineDomains.contains(SpeechPrefs.locationDomain7)
                || onlineDomains.contains(SpeechPrefs.locationDomain8) || onlineDomains.contains(SpeechPrefs.locationDomain9) || onlineDomains.contains(SpeechPrefs.locationDomain10) || onlineDomains.contains(SpeechPrefs.locationDomain11) || onlineDomains.contains(SpeechPrefs.locationDomain12) || onlineDomains.contains(SpeechPrefs.locationDomain13) || onlineDomains.contains(SpeechPrefs.locationDomain14)
                || offlineDomains.contains(SpeechPrefs.locationDomain1) || offlineDomains.contains(SpeechPrefs.locationDomain3) || offlineDomains.contains(SpeechPrefs.locationDomain4) || offlineDomains.contains(SpeechPrefs.locationDomain2) || offlineDomains.contains(SpeechPrefs.locationDomain5) || offlineDomains.contains(SpeechPrefs.locationDomain6) || offlineDomains.contains(SpeechPrefs.locationDomain7)
                || offlineDomains.contains(SpeechPrefs.locationDomain8) || offlineDomains.contains(SpeechPrefs.locationDomain9) || offlineDomains.contains(SpeechPrefs.locationDomain10) || offlineDomains.contains(SpeechPrefs.locationDomain11) || offlineDomains.contains(SpeechPrefs.locationDomain12) || offlineDomains.contains(SpeechPrefs.locationDomain13) || offlineDomains.contains(SpeechPrefs.locationDomain14)) {
            domainStatus.put("location", 1);
        } else {
            domainStatus.put("location", 0);
        }

        if (onlineDomains.contains(SpeechPrefs.applicationDomain1) || onlineDomains.contains(SpeechPrefs.applicationDomain3) || onlineDomains.contains(SpeechPrefs.applicationDomain2)
                || offlineDomains.contains(SpeechPrefs.applicationDomain1) || offlineDomains.contains(SpeechPrefs.applicationDomain2) || offlineDomains.contains(SpeechPrefs.applicationDomain3)) {
            domainStatus.put("application", 1);
        } else {
            domainStatus.put("application", 0);
        }

        // Weather is 1 when weatherDomain is in either list, or when locationDomain14 is in the
        // offline list.
        if (onlineDomains.contains(SpeechPrefs.weatherDomain) || offlineDomains.contains(SpeechPrefs.weatherDomain) || offlineDomains.contains(SpeechPrefs.weatherDomain) || offlineDomains.contains(SpeechPrefs.locationDomain14)) {
            domainStatus.put("weather", 1);
        } else {
            domainStatus.put("weather", 0);
        }

        // Stock reads only the online list, so an offline-only stock domain leaves the flag at 0.
        if (onlineDomains.contains(SpeechPrefs.stockDomain) || onlineDomains.contains(SpeechPrefs.stockDomain)) {
            domainStatus.put("stock", 1);
        } else {
            domainStatus.put("stock", 0);
        }

        // Memo is 1 when any of memoDomain1 to memoDomain3 is online, or when memoDomain3 is
        // offline.
        if (onlineDomains.contains(SpeechPrefs.memoDomain1) || onlineDomains.contains(SpeechPrefs.memoDomain2) || onlineDomains.contains(SpeechPrefs.memoDomain3) || offlineDomains.contains(SpeechPrefs.memoDomain3)) {
            domainStatus.put("memo", 1);
        } else {
            domainStatus.put("memo", 0);
        }

    }

    /**
     * Returns true when the mode was handled without reaching createSession, and false when it
     * reached the createSession call at the end, even if that call made no session. Branch order
     * matters: key actions come first, then any existing session, then recognizer, local and error
     * pseudo-domains.
     */
    private boolean dispatchMode(Mode m, boolean hasNetWork) {
        LogUtil.d("SessionCenter", "parseBaseinMode: mode " + m + ",hasNetWork " + hasNetWork);
        Mode needMode = null;

        // A key action changes state only when a session exists and the action is "back": the
        // session is released, and in convert mode a TalkSession(5) takes the key mode. In every
        // case the key is reported as handled.
        if ("DOMAIN_KEY".equals(m.domain)) {
            LogUtil.d("SessionCenter", "domain key back protocal");
            ActionCommand mode = (ActionCommand) m;
            if (currentSession != null) {
                String action = mode.getAction();
                if ("back".equals(action)) {
                    releaseSession();
                    if (needConvert) {
                        currentSession = new TalkSession(5);
                        currentSession.setListener(sessionCallback);
                        currentSession.putMode(m);
                    }
                }
            }
            return true;
        } else if (currentSession != null) {
            String domainName = currentSession.getType();
            String originName = currentSession.getSourceName();
            LogUtil.d("SessionCenter", " current domain: " + domainName
                    + " origin service: " + originName + " mode: "
                    + m.toString());
            // A music session is released on any new mode except a local one, which it keeps
            // receiving.
            if ("cn.gardario.music".equals(originName)) {
                if (!"DOMAIN_LOCAL".equals(m.domain)) {
                    currentSession.release();
                }
            }

            // Sessions from these origin services get the new mode unless it comes from the
            // recognizer. Sessions of other origins get nothing, but the call still counts as
            // handled.
            if (("cn.gardario.call".equals(originName)
                    || "cn.gardario.sms".equals(originName)
                    || "cn.gardario.hotline".equals(originName)
                    || "cn.gardario.localsearch".equals(originName)
                    || "cn.gardario.map".equals(originName)
                    || "cn.gardario.contact".equals(originName)
                    || "cn.gardario.appmgr".equals(originName)
                    || "cn.gardario.alarm".equals(originName)
                    || "cn.gardario.note".equals(originName)
                    || "cn.gardario.reminder".equals(originName)
                    || "cn.gardario.setting".equals(originName))) {
                if (!"DOMAIN_RECOGNIZER".equals(m.domain)) {
                    LogUtil.d("SessionCenter", "mCurrentSession != null putmode()");
                    currentSession.putMode(m);
                }
            }
            return true;
        } else if ("DOMAIN_RECOGNIZER".equals(m.domain)) {
            LogUtil.d("SessionCenter", "DOMAIN_RECOGNIZER: " + m.toString());
            if (currentSession != null) {
                if (currentSession.canHandle(m)) {
                    LogUtil.d("mCurrentSession domain", currentSession.getType());
                    currentSession.putMode(m);
                    return true;
                }
                return true;
            }

            // A recognizer mode with no current session starts an InitSession that holds the mode.
            if (currentSession == null) {
                currentSession = new InitSession();
                currentSession.setListener(sessionCallback);
                currentSession.putMode(m);
                return true;
            }
        } else if ("DOMAIN_LOCAL".equals(m.domain)) {
            // For a LocalMode with result 0 and command "cancel", a TalkSession(3) replaces the
            // session. Otherwise the mode goes to a UiProtocolSession when
            // "cn.gardario.uiprotocal" is UI-handled; if it is not, "ok" picks TalkSession(4),
            // "send" TalkSession(6) and any other command TalkSession(7). getCommand must not
            // return null here.
            LocalMode mode = (LocalMode) m;
            if (mode.getResult() == 0) {
                if (mode.getCommand().equals("cancel")) {
                    currentSession = new TalkSession(3);
                    currentSession.setListener(sessionCallback);
                    currentSession.putMode(m);
                    return true;
                }

                if (currentSession == null
                        || currentSession instanceof InitSession) {
                    LogUtil.d("SessionCenter", "mCurrentSession instanceof InitSession");
                    if (uiHandleDomains.contains("cn.gardario.uiprotocal")) {
                        outputUIProtocol(m);
                        return true;
                    } else if (mode.getCommand().equals("ok")) {
                        currentSession = new TalkSession(4);
                    } else if (mode.getCommand().equals("send")) {
                        currentSession = new TalkSession(6);
                    } else {
                        currentSession = new TalkSession(7);
                    }
                    currentSession.setListener(sessionCallback);
                    currentSession.putMode(m);
                    return true;
                }
            } else {
                // A local result other than 0 goes to the UI protocol when it is enabled, and
                // otherwise to TalkSession(7).
                if (currentSession == null
                        || currentSession instanceof InitSession) {
                    if (uiHandleDomains.contains("cn.gardario.uiprotocal")) {
                        outputUIProtocol(m);
                        return true;
                    } else {
                        currentSession = new TalkSession(7);
                        currentSession.setListener(sessionCallback);
                        currentSession.putMode(m);
                        return true;
                    }
                }
            }
        } else if ("DOMAIN_ERROR".equals(m.domain)) {
            // An error mode releases any current session, then goes to the UI protocol when it is
            // enabled, and otherwise to a new TalkSession(1).
            if (currentSession != null) {
                currentSession.release();
            }
            if (uiHandleDomains.contains("cn.gardario.uiprotocal")) {
                outputUIProtocol(m);
                return true;
            } else {
                currentSession = new TalkSession(1);
                currentSession.setListener(sessionCallback);
                currentSession.putMode(m);
                return true;
            }
        }

        if (currentSession != null) {
            String domain = currentSession.getType();
            if ("DOMAIN_RECOGNIZER".equals(domain)) {
                InitSession mCurrentSession = (InitSession) currentSession;
                Mode currentMode = mCurrentSession.getCurrentMode();
                needMode = currentMode;
            }

            if ("UNKNOWN".equals(m.domain)
                    || "DOMAIN_LOCAL".equals(m.domain)
                    || "DOMAIN_HAND_INPUT_CONTENT".equals(m.domain)) {
                if (currentSession.canHandle(m)) {
                    currentSession.putMode(m);
                    return true;
                } else {
                    LogUtil.d("SessionCenter", "the Session unsupport mode " + (currentSession == null) + "  " + currentSession.toString());
                    if (uiHandleDomains.contains("cn.gardario.uiprotocal")) {
                        outputUIProtocol(m);
                        return true;
                    }
                }
            } else {
                LogUtil.d("SessionCenter", "the Session unknow domain");
            }
        } else if ("UNKNOWN".equals(m.domain)
                || "DOMAIN_LOCAL".equals(m.domain)
                || ("DOMAIN_HAND_INPUT_CONTENT".equals(m.domain) && uiHandleDomains.contains("cn.gardario.uiprotocal"))) {
            outputUIProtocol(m);
            return true;
        }

        // Every remaining mode replaces currentSession with createSession's result. When that
        // result is null, the unsupported reply has already been sent and the next mode starts
        // fresh.
        currentSession = createSession(m.rc, m.domain, m.code, hasNetWork, m.text);
        if (currentSession != null) {
            currentSession.setListener(sessionCallback);
            if (needMode != null) {
                if (currentSession.canHandle(needMode)) {
                    currentSession.putMode(needMode);
                } else {
                    if (uiHandleDomains.contains("cn.gardario.uiprotocal")) {
                        outputUIProtocol(m);
                        return true;
                    }
                }
            }
            // The new session gets the triggering mode only if canHandle accepts it; otherwise the
            // session is kept without input.
            if (currentSession != null && currentSession.canHandle(m)) {
                currentSession.putMode(m);
            }
        }
        return false;
    }

    /**
     * Shared by every session this class creates, including MultipleSession and UiProtocolSession.
     * onResult records the output and then forwards it. onFinish clears currentSession whichever
     * session calls it, so the next mode starts a new session.
     */
    private SessionCallback sessionCallback = new SessionCallback() {
        @Override
        public void onResult(String protocol, String srcService, String srcCode) {
            LogUtil.d("ISessionCallback", "outPutProtocol: protocol " + protocol + ", service " + srcService + ", code " + srcCode);
            recordOutput(protocol);
            if (sessionListener != null) {
                sessionListener.onResult(protocol, srcService, srcCode);
            }
        }

        @Override
        public void onFinish() {
            LogUtil.d("ISessionCallback", "releaseSession");
            currentSession = null;
        }
    };

    /**
     * Wraps JSONObject.put. A JSONException is printed and the key stays unset, so callers go on
     * without checking.
     */
    private void putJsonValue(JSONObject jsonObject, String key, Object obj) {
        try {
            jsonObject.put(key, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new UiProtocolSession for each call and does not store it in currentSession, so it
     * gets no follow-up modes; its output reaches the listener through sessionCallback.
     */
    private void outputUIProtocol(Mode m) {
        LogUtil.d("SessionCenter", "outputUIProtocal: mode " + m);
        UiProtocolSession session = new UiProtocolSession();
        session.setListener(sessionCallback);
        session.putMode(m);
    }

    /**
     * Takes effect from the next putProtocol call; set originService before turning it on, since
     * convertProtocol compares every service with it.
     */
    public void setNeedConvert(boolean flag) {
        this.needConvert = flag;
    }

    public void setOriginService(String originService) {
        this.originService = originService;
    }

    /**
     * Reads only the first object of the protocol array. When the protocol passes through
     * unchanged, the original text is returned with all its elements; otherwise the result is that
     * single object rewritten or a new error protocol. An empty or unreadable array gives null.
     */
    private String convertProtocol(String protocol) {
        ArrayList objectArray = new ArrayList();
        JSONArray array = JsonTool.parseToJSONOArray(protocol);
        for (int i = 0; array != null && i < array.length(); i++) {
            try {
                objectArray.add((JSONObject) array.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject jsonObject = null;
        if (objectArray.size() > 0) {
            jsonObject = (JSONObject) objectArray.get(0);
        } else {
            return null;
        }

        String service = JsonTool.getJsonValue(jsonObject, "service", "");
        String code = JsonTool.getJsonValue(jsonObject, "code", "");
        String text = JsonTool.getJsonValue(jsonObject, "text", "");

        LogUtil.i("SessionCenter", "the orgin service is " + service + " " + originService);

        // Pseudo-domains and the service error domain are returned untouched, so key, local,
        // recognizer and error handling works whatever originService is.
        if (service.equals("DOMAIN_KEY") || service.equals("DOMAIN_LOCAL") || service.equals("DOMAIN_RECOGNIZER")
                || service.equals("DOMAIN_ERROR") || service.equals("DOMAIN_SERVER_ERROR")
                || service.equals("DOMAIN_HAND_INPUT_CONTENT")|| service.equals("cn.gardario.error")) {
            return protocol;
        }

        // A different service is first replaced by originService, if a service key exists, and
        // then rewritten for that origin. Example: origin "cn.gardario.call" with incoming service
        // "cn.gardario.sms" and code "SMS_SEND" becomes service "cn.gardario.call" with code
        // "CALL".
        if (!service.equals(originService)) {
            if(jsonObject.has("service"))
            {
                jsonObject.remove("service");
                putJsonValue(jsonObject, "service", originService);
            }
            if ("cn.gardario.call".equals(originService)) {
                if ("cn.gardario.sms".equals(service)
                        || "cn.gardario.contact".equals(service)) {
                    if(jsonObject.has("code"))
                    {
                        jsonObject.remove("code");
                        putJsonValue(jsonObject, "code", "CALL");
                    }
                    protocol = jsonObject.toString();
                } else if ("cn.gardario.hotline".equals(service)) {
                    protocol = fillContactCode(jsonObject, "CALL").toString();
                } else {
                    protocol = buildErrorProtocol(service, code, text);
                }
            } else if ("cn.gardario.sms".equals(originService)) {
                if ("cn.gardario.call".equals(service)
                        || "cn.gardario.contact".equals(service)) {
                    if(jsonObject.has("code"))
                    {
                        jsonObject.remove("code");
                        putJsonValue(jsonObject, "code", "SMS_SEND");
                    }
                    LogUtil.d("SessionCenter", "-output--" + jsonObject.toString());
                    protocol = jsonObject.toString();
                } else if ("cn.gardario.hotline".equals(service)) {
                    protocol = fillContactCode(jsonObject, "SMS_SEND").toString();
                } else {
                    LogUtil.d("SessionCenter", "-output--erro----------");
                    protocol = buildErrorProtocol(service, code, text);
                }
            } else if ("cn.gardario.contact".equals(originService)) {
                if ("cn.gardario.call".equals(service)
                        || "cn.gardario.sms".equals(service)) {
                    if(jsonObject.has("code"))
                    {
                        jsonObject.remove("code");
                        putJsonValue(jsonObject, "code", "CONTACT_SEARCH");
                    }
                    protocol = jsonObject.toString();
                } else if ("cn.gardario.hotline".equals(service)) {
                    protocol = fillContactCode(jsonObject, "CONTACT_SEARCH")
                            .toString();
                } else {
                    protocol = buildErrorProtocol(service, code, text);
                }
            } else if ("cn.gardario.websearch".equals(originService) || "cn.gardario.website".equals(originService)) {
                // When a website and a websearch result meet, the original protocol text is kept,
                // so the service replaced in jsonObject above is not used.
                if ("cn.gardario.websearch".equals(service) || "cn.gardario.website".equals(service)) {
                    protocol = protocol;
                } else if ("cn.gardario.appmgr".equals(service)
                        || "cn.gardario.video".equals(service)) {
                    // App and video results are accepted only when they carry a non-empty
                    // semantic.intent.url. Example: an appmgr result with a url becomes service
                    // "cn.gardario.website", code "WEBSITE_OPEN". A missing semantic object,
                    // intent object or url gives an error protocol instead.
                    JSONObject semanticObject = JsonTool.getJSONObject(jsonObject, "semantic");
                    if (semanticObject != null) {
                        JSONObject intentObject = JsonTool.getJSONObject(semanticObject, "intent");
                        if (intentObject != null) {
                            String url = JsonTool.getJsonValue(intentObject, "url");
                            if (url == null || "".equals(url)) {
                                protocol = buildErrorProtocol(service, code, text);
                            } else {
                                if ("cn.gardario.appmgr".equals(service)) {
                                    if(jsonObject.has("service"))
                                    {
                                        // These put calls overwrite existing keys directly, so no
                                        // remove is needed, and has() keeps absent keys absent.
                                        putJsonValue(jsonObject, "service", "cn.gardario.website");
                                    }
                                    if(jsonObject.has("code"))
                                    {
                                        putJsonValue(jsonObject, "code", "WEBSITE_OPEN");
                                    }
                                } else if ("cn.gardario.video".equals(service)) {
                                    if(jsonObject.has("service"))
                                    {
                                        putJsonValue(jsonObject, "service", "cn.gardario.websearch");
                                    }
                                    if(jsonObject.has("code"))
                                    {
                                        putJsonValue(jsonObject, "code", "EXPLICIT_SEARCH");
                                    }
                                }

                                protocol = jsonObject.toString();
                            }
                        } else {
                            protocol = buildErrorProtocol(service, code, text);
                        }
                    } else {
                        protocol = buildErrorProtocol(service, code, text);
                    }
                } else {
                    protocol = buildErrorProtocol(service, code, text);
                }
            } else {
                protocol = buildErrorProtocol(service, code, text);
            }
        } else {
            // The same service as originService passes through as the original text.
            if (service.equals(originService)) {
                return protocol;
            }else {
                protocol = buildErrorProtocol(service, code, text);
            }
        }

        return protocol;
    }

    /**
     * Changes srcJSON in place and returns the same object. An existing code is replaced. The
     * first contact's name and comma-separated numbers are read; for example numbers "123,456"
     * give number "123". The contacts array is then swapped for flat name and number fields. An
     * empty contacts array throws inside the try, so both stay null, and org.json's put with a
     * null value leaves those keys out.
     */
    private JSONObject fillContactCode(JSONObject srcJSON, String code) {
        if(srcJSON != null)
        {
            if (srcJSON.has("code")) {
                srcJSON.remove("code");
                putJsonValue(srcJSON, "code", code);
            }

            String name = null;
            String numbers = null;
            String number = null;
            JSONObject semanticObject = JsonTool.getJSONObject(srcJSON, "semantic");
            if (semanticObject != null) {
                JSONObject intentObject = JsonTool.getJSONObject(semanticObject, "intent");
                if (intentObject != null) {
                    JSONArray contactsArray = JsonTool.getJsonArray(intentObject, "contacts");
                    if (contactsArray != null) {
                        JSONObject contactObject;
                        try {
                            contactObject = (JSONObject) contactsArray.get(0);
                            name = JsonTool.getJsonValue(contactObject, "name");
                            numbers = JsonTool.getJsonValue(contactObject, "numbers");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (numbers != null) {
                        number = numbers.split(",")[0];//取第一个电话号码
                    }

                    if (intentObject.has("contacts")) {
                        intentObject.remove("contacts");
                        putJsonValue(intentObject, "name", name);
                        putJsonValue(intentObject, "number", number);
                    }
                }
            }
        }

        return srcJSON;
    }

    /**
     * Builds a single error-domain object that keeps the rejected service, code and text under
     * origin_ keys, with rc stored as the string "1002", a fixed general text of type "T" and the
     * error domain as history. A JSONException is printed and the fields added so far are kept.
     */
    private String buildErrorProtocol(String service, String code, String text) {
        JSONObject json = new JSONObject();
        try {
            json.put("rc", "1002");
            json.put("service", "cn.gardario.error");
            json.put("origin_service", service);
            json.put("origin_code", code);
            json.put("origin_text", text);

            JSONObject generalJson = new JSONObject();
            generalJson.put("type", "T");
            generalJson.put("text", "场景不符合当前设置，建议重新设置场景");

            json.put("general", generalJson);
            json.put("history", "cn.gardario.error");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * With a session present, it only calls release, and clearing the field is left to the
     * session's onFinish callback. With no session, it restores the unsupported countdown instead.
     */
    public void releaseSession() {
        LogUtil.d("SessionCenter", "releaseSession");
        if (currentSession != null) {
            String name = currentSession.getSourceName();
            LogUtil.d("SessionCenter", "releaseSession : " + name);
            currentSession.release();
        } else {
            talkUnsupportCount = SpeechPrefs.unsupportCountLimit;
        }
    }
}
