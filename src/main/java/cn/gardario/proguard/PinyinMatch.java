/*
 * Holds one matched text and its score, which PinyinIndex sorts highest first.
 */
package cn.gardario.proguard;

public class PinyinMatch {

    public String text;

    public double score;

    public PinyinMatch(String s, double d) {
        text = s;
        score = d;
    }
}
