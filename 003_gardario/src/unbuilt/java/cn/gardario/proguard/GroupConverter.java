package cn.gardario.proguard;

/**
 * Convert capturing groups (...) to non-capturing groups (?:...)
 * 
 */
public class GroupConverter {
	/**
	 * Convert capturing groups (...) to non-capturing groups (?:...), keeping
	 * (?:...) and named groups (?<name>...) unchanged
	 * 
	 * @param regex
	 *            the regular expression
	 * @return the converted regular expression
	 */
	public static String convertGroups(String regex) {
		StringBuffer sb = new StringBuffer();
		char[] chars = regex.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (!String.valueOf(c).equals("(")) {
				sb.append(c);
			} else {
				if (i + 2 >= chars.length) {
					break; // out of index
				}
				String suffix = "";
				suffix += "" + chars[i + 1] + chars[i + 2];
				if (suffix.equals("?:")) {
					sb.append(c);
				} else if (suffix.equals("?<")) {
					sb.append(c);
				} else {
					sb.append("(?:");
				}
			}
		}
		return sb.toString();
	}
}
