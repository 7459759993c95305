/*
 * Pulls out runs of two or more Chinese characters, returning both the runs split at whitespace
 * and the runs formed once whitespace is removed.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChineseWordSplitter {
	private final String chineseRunRegex = "([一-龥]{2,})";

	public List<String> split(String s) {
		if (s == null) {
			return new ArrayList<String>();
		}
		List list = new ArrayList();

		// Only a plain space triggers this pass: "周 杰伦" gives ["杰伦"] here, because a lone
		// character is too short, and then ["周杰伦"] below; duplicates are kept.
		if (s.contains(" ")) {
			list.addAll(extractChineseRuns(s.replaceAll("(\\s)", ",")));

		}

		list.addAll(extractChineseRuns(s.replaceAll("\\s", "")));

		return list;
	}

	private List<String> extractChineseRuns(String s) {
		Matcher matcher = Pattern.compile("([一-龥]{2,})").matcher(s);
		List list = new ArrayList();

		while (matcher.find()) {
			list.add(matcher.group());
		}

		return list;
	}
}
