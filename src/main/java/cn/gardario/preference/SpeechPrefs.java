/*
 * Central static store for the dialogue layer's protocol keys, codes, retry counts, domain keys
 * and prompt texts. Many constants are aliases resolving to the same string or number, so code
 * comparing against one alias matches the others. init fills the prompts Properties from assets
 * and then copies values by reflection into every public static non-final String field whose name
 * is a key; getString and its alias getters read the same Properties directly, so they also see
 * keys that have no field. Until init runs after PrivatePreference.init, every text stays "" and
 * every lookup gives "".
 */
package cn.gardario.preference;

import android.content.Context;

import cn.gardario.common.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

/**
 * Settings of the dialogue layer: output keys, retry budgets, domain keys and the prompt texts.
 * init loads the texts from the prompts file shipped in assets ("key=value" lines, UTF-8): the
 * tts keys that the sessions look up, and the answer texts below under their field names. A text
 * that is not in the file keeps the empty default.
 */
public class SpeechPrefs {

    private static final String TAG = "SpeechPrefs";
    public static final String PROMPTS_FILE = "prompts.mg";

    /**
     * Read by getString and by the reflection step in init; cleared on each successful init, so a
     * key removed from the file disappears on re-init.
     */
    private static final Properties prompts = new Properties();

    // keys of an output protocol
    public static final String KEY_DOMAIN = "domain";
    public static final String KEY_TYPE = "type";
    public static final String KEY_ORIGIN_TYPE = "origin_type";
    public static final String KEY_DATA = "data";
    public static final String KEY_ORIGIN_CODE = "origin_code";
    /**
     * The OUTPUT_ and session aliases below reuse the four exact strings above, so any of them can
     * be used to read or write the same protocol field.
     */
    public static final String OUTPUT_DOMAIN = KEY_DOMAIN;
    public static final String OUTPUT_TYPE = KEY_TYPE;
    public static final String OUTPUT_SOURCE = KEY_ORIGIN_TYPE;
    public static final String OUTPUT_REQUEST_ID = KEY_ORIGIN_CODE;
    public static final String KEY_SESSION_TYPE = KEY_DOMAIN;
    public static final String KEY_INTENT = KEY_TYPE;
    public static final String KEY_SERVICE = KEY_ORIGIN_TYPE;
    public static final String KEY_CODE = KEY_ORIGIN_CODE;

    // keys inside data
    public static final String KEY_ERROR_CODE = "errorcode";
    /**
     * errorCodeKey is "errorcode", while ERROR_CODE_KEY is the separate key "error_code"; the two
     * do not match each other.
     */
    public static final String errorCodeKey = KEY_ERROR_CODE;
    public static final String ERROR_CODE_KEY = "error_code";
    public static final String ERROR_NAME_KEY = "error_name";
    public static final String KEY_DETAIL = "detail";
    public static final String KEY_CONTACT_STATUS = "contact_status";
    public static final String VALUE_CONTACT_FOUND = "FOUND";
    public static final String VALUE_CONTACT_NOT_FOUND = "NOT_FOUND";
    /**
     * Has the same text "type" as KEY_TYPE but is declared on its own.
     */
    public static final String resultTypeKey = "type";
    public static final String resultNameKey = "name";
    public static final String CONTACT_NOT_FOUND_CODE = "CONTACT_NOT_FOUND";
    public static final String NUMBER_NOT_FOUND_CODE = "NUMBER_NOT_FOUND";
    /**
     * contactNotFoundType and noNumberType are aliases of the two codes above.
     */
    public static final String contactNotFoundType = CONTACT_NOT_FOUND_CODE;
    public static final String noNumberType = NUMBER_NOT_FOUND_CODE;

    // request codes
    public static final String SMS_SEND_CODE = "SMS_SEND";
    public static final String SMS_READ_CODE = "SMS_READ";

    // output types of an unsupported input
    public static final String unsupportTalkType = "UNSUPPORT_SHOW";
    /**
     * Five aliases below hold this same type string, CANNOT_UNDERSTAND_TEXT among them, which is a
     * type value and not a prompt; only unsupportTalkType differs.
     */
    public static final String TYPE_UNSUPPORT_FAIL = "UNSUPPORT_FAIL";
    public static final String cancelTalkType = TYPE_UNSUPPORT_FAIL;
    public static final String UNSUPPORT_END_TYPE = TYPE_UNSUPPORT_FAIL;
    public static final String unsupportEndType = TYPE_UNSUPPORT_FAIL;
    public static final String unsupportType = TYPE_UNSUPPORT_FAIL;
    public static final String CANNOT_UNDERSTAND_TEXT = TYPE_UNSUPPORT_FAIL;

    // retry budgets of unsupported inputs
    public static final int DEFAULT_TALK_COUNT = 3;
    public static final int TALK_UNSUPPORT_COUNT = DEFAULT_TALK_COUNT;
    public static final int TALK_UNSUPPORT_RETRY_COUNT = DEFAULT_TALK_COUNT;
    public static final int maxTalkUnsupportCount = DEFAULT_TALK_COUNT;
    public static final int maxUnsupportCount = DEFAULT_TALK_COUNT;
    public static final int unsupportRetryCount = DEFAULT_TALK_COUNT;
    public static final int unsupportCountLimit = DEFAULT_TALK_COUNT;

    /**
     * "MUTIPLE" shows a choice list when a protocol carries several supported domains.
     */
    public static final String resultMode = "MUTIPLE";

    // domain keys ("service" or "service,code", as in session.mg) behind each data capability
    public static final String contactDomain1 = "cn.gardario.call,CALL";
    public static final String contactDomain2 = "cn.gardario.sms,SMS_SEND";
    public static final String contactDomain3 = "cn.gardario.contact,CONTACT_SEARCH";
    public static final String contactDomain4 = "cn.gardario.contact,CONTACT_SEND";
    public static final String contactDomain5 = "cn.gardario.hotline,YP_CALL";
    public static final String contactDomain6 = "cn.gardario.sms,SMS_READ";
    public static final String locationDomain1 = "cn.gardario.localsearch";
    public static final String locationDomain2 = "cn.gardario.map,POSITION";
    public static final String locationDomain3 = "cn.gardario.map,ROUTE";
    public static final String locationDomain4 = "cn.gardario.map,FAVORITE_ROUTE";
    public static final String locationDomain5 = "cn.gardario.train";
    public static final String locationDomain6 = "cn.gardario.flight";
    public static final String locationDomain7 = "cn.gardario.hotel";
    public static final String locationDomain8 = "cn.gardario.localsearch,NEARBY";
    public static final String locationDomain9 = "cn.gardario.localsearch,SEARCH";
    public static final String locationDomain10 = "cn.gardario.map,NAVIGATION";
    public static final String locationDomain11 = "cn.gardario.shopping";
    public static final String locationDomain12 = "cn.gardario.imax";
    public static final String locationDomain13 = "cn.gardario.tv";
    public static final String locationDomain14 = "cn.gardario.weather";
    public static final String applicationDomain1 = "cn.gardario.appmgr,APP_LAUNCH";
    public static final String applicationDomain2 = "cn.gardario.appmgr,APP_EXIT";
    public static final String applicationDomain3 = "cn.gardario.appmgr,APP_UNINSTALL";
    /**
     * Same text as locationDomain14, so the weather service is listed under both the location keys
     * and this one.
     */
    public static final String weatherDomain = "cn.gardario.weather";
    public static final String stockDomain = "cn.gardario.stock";
    /**
     * The three memo keys name music search services; go by these strings.
     */
    public static final String memoDomain1 = "cn.gardario.music,SEARCH_ARTIST";
    public static final String memoDomain2 = "cn.gardario.music,SEARCH_SONG";
    public static final String memoDomain3 = "cn.gardario.music,SEARCH_RANDOM";

    /**
     * The city of the last location fix; empty until one is known.
     */
    public static String currentCity = "";

    // answer texts, loaded from the prompts file under these names
    public static String currentLocationText = "";
    /**
     * Every text field here must stay public, static, non-final and of type String for init to
     * load it; changing any of these makes that text keep "" forever.
     */
    public static String defaultTalkText = "";
    public static String defaultErrorText = "";
    public static String cancelText = "";
    public static String sendText = "";
    public static String handSendText = "";
    public static String sessionBeginTts = "";
    public static String inputContactAnswer = "";
    public static String unknownAnswer = "";
    public static String unsupportedAnswer = "";
    public static String cancelAnswer = "";
    public static String callConfirmAnswer = "";
    public static String contactNotFoundAnswer = "";
    public static String noNumberAnswer = "";
    public static String multiContactAnswer = "";
    public static String multiNumberAnswer = "";
    public static String selectOutOfRangeAnswer = "";
    public static String searchResultAnswer = "";
    public static String restartAnswer = "";
    public static String waitingAnswer = "";
    public static String waitingPrompt = "";
    public static String cityNullPrompt = "";
    public static String locationFailedPrompt = "";
    public static String placeMissingMessage = "";
    public static String poiSearchFailedMessage = "";
    public static String musicNotFoundAnswer = "";
    public static String musicSearchAnswer = "";
    public static String randomMusicSearchingTts = "";
    public static String stockDefaultTts = "";
    /**
     * The upper-case texts are loaded the same way, keyed by their exact upper-case field names.
     */
    public static String BUILD_ANSWER = "";
    public static String CANCEL_ANSWER = "";
    public static String DEFAULT_TALK_ANSWER = "";
    public static String CONTACTS_INPUT_CONTENT_ANSWER = "";
    public static String NUMBERS_INPUT_CONTENT_ANSWER = "";
    public static String MULTI_CONTACT_ANSWER = "";
    public static String MULTI_CONTACT_TALK_ANSWER = "";
    public static String MULTI_NUMBER_ANSWER = "";
    public static String NO_ANSWER_TEXT = "";
    public static String NO_SEARCHER_ANSWER = "";
    public static String NO_WEATHER_TEXT = "";
    public static String LOCATING_TEXT = "";
    public static String LOCATION_FAILED_TEXT = "";
    public static String SMS_ASK_CONTACT_ANSWER = "";
    public static String SMS_PLAY_CONTENT_ANSWER = "";
    public static String SMS_READ_ANSWER = "";

    /**
     * Loads the prompts file through the application context that PrivatePreference.init was
     * given; VoiceAssistant runs that first.
     */
    public static synchronized void init() {
        // Depends on PrivatePreference.init having run; otherwise this returns early and the texts
        // keep whatever an earlier init loaded, or "".
        Context context = PrivatePreference.getContext();
        if (context == null) {
            LogUtil.w(TAG, "no context, prompts not loaded");
            return;
        }
        // Clearing comes only after a context is found, so an early return keeps the earlier
        // texts.
        prompts.clear();
        InputStream in = null;
        try {
            in = context.getAssets().open(PROMPTS_FILE);
            // Reading through a UTF-8 reader keeps non-ASCII prompt text intact, which loading the
            // raw stream as ISO-8859-1 would garble.
            prompts.load(new InputStreamReader(in, "UTF-8"));
        } catch (IOException e) {
            LogUtil.w(TAG, "no " + PROMPTS_FILE);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // closed
                }
            }
        }
        // getFields returns public fields only, so a non-public field with a matching key is never
        // set; a field whose key is absent keeps its current value and is not reset to "".
        for (Field field : SpeechPrefs.class.getFields()) {
            int mod = field.getModifiers();
            // Final fields are skipped because Field.set on a static final field throws
            // IllegalAccessException; this also keeps the constants fixed if the prompts file
            // reuses one of their names, for example a "KEY_TYPE" key.
            if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() == String.class
                    && prompts.containsKey(field.getName())) {
                try {
                    // The value is stored as read, without trimming; resolveText is the trimming
                    // step.
                    field.set(null, prompts.getProperty(field.getName()));
                } catch (IllegalAccessException e) {
                    LogUtil.w(TAG, "cannot set " + field.getName());
                }
            }
        }
    }

    /**
     * The prompt text of key, or "" when the prompts file has none.
     */
    public static String getString(String key) {
        // Passing a default means this never returns null, so callers can compare or concatenate
        // without a null check; a key present with an empty value also gives "".
        return prompts.getProperty(key, "");
    }

    public static String getPrompt(String key) {
        return getString(key);
    }

    public static String getPromptText(String key) {
        return getString(key);
    }

    public static String getText(String key) {
        return getString(key);
    }

    /**
     * A comma-separated list in the prompts file, e.g. the keyword lists.
     */
    public static String[] getStringArray(String key) {
        String value = getString(key);
        // For example "a,b,,c" gives four items including an empty one, and "a, b" gives "a" and "
        // b" since items are not trimmed; an absent key gives an empty array, not one empty item.
        return "".equals(value) ? new String[0] : value.split(",");
    }

    /**
     * A text as it is spoken and shown: trimmed, null as "".
     */
    public static String resolveText(String text) {
        // The three aliases below give exactly this result.
        return text == null ? "" : text.trim();
    }

    public static String formatText(String text) {
        return resolveText(text);
    }

    public static String formatPromptText(String text) {
        return resolveText(text);
    }

    public static String cleanText(String text) {
        return resolveText(text);
    }

    /**
     * The local protocol that selects item index (0-based) of a list; the spoken number is
     * index + 1.
     */
    public static String getSelectText(int index) {
        // For example index 0 gives select "1" and index 2 gives select "3"; the number is sent
        // quoted, and a negative index is not checked, so -1 gives "0".
        return "{\"service\":\"DOMAIN_LOCAL\" , \"select\":\"" + (index + 1) + "\"}";
    }

    public static String getOnSelected(int index) {
        // Alias of getSelectText, as is buildSortProtocol.
        return getSelectText(index);
    }

    public static String buildSortProtocol(int index) {
        return getSelectText(index);
    }
}
