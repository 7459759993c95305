/*
 * Builds a deduplicated keyword list from names. Each name of at most 100 characters contributes
 * its TokenExtractor token, its Chinese runs, and the dictionary-based suffixes of those runs. All
 * of these merge into one HashSet, so the returned order follows set iteration rather than input
 * order.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class KeywordBuilder {

    private final int maxLength = 100;

    public ArrayList<String> generateKeywords(String[] targetNames) {
        HashSet<String> resultSet = new HashSet<String>();
        for (String s : targetNames) {
            // Names longer than maxLength are skipped entirely and contribute nothing.
            if (s.length() <= maxLength) {
                TokenExtractor tokenExtractor = new TokenExtractor();
                ChineseWordSplitter chineseWordSplitter = new ChineseWordSplitter();
                SuffixSplitter splitter = new SuffixSplitter();
                List<String> tokens = tokenExtractor.splitWords(s);
                SetUtil.addAll(tokens, resultSet);
                List<String> chineseWords = chineseWordSplitter.splitWords(s);
                SetUtil.addAll(chineseWords, resultSet);
                List<String> suffixes = splitter.splitAll(chineseWords);
                SetUtil.addAll(suffixes, resultSet);
            }
        }
        return SetUtil.toList(resultSet);
    }

}
