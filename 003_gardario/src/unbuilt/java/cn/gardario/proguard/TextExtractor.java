/*
 * Reduces a string to one keyword by joining the runs it keeps. When any Chinese character is
 * present, it keeps letters, digits, Chinese characters, dots and @ in ASCII or full-width form,
 * and drops spaces. Otherwise it keeps letters, digits, dots, @ and whitespace.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextExtractor {
	private Pattern wordPattern = Pattern.compile("([a-z\uff41-\uff5aA-Z\uff21-\uff3a\uff10-\uff190-9\u4e00-\u9fa5\\.\uff0e@\uff20]+)");
	private Pattern latinPattern = Pattern.compile("([a-z\uff41-\uff5aA-Z\uff21-\uff3a\uff10-\uff190-9\\.\uff0e@\uff20\\s]+)");

	private Pattern chinesePattern = Pattern.compile(".*[\u4e00-\u9fa5]+.*");

	public List<String> extract(String text) {
		if (text == null) {
			return new ArrayList<String>();
		}
		if (containsChinese(text))
			return extractChinese(text);
		else {
			return extractLatin(text);
		}
	}

	private boolean containsChinese(String text) {
		Matcher matcher = this.chinesePattern.matcher(text);
		if (!(matcher.find()))
			return false;

		return true;
	}

	/**
	 * Always returns one element: "周杰伦 - Jay!" gives "周杰伦Jay".
	 */
	private List<String> extractChinese(String text) {
		String temp = new String();
		List list = new ArrayList();
		Matcher matcher = this.wordPattern.matcher(text);

		while (matcher.find()) {
			temp = temp + matcher.group();
		}
		list.add(temp);
		return list;
	}

	/**
	 * "Hello, World!" gives "Hello World"; a result made only of whitespace is dropped, but text
	 * with no match gives one empty string.
	 */
	private List<String> extractLatin(String text) {
		List list = new ArrayList();
		String temp = new String();

		Matcher matcher = this.latinPattern.matcher(text);
		while (matcher.find()) {
			temp = temp + matcher.group();
		}
		if (!(Pattern.compile("\\s+").matcher(temp).matches())) {
			list.add(temp);
		}
		return list;
	}
}
