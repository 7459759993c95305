package cn.gardario.preference;

/**
 * Where the semantic (NLU) service is: host and port from the settings nlu_host and nlu_port.
 */
public class ServerConfig {
	public static String pvrHost = "";
	public static int pvrPort = 80;

	private static void loadValues() {
		pvrHost = PrivatePreference.getValue("nlu_host", pvrHost);
		try {
			pvrPort = PrivatePreference.getIntegerValue("nlu_port", pvrPort);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads now and reloads on every preference update.
	 */
	public static void init() {
		loadValues();
		PrivatePreference.addUpdateListener(new IUpdatePreferenceListener() {
			public void onUpdate() {
				loadValues();
			}
		});
	}
}
