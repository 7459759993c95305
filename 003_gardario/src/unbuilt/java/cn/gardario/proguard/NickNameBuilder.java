/*
 * Turns a batch of names into distinct search keywords: the extracted text, the Chinese runs and
 * their suffixes; a HashSet drops duplicates, so the input order is lost.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class NickNameBuilder {
	private final int maxLength = 100;

	public ArrayList tokenize(String[] packageName) {
		HashSet resultSet = new HashSet();

		for (String name : packageName)
		{
			// Names longer than 100 characters add nothing.
			if (name.length() > 100)
				continue;
			TextExtractor textExtractor = new TextExtractor();
			ChineseWordSplitter wordSplitter = new ChineseWordSplitter();
			SuffixSplitter suffixSpliter = new SuffixSplitter();
			SetUtil.addAllTo(textExtractor.extract(name), resultSet);
			List sub = wordSplitter.split(name);
			SetUtil.addAllTo(sub, resultSet);
			SetUtil.addAllTo(suffixSpliter.splitAll(sub), resultSet);
		}
		return SetUtil.toList(resultSet);
	}
}
