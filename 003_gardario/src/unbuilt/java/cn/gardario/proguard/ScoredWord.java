/*
 * Pairs a matched word with the normalised score that PinyinSearcher sorts and filters by.
 */
package cn.gardario.proguard;

public class ScoredWord {
    public String text;
    public double score;

    public ScoredWord(String text, double score) {
        this.text = text;
        this.score = score;
    }
}
