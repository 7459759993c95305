package cn.gardario.common;

/**
 * Phone number clean-up for look-ups.
 */
public class NumberFormat {

	/**
	 * Keeps the digits only and drops a leading country code, so "+86 138-0013-8000" becomes
	 * "13800138000". Null stays null.
	 */
	public static String getCleanPhoneNumber(String phoneNumber) {
		if (phoneNumber == null) {
			return null;
		}
		String digits = phoneNumber.replaceAll("[^0-9]", "");
		if (digits.startsWith("0086")) {
			digits = digits.substring(4);
		} else if (digits.startsWith("86") && digits.length() == 13) {
			digits = digits.substring(2);
		}
		return digits;
	}
}
