/*
 * init replaces the default arrays with the stored "nlu_app_key" and "nlu_app_secret" settings,
 * parsed by PrivatePreference.str2IntArray.
 */
package cn.gardario.preference;

public class NluPreference {
	// encoded NLU app key
	public static int[] appKey = { 0 };
	// encoded NLU app secret
	public static int[] appSecret = { 0 };

	/**
	 * Each key is replaced only when its stored string is non-empty.
	 */
	public static void init() {
		String appKeyStr = PrivatePreference.getValue("nlu_app_key", "");
		if (appKeyStr != null && !appKeyStr.equals("")) {
			// str2IntArray gives null for a value that is not a list of numbers, so a malformed
			// setting leaves appKey null.
			appKey = PrivatePreference.str2IntArray(appKeyStr);
		}
		String appSecretStr = PrivatePreference.getValue("nlu_app_secret", "");
		if (appSecretStr != null && !appSecretStr.equals("")) {
			appSecret = PrivatePreference.str2IntArray(appSecretStr);
		}
	}
}
