/*
 * For each word, strips every prefix that PrefixDictionary matches and keeps the remainders of two
 * or more characters; words under two characters yield nothing.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SuffixSplitter {
	public List<String> splitAll(List<String> items) {
		List list = new ArrayList();

		for (String s : items) {
			list.addAll(splitSuffixes(s));
		}
		return list;
	}

	public List<String> splitSuffixes(String tmpString) {
		if (tmpString.length() < 2) {
			return new ArrayList();
		}

		List list = PrefixDictionary.getInstance().matchPrefixes(tmpString);
		List retList = new ArrayList();

		Iterator i = list.iterator();

		while (i.hasNext()) {
			String temp = (String) i.next();
			// If "周杰伦" matched the prefix "周", the remainder "杰伦" would be kept.
			String result = tmpString.substring(temp.length());
			if (result.length() < 2)
				continue;
			retList.add(result);
		}
		return retList;
	}
}
