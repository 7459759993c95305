/*
 * Fuzzy-matches Chinese text against stored entries by pinyin. addEntry keeps only CJK characters
 * and encodes the pinyin through ChineseChecker. It then files the entry into one of ten trie
 * buckets chosen by its count of codes, and remembers that count per text in resultCache. match
 * converts the query to pinyin and searches every non-empty bucket with a FuzzyMatcher whose cost
 * limit is tuned per bucket. It turns each cost into a score, sorts by score, and returns up to
 * maxResult distinct texts that reach a threshold which can be lowered step by step.
 */
package cn.gardario.proguard;

import cn.gardario.common.PinyinConverter;
import cn.gardario.common.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PinyinIndex {

    /* 粗略一点的键值对阈值 */
    public double maxCost = 2.5D;

    /* 粗略一点的键值对阈值与最高分的阈值差,精确点线性减 */
    private final double threshold = 0.75D / maxCost;

    /**
     * With maxCost 2.5, threshold is 0.3, step is 0.4 and minScore is 0.7. These values are fixed
     * at construction, so later changes to maxCost do not update them.
     */
    private final double step = 1.0D / maxCost;

    /* 精确一点的键值对阈值 */
    public final double minScore = 1.0D - threshold;

    /**
     * Only the starting root passed to the FuzzyMatcher; collectCandidates replaces it with each
     * bucket before searching.
     */
    private final PinyinTrie fullTrie = new PinyinTrie();

    private final PinyinTable pinyinTable = PinyinTables.DEFAULT;

    private final ChineseEditCost weights = new ChineseEditCost(-0.25D, -1D, -0.125D, -0.5D);

    /**
     * Indexed by an entry's code count, with index 9 also taking counts of 9 or more.
     */
    private PinyinTrie[] bucketTries = new PinyinTrie[10];

    /**
     * Maps each cleaned text to its code count. match reads every candidate text here, so
     * candidates must come from addEntry; a repeated text keeps the count of its last entry.
     */
    private final HashMap resultCache = new HashMap();

    public void release() {
        LogUtil.d("PinyinMatcher", "release");
        if (fullTrie != null) {
            fullTrie.clear();
        }
        // Bucket lookups read this array, so release ends use of the index.
        bucketTries = null;
        if (resultCache != null) {
            resultCache.clear();
        }
    }

    public void addEntry(String text, String pinyinSequence) {
        // Only characters in U+4E00–U+9FA5, the CJK unified ideographs, are kept, so "张三1" is
        // stored as "张三".
        String textClean = text.replaceAll("[^\u4e00-\u9fa5]", "");
        String pinyinCodeString = ChineseChecker.toPinyinCode(pinyinSequence);

        int validCnt = countValidChars(pinyinCodeString);
        resultCache.put(textClean, validCnt);

        PinyinEntry entry = new PinyinEntry(pinyinCodeString, textClean);
        // For example, "zhang san" encodes to four codes and goes into bucket 4.
        PinyinTrie bucket = getBucket(validCnt, true);
        bucket.add(entry);
    }

    public List match(String s) {
        return match(s, true, 5);
    }

    public List match(String s, int maxResult) {
        return match(s, true, maxResult);
    }

    public List match(String s, boolean stillMatchIfBelowThreshold, int maxResult) {
        List resultList = new ArrayList();

        String s1 = s.replaceAll("[^\u4e00-\u9fa5]", "");

        if (s1 == null || s1.equals("")) {
            return resultList;
        }

        // Only the first pinyin reading returned by PinyinConverter is searched.
        String[] pinyinSequenceArray = PinyinConverter.getNameSpell1(s1);
        List pinyinSequenceList = new ArrayList();
        pinyinSequenceList.add(pinyinSequenceArray[0]);

        for (Iterator iterator = pinyinSequenceList.iterator(); iterator.hasNext();) {
            String l = (String) iterator.next();
            System.out.println("....:" + l);
        }

        List<PinyinMatch> result = new ArrayList<>();

        logDebug((new StringBuilder()).append("query's pinyin list: ").append(pinyinSequenceList)
                .append(" of ").append(s1).toString());
        PinyinTrie root = fullTrie;

        FuzzyMatcher matcher = new FuzzyMatcher(root, pinyinTable, weights, maxCost);

        for (Iterator lineIterator = pinyinSequenceList.iterator(); lineIterator.hasNext();) {
            String line = (String) lineIterator.next();
            String pinyinCodeString = ChineseChecker.toPinyinCode(line);
            logDebug((new StringBuilder()).append("before chunking pinyin: ").append(line).toString());

            Set collected = collectCandidates(matcher, pinyinCodeString);

            logDebug("after chunking");

            int validCnt = countValidChars(pinyinCodeString);

            PinyinMatch match;

            for (Iterator iterCand = collected.iterator(); iterCand.hasNext();) {
                Candidate cand = (Candidate) iterCand.next();
                String matchString = cand.getText();
                double score = cand.getCost();
                logDebug((new StringBuilder()).append(matchString).append(" @ ").append(score).toString());

                // Unboxing assumes the candidate text was added through addEntry.
                int validCntM = ((Integer) resultCache.get(matchString)).intValue();

                /*
                * 如果输入的子串长度小于整体的长度, 按比例豁免一部分, 减少分数
                */
                if (validCnt < validCntM) {
                    // For example, a 4-code query against a 6-code entry lowers the cost by 2 ×
                    // 0.875 = 1.75.
                    score += (double) (validCntM - validCnt) * -0.875;
                    logDebug((new StringBuilder()).append("after sub-string adjust: ").append(score)
                            .toString());
                }

                // Costs of maxCost or more are dropped. The rest map to 1 - cost/2.5, so cost 0
                // gives 1.0, cost 1.25 gives 0.5, and a cost below zero gives a score above 1.
                if (score < maxCost) {
                    score = 1.0D - (1.0D * score) / maxCost;
                    match = new PinyinMatch(matchString, score);
                    result.add(match);
                }
            }
        }
        Collections.sort(result, new Comparator() {

            public int compareMatches(PinyinMatch a, PinyinMatch b) {
                if (a.score > b.score) {
                    return -1;
                } else if (a.score < b.score) {
                    return 1;
                } else {
                    return 0;
                }
            }

            public int compare(Object obj, Object obj1) {
                return compareMatches((PinyinMatch) obj, (PinyinMatch) obj1);
            }

        });

        double stillCompareThreshold = minScore;
        // When the best score is below minScore, the threshold drops by step until it reaches that
        // score, so a top score of 0.5 moves it from 0.7 to 0.3. Kept scores are above zero, so at
        // most two steps are taken.
        if (stillMatchIfBelowThreshold && result.size() > 0) {
            double d = result.get(0).score;
            for (; d < stillCompareThreshold; stillCompareThreshold -= step)
                ;
        }

        /*
         * 排序后的列表分数降序, 去重后遇到低于阈值的即停止
         */
        for (Iterator i = result.iterator(); i.hasNext(); ) {
            PinyinMatch match = (PinyinMatch) i.next();
            // Texts already taken are skipped, ignoring case. Because the list is sorted, the
            // first score below the threshold ends the loop.
            if (!containsText(resultList, match.text)) {
                if (match.score >= stillCompareThreshold) {
                    resultList.add(match);
                    // maxResult -1 means no limit. The check runs after adding, so 0 still returns
                    // one match.
                    if (resultList.size() >= maxResult && maxResult != -1) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        return resultList;
    }

    private boolean containsText(List s, String matchString) {
        boolean contains = false;
        for (Iterator it = s.iterator(); it.hasNext();) {
            PinyinMatch match = (PinyinMatch) it.next();
            if (match.text.equalsIgnoreCase(matchString)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Counts only chars inside ChineseChecker's code range; raw letters from syllables without a
     * code are not counted.
     */
    public int countValidChars(String inputString) {
        int count = 0;

        for (int i = 0; i < inputString.length(); i++) {
            char ch = inputString.charAt(i);
            if (ChineseChecker.isInRange(ch)) {
                count++;
            }
        }
        return count;
    }

    private PinyinTrie getBucket(int i, boolean flag) {
        PinyinTrie bucket = null;
        // Counts below 0 or above 8 share bucket 9. With flag false, a missing bucket is returned
        // as null.
        if (i < 0 || i >= 9) {
            i = 9;
        }

        bucket = bucketTries[i];
        if (null == bucket && flag) {
            bucket = new PinyinTrie();
            bucketTries[i] = bucket;
        }

        return bucket;
    }

    private boolean addBucket(FuzzyMatcher matcher, int length, int bucket) {
        boolean added = false;
        PinyinTrie thisBucket = bucketTries[bucket];
        if (null != thisBucket) {
            // 按桶调整 maxCost
            double threshold;
            // Buckets no larger than the query length use maxCost; larger ones add a quarter per
            // extra code, so length 4 and bucket 6 give 2.5 + 0.5 = 3.0. The matcher keeps this
            // root and limit until the next call.
            if (bucket <= length) {
                threshold = maxCost;
            } else {
                threshold = maxCost - (bucket - length) * 1.0 * (-1.0) / 4;
            }
            matcher.setMaxCost(threshold);
            matcher.setRoot(thisBucket);
            added = true;
        }
        return added;
    }

    private Set collectCandidates(FuzzyMatcher matcher, String pinyinCodeString) {
        // Keeps buckets in order 0..9 and drops candidates that are equal under Candidate's
        // equals.
        Set pinyinSet = new LinkedHashSet();
        // String length counts every char, including raw letters, unlike countValidChars.
        int codeLength = pinyinCodeString.length();

        for (int selectedBucket = 0; selectedBucket <= 9; selectedBucket++) {
            if (addBucket(matcher, codeLength, selectedBucket)) {
                pinyinSet.addAll(matcher.search(pinyinCodeString).getCandidates());
            }
        }

        return pinyinSet;
    }

    // 调试输出已关闭
    private static void logDebug(String msg) {
    }

}
