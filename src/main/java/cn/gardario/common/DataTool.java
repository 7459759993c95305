/*
 * Static helpers for placeholder formatting, punctuation stripping, Chinese digit conversion and
 * the Cartesian product of value sets.
 */
package cn.gardario.common;

import java.util.ArrayList;

public class DataTool {

	/**
	 * A character's index in this string is its digit value, so indexOf maps 三 to 3; 〇 and 两 are
	 * handled separately.
	 */
	private static final String CHINESE_DIGITS = "零一二三四五六七八九";

	/**
	 * Replaces each "{n}" with String.valueOf(args[n]); other braces, such as those of a JSON
	 * template, are left as they are.
	 */
	public static String formatString(String format, Object... args) {
		// A null argument array returns format unchanged; a null element is written as "null".
		if (format == null || args == null) {
			return format;
		}
		String result = format;
		for (int i = 0; i < args.length; i++) {
			result = result.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return result;
	}

	/**
	 * Removes white space and punctuation, so that "138-0013 8000" becomes "13800138000".
	 */
	public static String delChar(String text) {
		if (text == null) {
			return "";
		}
		// \s does not match the ideographic space U+3000, so it is listed separately;
		// \p{IsPunctuation} adds full-width marks such as ，.
		return text.replaceAll("[\\p{Punct}\\p{IsPunctuation}\\s\u3000]", "");
	}

	/**
	 * Turns Chinese numerals (零 to 九, 〇, 两) into Arabic digits, one character each.
	 */
	public static String wordToNumberString(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			int digit = CHINESE_DIGITS.indexOf(c);
			if (c == '〇') {
				digit = 0;
			} else if (c == '两') {
				digit = 2;
			}
			// Characters outside the table, including 十, stay as they are, so 二十 gives 2十.
			sb.append(digit >= 0 ? (char) ('0' + digit) : c);
		}
		return sb.toString();
	}

	/**
	 * The Cartesian product of the sets: [[a,b],[c]] gives [[a,c],[b,c]]. A set may also be a
	 * single value.
	 */
	public static ArrayList Dikaerji(ArrayList sets) {
		ArrayList<ArrayList> result = new ArrayList<ArrayList>();
		// Starting from one empty tuple lets the first set's values become one-element lists; null
		// or an empty list of sets returns [[]], and an empty set anywhere yields no tuples.
		result.add(new ArrayList());
		if (sets == null) {
			return result;
		}
		for (Object set : sets) {
			ArrayList values = new ArrayList();
			if (set instanceof ArrayList) {
				values = (ArrayList) set;
			} else {
				values.add(set);
			}
			ArrayList<ArrayList> next = new ArrayList<ArrayList>();
			for (ArrayList prefix : result) {
				for (Object value : values) {
					ArrayList item = new ArrayList(prefix);
					item.add(value);
					next.add(item);
				}
			}
			result = next;
		}
		return result;
	}
}
