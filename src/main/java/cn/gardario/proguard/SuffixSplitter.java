/*
 * Derives suffixes of a word by cutting off each prefix that WordDictionary finds for it, keeping
 * only suffixes of two or more characters. splitAll concatenates these results for a list of
 * words, in order.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.List;

public class SuffixSplitter {

    public List<String> splitAll(List<String> words) {
        List<String> suffixes = new ArrayList<String>();
        for (String word : words) {
            suffixes.addAll(splitSuffixes(word));
        }
        return suffixes;
    }

    public List<String> splitSuffixes(String word) {
        // Words shorter than two characters give an empty list without consulting the dictionary.
        if (word.length() < 2) {
            return new ArrayList<String>();
        }
        List<String> prefixes = WordDictionary.getInstance().findPrefixes(word);
        List<String> suffixes = new ArrayList<String>();
        for (String s : prefixes) {
            String suffix = word.substring(s.length());
            // For example, for a four-character word with dictionary prefixes of lengths 1 and 3,
            // only the three-character suffix is kept.
            if (suffix.length() < 2) {
                continue;
            }
            suffixes.add(suffix);
        }
        return suffixes;
    }

}
