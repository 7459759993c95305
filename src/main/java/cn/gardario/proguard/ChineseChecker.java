/*
 * Encodes pinyin into compact character codes and records which codes count as fuzzy equivalents.
 * Class initialization assigns consecutive chars starting at U+0200. U+0200 marks a syllable with
 * no initial, 23 initials follow it, then 33 finals, and both kinds share one spelling-to-code map
 * plus its reverse. toPinyinCode splits a space-separated pinyin string into syllables, splits
 * each syllable into initial and final, and writes one char for each part, so a known syllable
 * becomes two chars. isInRange and isFuzzyPair let callers count those codes and compare them.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChineseChecker {

    /**
     * Despite the name, this map holds every initial and every final. No spelling appears in both
     * sets, so one map serves both.
     */
    private static final Map INITIAL_CODES = new HashMap(76);

    private static final Map CODE_TO_INITIAL = new HashMap(76);
    /**
     * Maps a code to the list of codes it is fuzzy with. Pairs are added in both directions, and a
     * code can collect several partners, such as n with both l and r.
     */
    private static final Map FUZZY_PAIRS = new HashMap(35);
    private static final Set STANDALONE_FINALS = new HashSet(14);

    private static final Character FIRST_CODE = '\u0400';
    /* 拼音辅音码起始位 */
    private static final Character INITIAL_START;

    private static final Character FINAL_START;

    private static final Character FINAL_START_CODE;

    private static final Character FINAL_END_CODE;

    private static final Character EMPTY_CODE;

    /**
     * Must stay above the static block: field initializers and static blocks run in textual order,
     * and the block reads RANGE_START.
     */
    private static final Character RANGE_START = '\u0200';

    /**
     * Exclusive upper bound, U+0239, one past the last final.
     */
    private static final Character RANGE_END;

    static {
        // The empty-initial marker takes U+0200 and initials start one above it, so the marker
        // never equals a real initial.
        INITIAL_START = RANGE_START;

        EMPTY_CODE = INITIAL_START;

        // Initials get U+0201 through U+0217, and the call returns U+0218, where the finals begin.
        FINAL_START_CODE = buildInitialCodes(1 + EMPTY_CODE.charValue());

        FINAL_START = FINAL_START_CODE;

        // Finals get U+0218 through U+0238, and the returned U+0239 closes the range.
        FINAL_END_CODE = buildFinalCodes(FINAL_START.charValue());

        RANGE_END = FINAL_END_CODE;

        initStandaloneFinals();
    }

    /**
     * 判断是否在Range内，包括一类的开始值
     */
    public static boolean isInRange(char c) {
        // For example, U+0200 is in range and U+0239 is not; plain letters left in an encoding
        // fall far outside the range.
        return c >= RANGE_START.charValue() && c < RANGE_END.charValue();
    }

    /**
     * 辅音编码
     */
    private static Character buildInitialCodes(int startCode) {
        int i = startCode;
        putCode("b", i++);
        putCode("p", i++);
        putCode("m", i++);
        putCode("f", i++);
        putCode("d", i++);
        putCode("t", i++);
        putCode("n", i++);
        putCode("l", i++);
        putCode("g", i++);
        putCode("k", i++);
        putCode("h", i++);
        putCode("j", i++);
        putCode("q", i++);
        putCode("x", i++);
        putCode("zh", i++);
        putCode("ch", i++);
        putCode("sh", i++);
        putCode("r", i++);
        putCode("z", i++);
        putCode("c", i++);
        putCode("s", i++);
        putCode("y", i++);
        putCode("w", i++);

        // 特殊声母混淆处理
        addFuzzyPair("l", "n");
        addFuzzyPair("r", "l");
        addFuzzyPair("n", "r");
        addFuzzyPair("f", "h");

        // 平翘舌混淆
        addFuzzyPair("z", "zh");
        addFuzzyPair("c", "ch");
        addFuzzyPair("s", "sh");

        return Character.valueOf((char) i);
    }

    /**
     * 韵母编码
     */
    private static Character buildFinalCodes(int startCode) {
        int i = startCode;
        putCode("a", i++);
        putCode("o", i++);
        putCode("e", i++);
        putCode("i", i++);
        putCode("u", i++);
        putCode("v", i++);
        putCode("ai", i++);
        putCode("ei", i++);
        putCode("ui", i++);
        putCode("ao", i++);
        putCode("ou", i++);
        putCode("iu", i++);
        putCode("ie", i++);

        putCode("ue", i++);
        // er 比较特殊
        putCode("er", i++);
        putCode("an", i++);
        putCode("en", i++);
        putCode("in", i++);
        putCode("un", i++);

        // 后鼻音
        putCode("ang", i++);
        putCode("eng", i++);
        putCode("ing", i++);
        putCode("ong", i++);

        putCode("ia", i++);
        putCode("ua", i++);
        putCode("uo", i++);
        putCode("uai", i++);
        putCode("iao", i++);
        putCode("ian", i++);
        putCode("iang", i++);
        putCode("uan", i++);
        putCode("uang", i++);

        putCode("iong", i++);

        // 特殊处理, 处理一些特殊韵母的等价
        addFuzzyPair("an", "ang");
        addFuzzyPair("ian", "iang");
        addFuzzyPair("uan", "uang");
        addFuzzyPair("en", "eng");
        addFuzzyPair("in", "ing");
        addFuzzyPair("ong", "iong");

        return Character.valueOf((char) i);
    }

    /**
     * 把拼音按映射放入Map中
     */
    private static void putCode(String code, int c) {
        Character ch = Character.valueOf((char) c);
        INITIAL_CODES.put(code, ch);
        CODE_TO_INITIAL.put(ch, code);
    }

    /**
     * 加入模糊对, code已经可以转换过了
     */
    private static void addFuzzyPair(String code1, String code2) {
        // Both spellings must already have been added by putCode. Adding the same pair twice
        // appends duplicate entries, which contains ignores.
        Character c1 = (Character) INITIAL_CODES.get(code1);
        Character c2 = (Character) INITIAL_CODES.get(code2);

        ArrayList list = (java.util.ArrayList) FUZZY_PAIRS.get(c1);
        if (null == list) {
            list = new ArrayList();
            FUZZY_PAIRS.put(c1, list);
        }
        list.add(c2);

        list = (java.util.ArrayList) FUZZY_PAIRS.get(c2);
        if (null == list) {
            list = new ArrayList();
            FUZZY_PAIRS.put(c2, list);
        }
        list.add(c1);
    }

    /**
     * 判断是否在模糊音的映射关系中
     */
    public static boolean isFuzzyPair(char c1, char c2) {
        // Symmetric by construction: z with zh and zh with z both give true. A code compared with
        // itself gives false, because no code is paired with itself.
        ArrayList list = (java.util.ArrayList) FUZZY_PAIRS.get(Character.valueOf(c1));
        if (null != list) {
            return list.contains(Character.valueOf(c2));
        }
        return false;
    }

    /**
     * 拼音编码
     */
    public static String toPinyinCode(String PinyinSequence) {
        // Splits on single spaces, so "Zhang San" becomes zhang and san and encodes to four chars.
        PinyinSequence = PinyinSequence.toLowerCase();

        StringBuilder pinyinCodeString = new StringBuilder();

        String[] pinyinArray = PinyinSequence.split(" ");

        for (String pinyin : pinyinArray) {
            pinyinCodeString.append(encodeSyllable(pinyin));
        }

        return pinyinCodeString.toString();
    }

    /**
     * 拼音分割
     */
    private static String[] splitSyllable(String pinyin) {
        String[] result = new String[2];
        // Null or empty input returns an array of two nulls.
        if (pinyin == null || pinyin.equals("")) {
            return result;
        }

        int splitIndex = 1;

        // A syllable that is a whole standalone final, such as "an", gets an empty initial. Any
        // other syllable is split after one letter, or after two for zh, ch and sh, so "zhang"
        // gives zh and ang and "bai" gives b and ai.
        if (isStandaloneFinal(pinyin)) {
            splitIndex = 0;
            result[0] = "";
        } else {
            if (pinyin.startsWith("zh") || pinyin.startsWith("ch") || pinyin.startsWith("sh"))
                splitIndex = 2;
            result[0] = pinyin.substring(0, splitIndex);
        }

        result[1] = pinyin.substring(splitIndex);

        return result;
    }

    /**
     * 拼音编码
     */
    protected static String encodeSyllable(String pinyin) {
        StringBuilder encodedPinyin = new StringBuilder();

        String[] syllable = splitSyllable(pinyin);

        // An empty initial becomes U+0200. A part with no code is appended as its raw letters,
        // which isInRange does not count.
        if ("".equals(syllable[0])) {
            encodedPinyin.append(EMPTY_CODE);
        } else {
            Character c = (Character) INITIAL_CODES.get(syllable[0]);
            if (null != c) {
                encodedPinyin.append(c);
            } else {
                encodedPinyin.append(syllable[0]);
            }
        }

        String s = syllable[1];
        Character c = (Character) INITIAL_CODES.get(s);
        if (null != c) {
            encodedPinyin.append(c);
        } else {
            encodedPinyin.append(s);
        }

        return encodedPinyin.toString();
    }

    /**
     * The ten finals that can form a syllable on their own; splitSyllable checks this set before
     * splitting.
     */
    private static void initStandaloneFinals() {
        STANDALONE_FINALS.add("a");
        STANDALONE_FINALS.add("ai");
        STANDALONE_FINALS.add("an");
        STANDALONE_FINALS.add("ang");
        STANDALONE_FINALS.add("ao");
        STANDALONE_FINALS.add("e");
        STANDALONE_FINALS.add("en");
        STANDALONE_FINALS.add("er");
        STANDALONE_FINALS.add("o");
        STANDALONE_FINALS.add("ou");
    }

    private static boolean isStandaloneFinal(String code) {
        return STANDALONE_FINALS.contains(code);
    }

}
