/*
 * Static tunables for the web lookups and pinyin matching, each starting at a built-in default.
 * init overrides them from PrivatePreference, so it reads the settings only once
 * PrivatePreference.init has loaded them; an absent key keeps the current value.
 */
package cn.gardario.preference;

public class PreferenceConfig {
	// ms a web request (POI, weather) is waited for
	public static int requestTimeout = 10000;
	// ms of the music search request
	public static int timeout = 10000;
	// an app name matched by pinyin must score above this
	public static double minPinyinConfidence = 0.5D;
	// a contact name matched by pinyin must score above this
	public static double pinyinConfidenceThreshold = 0.5D;
	// web services: Dianping business search, music search, stock page
	public static String dianpingUrl = "http://api.dianping.com/v1/business/find_businesses";
	public static String musicUrl = "http://musicsearch.example/music/get_music.php";
	public static String stockUrl = "http://stock1.sina.cn/prog/wapsite/stock/v2/daily.php";

	public static void init() {
		// An integer setting that does not parse falls back to the current value through
		// getIntegerValue.
		requestTimeout = PrivatePreference.getIntegerValue("request_timeout", requestTimeout);
		timeout = PrivatePreference.getIntegerValue("timeout", timeout);
		// The confidences go through Double.parseDouble directly, so a stored value that is not a
		// number throws NumberFormatException out of init, and the settings after it are not read.
		minPinyinConfidence = Double.parseDouble(PrivatePreference.getValue(
				"min_pinyin_confidence", String.valueOf(minPinyinConfidence)));
		pinyinConfidenceThreshold = Double.parseDouble(PrivatePreference.getValue(
				"pinyin_confidence_threshold", String.valueOf(pinyinConfidenceThreshold)));
		dianpingUrl = PrivatePreference.getValue("dianping_url", dianpingUrl);
		musicUrl = PrivatePreference.getValue("music_url", musicUrl);
		stockUrl = PrivatePreference.getValue("stock_url", stockUrl);
	}
}
