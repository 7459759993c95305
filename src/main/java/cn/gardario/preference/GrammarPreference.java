/*
 * Mirrors grammar file paths, version, recognition score thresholds and a debug flag from
 * PrivatePreference into static fields. init loads them once and registers a listener that reloads
 * them on each preference update. The fields hold stored values only after init has run.
 */
package cn.gardario.preference;

public class GrammarPreference {

	public static String grammarOutFile = "";
	public static String grammarDataFile = "";
	public static String grammarSavePath = "";
	public static String grammarVersion = "5.0";
	public static double offlineRecognitionBenchmark = -8.0;
	public static double looseOfflineRecognitionBenchmark = -9.0;
	public static boolean superDebug = false;

	/**
	 * Each lookup falls back to the field's current value, so a missing key keeps what was last
	 * loaded.
	 */
	private static void loadValues() {
		grammarOutFile = PrivatePreference.getValue("grammar_outfile",
				GrammarPreference.grammarOutFile);
		grammarDataFile = PrivatePreference.getValue("grammar_datafile",
				GrammarPreference.grammarDataFile);
		grammarSavePath = PrivatePreference.getValue("grammar_save_path",
				GrammarPreference.grammarSavePath);
		// The paths go through transPath only after all three have been read.
		grammarOutFile = PrivatePreference.transPath(grammarOutFile);
		grammarDataFile = PrivatePreference.transPath(grammarDataFile);
		grammarSavePath = PrivatePreference.transPath(grammarSavePath);

		grammarVersion = PrivatePreference.getValue("grammar_version",
				GrammarPreference.grammarVersion);
		String offlineRecognitionBenchmarkStr = PrivatePreference.getValue(
				"offline_recognition_benchmark",
				String.valueOf(offlineRecognitionBenchmark));
		String looseOfflineRecognitionBenchmarkstr = PrivatePreference
				.getValue("loose_offline_recognition_benchmark",
						String.valueOf(looseOfflineRecognitionBenchmark));
		// Blank or unparseable text leaves the threshold unchanged: a stored "-7.5" sets -7.5,
		// while "abc" keeps -8.0.
		if (offlineRecognitionBenchmarkStr != null
				&& !offlineRecognitionBenchmarkStr.equals("")) {
			try {
				offlineRecognitionBenchmark = Double
						.parseDouble(offlineRecognitionBenchmarkStr);
			} catch (Exception e) {
			}
		}

		if (looseOfflineRecognitionBenchmarkstr != null
				&& !looseOfflineRecognitionBenchmarkstr.equals("")) {
			try {
				looseOfflineRecognitionBenchmark = Double
						.parseDouble(looseOfflineRecognitionBenchmarkstr);
			} catch (Exception e) {
			}
		}

		superDebug = PrivatePreference.getBooleanValue("super_debug", superDebug);
	}

	public static void init() {
		loadValues();

		PrivatePreference.addUpdateListener(new IUpdatePreferenceListener() {

			@Override
			public void onUpdate() {
				loadValues();
			}
		});
	}

}
