/*
 * Reads contact settings from PrivatePreference into static fields on demand; nothing here reloads
 * them automatically.
 */
package cn.gardario.preference;

public class ContactPreference {
	public static String contactType = "SYSTEM";
	public static String contactWithNoNumber;

	public static void loadContactType() {
		contactType = PrivatePreference.getValue("contact_type",
				"SYSTEM");
	}
	/**
	 * Re-reads the setting on each call; only exactly "ON" returns true, and a missing key counts
	 * as "OFF".
	 */
	public static boolean isContactWithNoNumber(){
		 contactWithNoNumber = PrivatePreference.getValue(
				"contact_with_no_number", "OFF");
		 if("ON".equals(contactWithNoNumber)){
			 return true;
		 }
		 return false;
	}
}
