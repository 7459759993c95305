/*
 * Drives SessionCenter with JSON protocols and checks what it emits through its listener. setUp
 * loads the domain config and wires in-test fakes that answer at once, with fixed contacts, one
 * app, a fixed device location, one POI per search, a canned weather reply, one music track and a
 * stock reloader that never calls back. put feeds one protocol, idles the main looper, and returns
 * the last emitted JSON; tests read earlier outputs from the shared list. Several tests walk a
 * dialogue across many puts, so each step depends on the session state the previous put left
 * behind; releaseSession clears that state between unrelated requests.
 */
package cn.gardario.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.preference.SpeechPrefs;
import cn.gardario.vui.interfaces.ContactQuery;
import cn.gardario.vui.interfaces.ILocationListener;
import cn.gardario.vui.interfaces.IPoiListener;
import cn.gardario.vui.interfaces.ItemQuery;
import cn.gardario.vui.interfaces.ListCallback;
import cn.gardario.vui.interfaces.LocationService;
import cn.gardario.vui.interfaces.MemoQuery;
import cn.gardario.vui.interfaces.PoiSearchService;
import cn.gardario.vui.interfaces.Reloader;
import cn.gardario.vui.interfaces.StringCallback;
import cn.gardario.vui.interfaces.TextService;
import cn.gardario.vui.modes.AppInfo;
import cn.gardario.vui.modes.ContactInfo;
import cn.gardario.vui.modes.LocationInfo;
import cn.gardario.vui.modes.PhoneNumberInfo;
import cn.gardario.vui.modes.PoiInfo;
import cn.gardario.vui.modes.TrackInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The dialogue jobs, fed to SessionCenter.putProtocol as VoiceAssistant feeds it (settings and
 * assets/session.mg loaded first, outputs taken from the SessionCenterListener). The data models are
 * small in-test implementations of the vui.interfaces the sessions are handed.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionCenterTest {

    /**
     * Every JSON the center emits, in order; put clears it first, so it only ever holds the
     * outputs of one protocol.
     */
    private final List<String> outputs = new ArrayList<String>();
    private SessionCenter center;
    /**
     * The fixed device location; the fake location service returns it for both the last fix and
     * each location request, so CURRENT_CITY resolves to 北京.
     */
    private final LocationInfo here = location("北京", "北京市海淀区", 39.98, 116.31);

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PrivatePreference.init(context);
        center = new SessionCenter(new SessionCenterListener() {
            @Override
            public void onResult(String json, String domain, String requestId) {
                outputs.add(json);
            }
        });
        // The domain config must be loaded before any protocol is fed in.
        center.loadDomainConfig(context.getAssets().open("session.mg"));
        center.setContactCallback(new ContactQuery() {
            public ArrayList findContactsByName(String name) {
                ArrayList list = new ArrayList();
                // Only these three names give results; 李 gives two contacts, which leads to the
                // multiple-contacts choice.
                if ("张三".equals(name)) {
                    list.add(contact("张三", "13800138000"));
                } else if ("李一".equals(name)) {
                    list.add(contact("李一", "10086"));
                } else if ("李".equals(name)) {
                    list.add(contact("李一", "10086"));
                    list.add(contact("李二", "10010"));
                }
                return list;
            }

            // No number ever maps to a contact, so any dialogue that asks by number has to carry
            // the number itself.
            public ContactInfo findContactByNumber(String number) {
                return null;
            }
        });
        center.setAppCallback(new ItemQuery() {
            public ArrayList queryByPinyin(String category) {
                return new ArrayList();
            }

            public ArrayList queryByKeyword(String keyword) {
                ArrayList list = new ArrayList();
                // Only 微信 is installed; any other name gives an empty list, which the app-launch
                // test uses for the not-found case.
                if ("微信".equals(keyword)) {
                    list.add(new AppInfo("微信", "weixin", "com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
                }
                return list;
            }
        });
        center.setLocationCallback(new LocationService() {
            public LocationInfo getLastLocation() {
                return here;
            }

            public void stopLocation() {
            }

            // Every callback in this fake runs synchronously inside the call, so the result is
            // already in place when putProtocol returns.
            public void requestLocation(ILocationListener l) {
                l.onLocationChanged(here, null);
            }

            public void searchLocation(ILocationListener l, String key, String city) {
                ArrayList list = new ArrayList();
                // One match whose address is 北京市东城区 followed by the search key.
                list.add(location("北京", "北京市东城区" + key, 39.91, 116.40));
                l.onLocationResult(list, null);
            }

            public void searchNearby(ILocationListener l, double lat, double lng) {
                ArrayList list = new ArrayList();
                list.add(here);
                l.onLocationResult(list, null);
            }
        });
        center.setMapCallback(new PoiSearchService() {
            public void searchPoi(String key, String city, String district, String loc, int userLoc, int refine, IPoiListener l) {
                // Both searches return the same single POI, named after the key with 一号店 appended.
                l.onPoiSearchResult(pois(key), null);
            }

            public void cancelSearch() {
            }

            public void searchPoiNearby(double lat, double lng, String key, String city, String district, String loc, int userLoc, int radius, IPoiListener l) {
                l.onPoiSearchResult(pois(key), null);
            }
        });
        center.setWeatherCallback(new TextService() {
            public void requestText(String city, String keyword, StringCallback cb) {
                // Returns a protocol-shaped array whose answer text is the city followed by 晴, so
                // the CURRENT_CITY weather test expects 北京晴.
                cb.onResult("[{\"service\":\"cn.gardario.weather\",\"general\":{\"text\":\"" + city
                        + "晴\"},\"data\":{\"result\":[{\"weather\":\"晴\"}]}}]", null);
            }

            public void cancelRequest() {
            }
        });
        center.setMusicCallback(new MemoQuery() {
            public void queryByStatus(int status, ListCallback cb) {
                cb.onResult(new ArrayList(), null);
            }

            // searchMemos always gives an empty list; only the title search below returns a track.
            public void searchMemos(String keywords, String start, String end, int status, ListCallback cb) {
                cb.onResult(new ArrayList(), null);
            }

            public void searchMemosByTitle(String title, int status, ListCallback cb) {
                ArrayList list = new ArrayList();
                // A title search with the artist's name gives one track whose file URL the music
                // test looks for.
                if ("周杰伦".equals(title)) {
                    TrackInfo track = new TrackInfo();
                    track.setTitle("晴天");
                    track.setArtist("周杰伦");
                    track.setUrl("file:///sdcard/qingtian.mp3");
                    list.add(track);
                }
                cb.onResult(list, null);
            }

            public void refresh() {
            }
        });
        center.setStockCallback(new Reloader() {
            // Neither reload calls back, so a session that waits on the stock service would never
            // get a result here.
            public void reload() {
            }

            public void reload(String code, cn.gardario.vui.interfaces.StockCallback callback) {
            }
        });
    }

    /**
     * One contact with one phone number.
     */
    private static ContactInfo contact(String name, String number) {
        ContactInfo c = new ContactInfo();
        c.setDisplayName(name);
        PhoneNumberInfo p = new PhoneNumberInfo();
        p.setNumber(number);
        c.addPhone(p);
        return c;
    }

    private static LocationInfo location(String city, String address, double lat, double lng) {
        LocationInfo l = new LocationInfo();
        l.setCity(city);
        l.setAddress(address);
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    private static ArrayList pois(String key) {
        ArrayList list = new ArrayList();
        PoiInfo p = new PoiInfo();
        p.setName(key + "一号店");
        p.setAddress("中关村大街1号");
        p.setLocationInfo(location("北京", "中关村大街1号", 39.99, 116.32));
        list.add(p);
        return list;
    }

    /** Feeds one protocol and returns the last output (null when none). */
    private JSONObject put(String protocol, boolean net) throws Exception {
        // Clearing first keeps outputs from earlier puts out of this call's result.
        outputs.clear();
        center.putProtocol(protocol, net);
        // Results can be posted to the main looper, so it is idled before the outputs are read.
        ShadowLooper.idleMainLooper();
        // The last output is the session's answer; an earlier one, such as a WAITING notice, stays
        // at index 0 of outputs.
        return outputs.isEmpty() ? null : new JSONObject(outputs.get(outputs.size() - 1));
    }

    private JSONObject put(String protocol) throws Exception {
        // Most tests feed protocols as if the device were online.
        return put(protocol, true);
    }

    /** A one-element semantic protocol as the semantic service sends it. */
    private static String semantic(String service, String code, String intent, String rest) {
        // For example, semantic("s", "C", "{\"k\":1}", null) gives
        // [{"rc":0,"service":"s","code":"C","text":"t","semantic":{"intent":{"k":1}}}]. The intent
        // is inserted as raw JSON, so it must be an object literal, and rest must be whole
        // key-value pairs.
        return "[{\"rc\":0,\"service\":\"" + service + "\",\"code\":\"" + code + "\",\"text\":\"t\""
                + (intent == null ? "" : ",\"semantic\":{\"intent\":" + intent + "}")
                + (rest == null ? "" : "," + rest) + "}]";
    }

    /**
     * A local confirm of "ok"; in an open dialogue it confirms the pending action.
     */
    private static final String OK = "{\"service\":\"DOMAIN_LOCAL\",\"confirm\":\"ok\",\"message\":\"确定\"}";
    /**
     * A back-key protocol, used to close a dialogue that is still waiting.
     */
    private static final String BACK = "{\"service\":\"DOMAIN_KEY\",\"key\":\"back\"}";

    private static void assertOut(JSONObject out, String domain, String type) throws Exception {
        // The whole output is the assertion message, so a failure shows what the center emitted.
        assertEquals(out.toString(), domain, out.getString("domain"));
        assertEquals(out.toString(), type, out.getString("type"));
    }

    private static String answer(JSONObject out) throws Exception {
        // optString gives "" when data has no answer.
        return out.getJSONObject("data").optString("answer");
    }

    @Test
    public void callByNameOrNumberConfirmsThenOkGivesCallOk() throws Exception {
        // The name lookup gives one contact, so the session goes straight to a confirm that
        // carries that contact's number.
        JSONObject out = put(semantic("cn.gardario.call", "CALL", "{\"name\":\"张三\"}", null));
        assertOut(out, "SESSION_SHOW", "CONFIRM_CALL");
        assertEquals("13800138000", out.getJSONObject("data").getJSONObject("result").getString("number"));
        // The confirm ends the session with CALL_OK and the same number.
        out = put(OK);
        assertOut(out, "SESSION_END", "CALL_OK");
        assertEquals("13800138000", out.getJSONObject("data").getJSONObject("result").getString("number"));

        // A number given directly needs no lookup and also leads to a confirm.
        assertOut(put(semantic("cn.gardario.call", "CALL", "{\"number\":\"10086\"}", null)), "SESSION_SHOW", "CONFIRM_CALL");
        assertOut(put(OK), "SESSION_END", "CALL_OK");

        // several contacts: a choice, then the selected one is confirmed
        assertOut(put(semantic("cn.gardario.call", "CALL", "{\"name\":\"李\"}", null)), "SESSION_SHOW", "MUTIPLE_CONTACTS");
        // Select "2" picks the second contact, 李二, so selection is 1-based.
        out = put("{\"service\":\"DOMAIN_LOCAL\",\"select\":\"2\"}");
        assertOut(out, "SESSION_SHOW", "CONFIRM_CALL");
        assertEquals("10010", out.getJSONObject("data").getJSONObject("result").getString("number"));
        assertOut(put(OK), "SESSION_END", "CALL_OK");
    }

    @Test
    public void smsAndContactCardAskForContentThenSend() throws Exception {
        // The content is already in the intent, yet the session still asks for the text before
        // sending.
        JSONObject out = put(semantic("cn.gardario.sms", "SMS_SEND", "{\"name\":\"张三\",\"content\":\"晚上见\"}", null));
        assertOut(out, "SESSION_SHOW", "INPUT_FREETEXT_SMS");
        // A confirm of "send" ends the dialogue, with the contact's number and the content in the
        // result.
        out = put("{\"service\":\"DOMAIN_LOCAL\",\"confirm\":\"send\"}");
        assertOut(out, "SESSION_END", "SMS_OK");
        JSONObject result = out.getJSONObject("data").getJSONObject("result");
        assertEquals("13800138000", result.getString("number"));
        assertEquals("晚上见", result.getString("content"));

        // contact card: the contact's name and numbers become the message to the receiver
        out = put(semantic("cn.gardario.contact", "CONTACT_SEND",
                "{\"name\":\"李一\",\"contactNumber\":[\"10086\"],\"receiverName\":\"张三\"}", null));
        // The receiver is looked up by name, and the card's contact becomes the text of the
        // message.
        assertOut(out, "SESSION_SHOW", "INPUT_FREETEXT_SMS");
        out = put("{\"service\":\"DOMAIN_LOCAL\",\"confirm\":\"send\"}");
        assertOut(out, "SESSION_END", "SMS_OK");
        // The message content carries the card contact's number.
        assertTrue(out.toString(), out.getJSONObject("data").getJSONObject("result").getString("content").contains("10086"));
    }

    @Test
    public void contactSearchAndHotlineChoice() throws Exception {
        JSONObject out = put(semantic("cn.gardario.contact", "CONTACT_SEARCH", "{\"name\":\"张三\"}", null));
        // A contact search ends at once with the card, so the back key that follows only clears
        // the screen state.
        assertOut(out, "SESSION_END", "CONTACT_SHOW");
        put(BACK);

        assertOut(put(semantic("cn.gardario.hotline", "YP_CALL",
                "{\"contacts\":[{\"name\":\"中国移动\",\"numbers\":\"10086,10010\"}]}", null)), "SESSION_SHOW", "MUTIPLE_NUMBERS");
        out = put("{\"service\":\"DOMAIN_LOCAL\",\"select\":\"2\"}");
        assertOut(out, "SESSION_SHOW", "CONFIRM_CALL");
        out = put(OK);
        assertOut(out, "SESSION_END", "CALL_OK");
        assertEquals("10010", out.getJSONObject("data").getJSONObject("result").getString("number"));
        // The confirm answer names the hotline entry rather than the chosen number.
        assertEquals("确定要拨打中国移动吗", answer(out));

        // several hotline persons: the one picked goes on to its number
        assertOut(put(semantic("cn.gardario.hotline", "YP_CALL", "{\"contacts\":[{\"name\":\"中国移动\",\"numbers\":\"10086\"},"
                + "{\"name\":\"中国联通\",\"numbers\":\"10010\"}]}", null)), "SESSION_SHOW", "MUTIPLE_CONTACTS");
        // With several entries, the chosen entry's single number goes straight to a confirm.
        assertOut(put("{\"service\":\"DOMAIN_LOCAL\",\"select\":\"2\"}"), "SESSION_SHOW", "CONFIRM_CALL");
        out = put(OK);
        assertOut(out, "SESSION_END", "CALL_OK");
        assertEquals("10010", out.getJSONObject("data").getJSONObject("result").getString("number"));
    }

    @Test
    public void contactCardCallCarriesTheNumber() throws Exception {
        JSONObject out = put(semantic("cn.gardario.contact", "CONTACT_SEARCH", "{\"name\":\"张三\"}", null));
        // Each number on the card carries an onCall protocol that the app can feed back to place
        // the call.
        JSONObject onCall = out.getJSONObject("data").getJSONObject("result").getJSONArray("numbers")
                .getJSONObject(0).getJSONArray("onCall").getJSONObject(0);
        assertEquals("13800138000", onCall.getJSONObject("semantic").getJSONObject("intent").getString("number"));
    }

    @Test
    public void hotlineNameOfALocalContactCallsItsNumber() throws Exception {
        // A hotline entry whose name matches a local contact is confirmed with the contact's
        // number instead of the hotline number.
        assertOut(put(semantic("cn.gardario.hotline", "YP_CALL",
                "{\"contacts\":[{\"name\":\"张三\",\"numbers\":\"10086\"}]}", null)), "SESSION_SHOW", "CONFIRM_CALL");
        JSONObject out = put(OK);
        assertOut(out, "SESSION_END", "CALL_OK");
        assertEquals("13800138000", out.getJSONObject("data").getJSONObject("result").getString("number"));
    }

    @Test
    public void appOpenFindsTheInstalledApp() throws Exception {
        JSONObject out = put(semantic("cn.gardario.appmgr", "APP_LAUNCH", "{\"name\":\"微信\"}", null));
        assertOut(out, "SESSION_END", "APP_LAUNCH");
        assertTrue(out.toString(), out.toString().contains("com.tencent.mm"));
        // The launch session is released before the next request, so the second request starts a
        // new session.
        center.releaseSession();
        out = put(semantic("cn.gardario.appmgr", "APP_LAUNCH", "{\"name\":\"没有的应用\"}", null));
        // A name with no installed app ends with a plain talk answer.
        assertOut(out, "SESSION_END", "TALK_SHOW");
    }

    @Test
    public void weatherFromTheProtocolOrForTheCurrentCity() throws Exception {
        // When the protocol already holds the weather data, its general text is the answer and no
        // service is asked.
        JSONObject out = put(semantic("cn.gardario.weather", "", "{\"city\":\"上海\"}",
                "\"general\":{\"text\":\"上海晴\"},\"data\":{\"result\":[{\"weather\":\"晴\"}]}"));
        assertOut(out, "SESSION_END", "WEATHER_SHOW");
        assertEquals("上海晴", answer(out));

        out = put(semantic("cn.gardario.weather", "", "{\"city\":\"CURRENT_CITY\"}", null));
        // Without data, a WAITING output comes first while the location and weather fakes are
        // asked.
        assertEquals("WAITING", new JSONObject(outputs.get(0)).getString("type"));
        assertOut(out, "SESSION_END", "WEATHER_SHOW");
        assertEquals("北京晴", answer(out));
    }

    @Test
    public void positionNearbySearchAndRoute() throws Exception {
        // Both CURRENT_CITY and CURRENT_LOC are resolved from the fake location, whose address
        // appears in the result.
        JSONObject out = put(semantic("cn.gardario.map", "POSITION", "{\"city\":\"CURRENT_CITY\",\"position\":\"CURRENT_LOC\"}", null));
        assertOut(out, "SESSION_END", "POSITION_SHOW");
        assertEquals("北京市海淀区", out.getJSONObject("data").getJSONObject("result").getString("address"));

        center.releaseSession();
        // A category near the current location is searched around the device fix, and the fake POI
        // address appears in the output.
        out = put(semantic("cn.gardario.localsearch", "", "{\"category\":\"餐厅\",\"city\":\"CURRENT_CITY\",\"poi\":\"CURRENT_LOC\"}", null));
        assertOut(out, "SESSION_END", "POI_SHOW");
        assertTrue(out.toString(), out.toString().contains("中关村大街1号"));

        // a city and a place: the device fix is the start, the place lookup (answered at once) the destination
        center.releaseSession();
        out = put(semantic("cn.gardario.localsearch", "", "{\"category\":\"餐厅\",\"city\":\"北京\",\"poi\":\"天安门\"}", null));
        assertOut(out, "SESSION_END", "POI_SHOW");

        center.releaseSession();
        out = put(semantic("cn.gardario.map", "ROUTE", "{\"fromCity\":\"CURRENT_CITY\",\"fromPoi\":\"CURRENT_LOC\",\"toCity\":\"北京\",\"toPoi\":\"天安门\"}", null));
        // The route answer is the first output of this put, so it is read from index 0 rather than
        // from put's return value.
        assertEquals("ROUTE_SHOW", new JSONObject(outputs.get(0)).getString("type"));
        assertEquals("北京市海淀区", new JSONObject(outputs.get(0)).getJSONObject("data").getJSONObject("result").getString("fromPosition"));
    }

    @Test
    public void placeChosenFromSeveralMatchesIsSearchedAround() throws Exception {
        // This location fake returns two matches for a place, which forces a choice before the
        // search.
        center.setLocationCallback(new LocationService() {
            public LocationInfo getLastLocation() {
                return here;
            }

            public void stopLocation() {
            }

            public void requestLocation(ILocationListener l) {
                l.onLocationChanged(here, null);
            }

            public void searchLocation(ILocationListener l, String key, String city) {
                ArrayList list = new ArrayList();
                list.add(location("北京", "北京市东城区" + key, 39.91, 116.40));
                list.add(location("北京", "北京市西城区" + key, 39.92, 116.36));
                l.onLocationResult(list, null);
            }

            public void searchNearby(ILocationListener l, double lat, double lng) {
            }
        });
        JSONObject out = put(semantic("cn.gardario.localsearch", "", "{\"category\":\"餐厅\",\"city\":\"北京\",\"poi\":\"天安门\"}", null));
        assertOut(out, "SESSION_SHOW", "MUTIPLE_LOCATION");
        // The second match's address, in 西城区, becomes the destination of the search.
        out = put("{\"service\":\"DOMAIN_LOCAL\",\"select\":\"2\"}");
        assertOut(out, "SESSION_END", "POI_SHOW");
        assertTrue(out.toString(), out.getJSONObject("data").getJSONObject("result").getString("destination_address").startsWith("北京市西城区"));
    }

    @Test
    public void musicSearchPlaysLocalTracks() throws Exception {
        JSONObject out = put(semantic("cn.gardario.music", "SEARCH_ARTIST", "{\"artist\":\"周杰伦\"}", null));
        // A WAITING output comes before the track list, since the tracks come from the music
        // service.
        assertEquals("WAITING", new JSONObject(outputs.get(0)).getString("type"));
        assertOut(out, "SESSION_END", "MUSIC_SHOW");
        assertTrue(out.toString(), out.toString().contains("qingtian.mp3"));
    }

    @Test
    public void alarmNoteAndRestartAskThenOkConfirms() throws Exception {
        // Time, repeat days and label are shown first; nothing is done until the confirm.
        assertOut(put(semantic("cn.gardario.alarm", "", "{\"time\":\"07:00\",\"repeatDate\":\"1,2\",\"label\":\"起床\"}", null)),
                "SESSION_SHOW", "ALARM_SHOW");
        JSONObject out = put(OK);
        assertOut(out, "SESSION_END", "ALARM_OK");
        // The confirmed alarm carries the time from the intent.
        assertEquals("07:00", out.getJSONObject("data").getJSONObject("result").getString("time"));
        // a one-time alarm has no repeat date
        assertOut(put(semantic("cn.gardario.alarm", "", "{\"time\":\"08:00\"}", null)), "SESSION_SHOW", "ALARM_SHOW");
        // Back closes the alarm dialogue without confirming, so the note starts a new one.
        put(BACK);

        assertOut(put(semantic("cn.gardario.note", "", "{\"content\":\"买牛奶\"}", null)), "SESSION_SHOW", "NOTE_SHOW");
        // A confirmed note ends with the same type as a confirmed reminder.
        assertOut(put(OK), "SESSION_END", "REMINDER_OK");

        assertOut(put(semantic("cn.gardario.setting", "", "{\"operator\":\"ACT_RESTART\"}", null)), "SESSION_SHOW", "SETTING_CONFIRM");
        out = put(OK);
        assertOut(out, "SESSION_END", "SETTING_CONFIRM");
        // The confirmed restart carries the operation name in the data.
        assertEquals("ACT_RESTART", out.getJSONObject("data").getString("setting_operation"));

        assertOut(put(semantic("cn.gardario.reminder", "", "{\"content\":\"开会\",\"time\":\"15:00\",\"repeatRule\":\"每天\"}", null)),
                "SESSION_SHOW", "REMINDER_SHOW");
        out = put(OK);
        assertOut(out, "SESSION_END", "REMINDER_OK");
        // The reminder result keeps the time, the repeat rule and the content as they arrived.
        JSONObject reminder = out.getJSONObject("data").getJSONObject("result");
        assertEquals("15:00", reminder.getString("time"));
        assertEquals("每天", reminder.getString("repeat"));
        assertEquals("开会", reminder.getString("content"));
    }

    @Test
    public void oneStepDomainsAnswerAndEnd() throws Exception {
        // Each row holds a protocol, the expected output type and the expected answer; a null
        // answer means only the type is checked.
        String[][] jobs = {
            { semantic("cn.gardario.chat", "", null, "\"general\":{\"type\":\"T\",\"text\":\"你好呀\"}"), "TALK_SHOW", "你好呀" },
            { semantic("cn.gardario.calculator", "", null, "\"general\":{\"text\":\"2\"}"), "TALK_SHOW", "2" },
            { semantic("cn.gardario.calendar", "", null, "\"general\":{\"text\":\"今天周一\"}"), "TALK_SHOW", "今天周一" },
            { semantic("cn.gardario.translation", "", null, "\"general\":{\"text\":\"hello\"},\"data\":{\"result\":{\"src\":\"你好\"}}"), "TRANSLATION_SHOW", "hello" },
            { semantic("cn.gardario.stock", "", null, "\"data\":{\"result\":{\"name\":\"茅台\",\"code\":\"600519\",\"currentPrice\":\"1500\"}}"), "STOCK_SHOW", null },
            { semantic("cn.gardario.shopping", "", "{\"keyword\":\"手机\"}", null), "SHOP_SHOW", "正在为您搜索手机" },
            { semantic("cn.gardario.hotel", "", "{\"city\":\"北京\"}", "\"general\":{\"text\":\"北京的酒店\"}"), "HOTEL_SHOW", "北京的酒店" },
            { semantic("cn.gardario.imax", "", null, "\"general\":{\"text\":\"IMAX影院\"}"), "IMAX_SHOW", "IMAX影院" },
            { semantic("cn.gardario.broadcast", "", null, "\"data\":{\"result\":{\"answer\":\"FM91.5\"}}"), "BROADCAST_SHOW", "FM91.5" },
            { semantic("cn.gardario.help", "", null, "\"general\":{\"text\":\"你可以说打电话\"}"), "HELP_SHOW", "你可以说打电话" },
            { semantic("cn.gardario.microblog", "", "{\"vendor\":\"weibo\",\"content\":\"你好\"}", null), "MICROBLOG_SHOW", "好的，为您发布微博" },
            { semantic("cn.gardario.websearch", "", "{\"keyword\":\"天气\"}", null), "WEB_SHOW", "正在为您搜索天气" },
            { semantic("cn.gardario.news", "", "{\"keyword\":\"体育\"}", null), "WEB_SHOW", "正在为您搜索体育" },
            { semantic("cn.gardario.novel", "", "{\"keyword\":\"三体\"}", null), "WEB_SHOW", "正在为您搜索三体" },
            { semantic("cn.gardario.cookbook", "", "{\"keyword\":\"红烧肉\"}", null), "WEB_SHOW", "正在为您搜索红烧肉的做法" },
            { semantic("cn.gardario.video", "", "{\"keyword\":\"西游记\"}", null), "WEB_SHOW", "正在为您搜索西游记" },
            { semantic("cn.gardario.movie", "", "{\"name\":\"流浪地球\"}", null), "WEB_SHOW", "正在为您搜索流浪地球" },
            { semantic("cn.gardario.website", "", "{\"name\":\"百度\",\"url\":\"http://www.baidu.com\"}", null), "WEB_SHOW", "正在为您打开百度" },
            { semantic("cn.gardario.train", "", "{\"origin\":\"北京\",\"destination\":\"上海\",\"startDate\":\"2026-12-15\"}", null), "WEB_SHOW", null },
            { semantic("cn.gardario.flight", "", "{\"origin\":\"北京\",\"destination\":\"上海\",\"startDate\":\"2026-12-15\"}", null), "WEB_SHOW", null },
            { semantic("cn.gardario.music", "SEARCH_BILLBOARD", null, "\"general\":{\"text\":\"新歌榜\"}"), "WEB_SHOW", "新歌榜" },
            { semantic("cn.gardario.setting", "", "{\"operator\":\"ACT_SET\",\"operands\":\"VOLUME\",\"value\":\"5\"}", null), "SETTING_SHOW", null },
            { semantic("cn.gardario.setting.tv", "", "{\"operator\":\"ACT_OPEN_CHANNEL\",\"operands\":\"CCTV1\"}", null), "CHANNEL_SWITCH_SHOW", null },
            { semantic("cn.gardario.tv", "TV_SHOW", "{\"channelName\":\"CCTV1\"}", "\"data\":{\"result\":{\"name\":\"新闻联播\"}}"), "TV_SHOW", null },
        };
        for (String[] job : jobs) {
            // Each job starts with no session, so nothing left from the previous row can capture
            // the next protocol.
            center.releaseSession();
            JSONObject out = put(job[0]);
            assertEquals(job[0], job[1], out.getString("type"));
            if (job[2] != null) {
                assertEquals(job[0], job[2], answer(out));
            }
        }
    }

    @Test
    public void unsupportedInputUsesItsRetryBudget() throws Exception {
        String unknown = semantic("cn.gardario.weibo2", "", null, null);
        // The loop runs one fewer time than the limit; for a limit of 3 that gives two unsupported
        // answers, and the third identical request gets the cancel answer.
        for (int i = 1; i < SpeechPrefs.unsupportCountLimit; i++) {
            JSONObject out = put(unknown);
            assertOut(out, "SESSION_SHOW", SpeechPrefs.unsupportTalkType);
            assertEquals(SpeechPrefs.getString("unknown_tts"), answer(out));
        }
        // The put that reaches the limit gets the cancel answer instead.
        JSONObject out = put(unknown);
        assertOut(out, "SESSION_SHOW", SpeechPrefs.cancelTalkType);
        assertEquals(SpeechPrefs.getString("cancel_operation_tts"), answer(out));
        // the budget starts again
        assertOut(put(unknown), "SESSION_SHOW", SpeechPrefs.unsupportTalkType);
        // offline, a domain served online only is unsupported too
        assertOut(put(semantic("cn.gardario.weather", "", "{\"city\":\"上海\"}", null), false), "SESSION_SHOW", SpeechPrefs.unsupportTalkType);
    }

    @Test
    public void localCommandsAndBackKey() throws Exception {
        // With no session open, a local cancel ends with a talk answer whose code is CANCEL_TYPE.
        JSONObject out = put("{\"service\":\"DOMAIN_LOCAL\",\"confirm\":\"cancel\",\"message\":\"取消\"}");
        assertOut(out, "SESSION_END", "TALK_SHOW");
        assertEquals("CANCEL_TYPE", out.getJSONObject("data").getString("code"));
        // Both "ok" and "send" give SEND_TYPE when no dialogue is waiting.
        assertEquals("SEND_TYPE", put(OK).getJSONObject("data").getString("code"));
        assertEquals("SEND_TYPE", put("{\"service\":\"DOMAIN_LOCAL\",\"confirm\":\"send\"}").getJSONObject("data").getString("code"));
        // Free text with no open dialogue gets the default talk text.
        assertEquals(SpeechPrefs.defaultTalkText, answer(put("{\"service\":\"DOMAIN_LOCAL\",\"freetext\":\"随便\",\"message\":\"随便\"}")));

        // a live call session keeps the dialogue until the back key releases it
        put(semantic("cn.gardario.call", "CALL", "{\"name\":\"张三\"}", null));
        String chat = semantic("cn.gardario.chat", "", null, "\"general\":{\"text\":\"你好呀\"}");
        // while it waits for a confirm, other input is counted against its retry budget
        assertEquals("CONFIRM_UNSUPPORT", put(chat).getString("type"));
        // The back key releases the call dialogue and emits nothing, so put returns null.
        assertEquals(null, put(BACK));
        // Once released, the same chat request is answered normally.
        assertEquals("你好呀", answer(put(chat)));
    }

    @Test
    public void recognitionStartGivesSessionBegin() throws Exception {
        // A recognition start opens the session with a WAITING output before any semantic result.
        JSONObject out = put("{\"service\":\"DOMAIN_RECOGNIZER\",\"message\":\"打电话给张三\"}");
        assertOut(out, "SESSION_BEGIN", "WAITING");
        assertEquals(SpeechPrefs.sessionBeginTts, out.getString("ttsAnswer"));
        // cancelOptions is a JSON array held as a string, so it is parsed again; its first entry
        // is a local cancel.
        assertEquals("cancel", new org.json.JSONArray(out.getString("cancelOptions")).getJSONObject(0).getString("confirm"));
        // The open recognition session does not block the call request that follows.
        assertOut(put(semantic("cn.gardario.call", "CALL", "{\"name\":\"张三\"}", null)), "SESSION_SHOW", "CONFIRM_CALL");
    }

    @Test
    public void independentSessionPinsTheService() throws Exception {
        // With a pinned origin service and conversion on, requests are steered to that service.
        center.setNeedConvert(true);
        center.setOriginService("cn.gardario.call");
        // an SMS request is turned into a call
        JSONObject out = put(semantic("cn.gardario.sms", "SMS_SEND", "{\"name\":\"张三\",\"content\":\"晚上见\"}", null));
        assertOut(out, "SESSION_SHOW", "CONFIRM_CALL");
        // The output names the pinned service as its origin.
        assertEquals("cn.gardario.call", out.getString("origin_type"));
        out = put(BACK);
        assertOut(out, "SESSION_END", "TALK_SHOW");
        // Here, unlike with an ordinary session, the back key emits an end with the BACK_KEY code.
        assertEquals("BACK_KEY", out.getJSONObject("data").getString("code"));
        // another scene becomes an error protocol (rc 1002), which the error session answers
        out = put(semantic("cn.gardario.weather", "", "{\"city\":\"上海\"}", null));
        // A request from an unrelated domain ends in an error answer that tells the user to change
        // the scene.
        assertOut(out, "SESSION_END", "ERROR_SHOW");
        assertEquals("场景不符合当前设置，建议重新设置场景", answer(out));
    }

    @Test
    public void errorsAnswerWithTheirText() throws Exception {
        // An error whose message is a code string is answered with the matching text from the
        // speech preferences.
        JSONObject out = put("{\"service\":\"DOMAIN_ERROR\",\"message\":\"-100002\"}");
        assertOut(out, "SESSION_END", "TALK_SHOW");
        assertEquals(SpeechPrefs.getString("net_bad_tts"), answer(out));

        out = put("{\"service\":\"DOMAIN_ERROR\",\"rc\":-3,\"general\":{\"text\":\"识别出错\"}}");
        assertOut(out, "SESSION_END", "ERROR_SHOW");
        assertEquals("识别出错", answer(out));
        // The rc is reported as a string errorcode, and the answer is taken from general.text.
        assertEquals("-3", out.getJSONObject("data").getString("errorcode"));

        // The error service's own text becomes the answer.
        out = put(semantic("cn.gardario.error", "", null, "\"general\":{\"text\":\"没有听清\"}"));
        assertOut(out, "SESSION_END", "ERROR_SHOW");
        assertEquals("没有听清", answer(out));

        // the recognizer's own semantic failure (rc 1, code ANSWER) reaches the error session too
        out = put("{\"rc\":1,\"text\":\"\",\"service\":\"cn.gardario.error\",\"code\":\"ANSWER\","
                + "\"error\":{\"code\":\"5000\",\"message\":\"暂时无法获取语义结果\"}}");
        assertOut(out, "SESSION_END", "ERROR_SHOW");
    }

    @Test
    public void ofTwoDomainsTheSupportedOneIsServed() throws Exception {
        String unknown = "{\"rc\":0,\"service\":\"cn.gardario.weibo2\",\"text\":\"t\"}";
        String chat = "{\"rc\":0,\"service\":\"cn.gardario.chat\",\"general\":{\"text\":\"你好呀\"}}";
        // The unsupported first element is skipped and the chat element is served.
        JSONObject out = put("[" + unknown + "," + chat + "]");
        assertOut(out, "SESSION_END", "TALK_SHOW");
        assertEquals("你好呀", answer(out));
    }

    @Test
    public void shoppingReplyCarriesItsOwnRequestId() throws Exception {
        // The shopping session is driven directly, without SessionCenter, so its output arrives
        // synchronously and needs no idling of the looper.
        ShopSession session = new ShopSession();
        session.setListener(new SessionCallback() {
            public void onResult(String json, String type, String originCode) {
                outputs.add(json);
            }

            public void onFinish() {
            }
        });
        ShopMode mode = new ShopMode();
        mode.parse(new JSONObject("{\"rc\":0,\"service\":\"cn.gardario.shopping\",\"code\":\"SHOP\","
                + "\"semantic\":{\"intent\":{\"keyword\":\"手机\"}}}"));
        session.putMode(mode);
        // The output carries the code of the protocol that started it as origin_code.
        assertEquals("SHOP", new JSONObject(outputs.get(0)).getString("origin_code"));
    }

    @Test
    public void severalDomainsOfferAChoice() throws Exception {
        String chat = "{\"rc\":0,\"service\":\"cn.gardario.chat\",\"general\":{\"text\":\"你好呀\"}}";
        String help = "{\"rc\":0,\"service\":\"cn.gardario.help\",\"general\":{\"text\":\"你可以说打电话\"}}";
        String web = "{\"rc\":0,\"service\":\"cn.gardario.websearch\",\"semantic\":{\"intent\":{\"keyword\":\"你好\"}}}";
        // Three supported domains in one protocol lead to a choice rather than an answer.
        JSONObject out = put("[" + chat + "," + help + "," + web + "]");
        assertOut(out, "SESSION_END", "MULTIPLE_SHOW");
        org.json.JSONArray choices = out.getJSONObject("data").getJSONArray("result");
        // The choices keep the protocol's order, so the second one is the help domain.
        assertEquals(3, choices.length());
        assertEquals("cn.gardario.help", choices.getJSONObject(1).getString("domain"));
        // the app feeds the chosen entry back
        out = put(choices.getJSONObject(1).getString("onClick"));
        assertOut(out, "SESSION_END", "HELP_SHOW");
        assertEquals("你可以说打电话", answer(out));
    }
}
