/*
 * Holds grammar file names, the save path, a version string and two offline recognition score
 * benchmarks as static fields filled from PrivatePreference. init() calls load() once, then
 * registers a listener whose onUpdate calls load() again, so a preference update re-reads all six
 * fields.
 */
package cn.gardario.preference;

public class GrammarPreference {
	public static double offlineRecognitionBenchmark = -8.0;
	public static double looseOfflineRecognitionBenchmark = -9.0;
	public static String grammarOutFile = "";
	public static String grammarDataFile = "";
	public static String grammarSavePath = "";
	public static String grammarVersion = "5.0";

	
	public static void init() {
		load();
		PrivatePreference.addUpdateListener(new GrammarPreferenceListener());
	}
	
	static void load(){
		grammarOutFile = PrivatePreference.getValue("grammar_outfile",grammarOutFile);
		grammarDataFile = PrivatePreference.getValue("grammar_datafile",grammarDataFile);
		grammarSavePath =  PrivatePreference.getValue("grammar_save_path", grammarSavePath);
		grammarVersion =  PrivatePreference.getValue("grammar_version", grammarVersion);
		
		// Both benchmarks are read as strings with the current value as fallback; a null, empty or
		// non-numeric result skips assignment, e.g. a stored "x" leaves
		// offlineRecognitionBenchmark at -8.0 on first load.
		String value = PrivatePreference.getValue("offline_recognition_benchmark", String.valueOf(offlineRecognitionBenchmark));
		String bvalue = PrivatePreference.getValue("loose_offline_recognition_benchmark", String.valueOf(looseOfflineRecognitionBenchmark));
		if (value!=null && !value.equals("")) {
			try {
				offlineRecognitionBenchmark = Double.parseDouble(value);
			} catch (Exception e) {
			}
		}
		if (bvalue!=null && !bvalue.equals("")) {
			try {
				looseOfflineRecognitionBenchmark = Double.parseDouble(bvalue);
			} catch (Exception e) {
			}
		}
	}
}
