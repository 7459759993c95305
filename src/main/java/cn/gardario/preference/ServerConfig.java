/*
 * Holds the NLU and ASR host and port in statics that start as empty hosts and port 80. init loads
 * them from PrivatePreference and registers a listener, so every later setValue, whatever its key,
 * reloads all four.
 */
package cn.gardario.preference;

/**
 * Where the semantic (NLU) service and the speech recogniser are: host and port from the settings
 * nlu_host and nlu_port, asr_host and asr_port.
 */
public class ServerConfig {
	public static String pvrHost = "";
	public static int pvrPort = 80;
	public static String asrHost = "";
	public static int asrPort = 80;

	private static void loadValues() {
		pvrHost = PrivatePreference.getValue("nlu_host", pvrHost);
		try {
			// A port that does not parse keeps its current value, since getIntegerValue returns
			// the default passed in.
			pvrPort = PrivatePreference.getIntegerValue("nlu_port", pvrPort);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		asrHost = PrivatePreference.getValue("asr_host", asrHost);
		try {
			asrPort = PrivatePreference.getIntegerValue("asr_port", asrPort);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads now and reloads on every preference update.
	 */
	public static void init() {
		loadValues();
		// Each init call adds one more listener, so calling it twice reloads twice per change.
		PrivatePreference.addUpdateListener(new IUpdatePreferenceListener() {
			public void onUpdate() {
				loadValues();
			}
		});
	}
}
