/*
 * Reduces a phone number string to digits only.
 */
package cn.gardario.common;

public class NumberFormat {
	/**
	 * Keeps the digits of a phone number and drops a leading country code +86/0086 (e.g.
	 * "+86 138-1234-5678" gives "13812345678"); null gives "".
	 */
	public static String getCleanPhoneNumber(String phoneNumber) {
		if (phoneNumber == null) {
			return "";
		}
		String number = phoneNumber.trim();
		// Only the start of the trimmed text is checked, so a bare leading 86 is kept; the digit
		// filter then drops every separator.
		if (number.startsWith("+86")) {
			number = number.substring(3);
		} else if (number.startsWith("0086")) {
			number = number.substring(4);
		}
		return number.replaceAll("[^0-9]", "");
	}
}
