/*
 * Loads stored key arrays and vendor choices from PrivatePreference into static fields when
 * loadKeys is called. No update listener is registered here, so changed preferences take effect
 * only after another loadKeys call.
 */
package cn.gardario.preference;

public class VendorPreference {
	// encoded Baidu key
	public static int[] baiduKey = { 0 };
	// encoded Dianping app key
	public static int[] dianpingAppKey = { 0 };
	// encoded Dianping app secret
	public static int[] dianpingAppSecret = { 0 };
	public static String locationVendor = "AMAP";
	public static String poiVendor = "DEFAULT";

	public static void loadKeys() {
		// The default is an empty string, so a missing or blank entry leaves the array as it was;
		// otherwise str2IntArray converts the stored text.
		String baiduKeyStr = PrivatePreference.getValue("baidu_key", "");
		if (baiduKeyStr != null && !baiduKeyStr.equals("")) {
			baiduKey = PrivatePreference.str2IntArray(baiduKeyStr);
		}

		String dianpingAppKeyStr = PrivatePreference.getValue(
				"dianping_app_key", "");
		if (dianpingAppKeyStr != null && !dianpingAppKeyStr.equals("")) {
			dianpingAppKey = PrivatePreference.str2IntArray(dianpingAppKeyStr);
		}

		String dianpingAppSecretStr = PrivatePreference.getValue(
				"dianping_app_secret", "");
		if (dianpingAppSecretStr != null && !dianpingAppSecretStr.equals("")) {
			dianpingAppSecret = PrivatePreference
					.str2IntArray(dianpingAppSecretStr);
		}

		// The vendor lookups fall back to the current field values, so a missing key keeps the
		// prior choice.
		locationVendor = PrivatePreference.getValue("location_vendor",
				VendorPreference.locationVendor);
		poiVendor = PrivatePreference.getValue("poi_vendor",
				VendorPreference.poiVendor);
	}
}
