/*
 * Small helpers that merge a list of words into a set, skipping words already present, and copy a
 * set into a new ArrayList in the set's iteration order.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SetUtil {

    public static void addAll(List<String> words, Set<String> wordSet) {
        for (String word : words) {
            addIfAbsent(word, wordSet);
        }
    }

    public static void addIfAbsent(String s, Set<String> set) {
        if (set.contains(s))
            return;
        set.add(s);
    }

    public static ArrayList<String> toList(Set<String> s) {
        ArrayList<String> result = new ArrayList<String>();
        for (String word : s) {
            result.add(word);
        }
        return result;
    }

}
