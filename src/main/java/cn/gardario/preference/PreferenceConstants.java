package cn.gardario.preference;

/**
 * Constants shared by the full-voice scene broadcasts.
 */
public class PreferenceConstants {

	/**
	 * The category of every scene broadcast, both the app's scene in/exit/callback broadcasts
	 * and the SDK's answers.
	 */
	public static final String INTENT_CATEGORY = "cn.gardario.vui.fullvoice.category";
}
