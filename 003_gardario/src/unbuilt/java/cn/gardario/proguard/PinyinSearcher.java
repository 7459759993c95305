/*
 * Matches a Chinese query against registered words by their pinyin readings and returns the
 * closest words with normalised scores. addWord strips each name to characters in the range 一 to
 * 龥, encodes its pinyin and files it in a bucket by encoded length; syllableCounts keeps that
 * length per word. searchCandidates converts the query to one or more pinyin readings and searches
 * every filled bucket, with a distance cap that grows for longer words. It turns each distance
 * into a score and keeps the best-ranked words above a threshold.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PinyinSearcher {
	/**
	 * 最低分数比例0.75
	 */
	private final double minScore;
	/**
	 * With the default distanceScale of 2.5 this is 0.4, minScore is 0.3 and maxScore is 0.7; the
	 * constructor fixes all three, so later changes to distanceScale do not move them.
	 */
	private final double scoreStep;
	public final double maxScore;
	public double distanceScale = 2.5;
	/**
	 * 查询桶
	 */
	private final PinyinBucket rootBucket = new PinyinBucket();
	private final PinyinDictionary pinyinTable = DictionaryHolder.dictionary;
	private final ScoreWeights weights = new ScoreWeights(-0.25D, -1.0D, -0.125D, -0.5D);
	/**
	 * Ten slots: encoded lengths 0 to 8 use their own index, and slot 9 holds every length of 9 or
	 * more.
	 */
	private PinyinBucket[] buckets;
	/**
	 * Maps each stripped name to its encoded length; adding the same name again overwrites the
	 * count.
	 */
	private final HashMap syllableCounts;

	public PinyinSearcher() {
		minScore = 0.75/distanceScale;
		scoreStep = 1.0/distanceScale;
		maxScore = 1.0 - minScore;
		buckets = new PinyinBucket[10];
		syllableCounts = new HashMap();
	}

	public void addWord(String name, String pinyin) {
		// Characters outside 一 to 龥 are removed, so the key stored for the word can differ from
		// the name passed in.
		name = name.replaceAll("[^一-龥]", "");
		String pinyinWord = PinyinUtil.encodeText(pinyin);
		int numOfPinyinChar = countPinyinChars(pinyinWord);
		syllableCounts.put(name, Integer.valueOf(numOfPinyinChar));
		PinyinEntry wordEntry = new PinyinEntry(pinyinWord, name);
		PinyinBucket bucket = getBucket(numOfPinyinChar, true);
		bucket.add(wordEntry);
	}

	public List search(String pinyin) {
		return searchCandidates(pinyin, true, 5);
	}

	public List searchLimited(String pinyin, int limit) {
		return searchCandidates(pinyin, true, limit);
	}

	public List searchCandidates(String pinyin, boolean adjustScore, int limit) {
		List result = new ArrayList();
		// The query is stripped the same way as names, so a query made only of Latin letters or
		// digits returns an empty list.
		pinyin = pinyin.replaceAll("[^一-龥]", "");
		if (pinyin == null || pinyin.equals("")) {
			return result;
		}

		// One query may yield several readings; each is searched, and all candidates are pooled
		// before sorting.
		List pinyinList = PinyinConverter2.getInstance().toPinyinList(pinyin);
		for (int i = 0; i < pinyinList.size(); i++) {
			System.out.println("....:"+(String) pinyinList.get(i));
		}
		final List candidates = new ArrayList();
		log("query's pinyin list: " + pinyinList + " of " + pinyin);

		SearchSession session = new SearchSession(rootBucket, pinyinTable, weights, distanceScale);
		
		for (int i = 0; i < pinyinList.size(); i++) {
			String p = PinyinUtil.encodeText((String) pinyinList.get(i));
			log("before chunking pinyin: " + pinyinList.get(i));
			Set candidatesSet = collectCandidates(session, p);
			log("after chunking");
			int numOfPinyinChar = countPinyinChars(p);

			Iterator iterator = candidatesSet.iterator();
			while (iterator.hasNext()) {
				ScoredChunk chunk = (ScoredChunk) iterator.next();
				String word = chunk.getWord();
				double score = chunk.getScore();
				log(word + " @ " + score);
				int len = ((Integer) syllableCounts.get(word)).intValue();
				// When the query is shorter than the word, 0.875 is subtracted from the distance
				// for each missing unit: a word of length 4 matched by a query of length 2 loses
				// 1.75.
				if (numOfPinyinChar < len) {
					score += (len - numOfPinyinChar) * -0.875D;
					log("after sub-string adjust: " + score);
				}
				if (score < distanceScale) {
					// Distances below distanceScale become scores: a distance of 0.5 gives 1 -
					// 0.5/2.5 = 0.8, and a distance of 2.5 or more is dropped.
					score = 1.0D - 1.0D * score / distanceScale;
					ScoredWord sw = new ScoredWord(word, score);
					candidates.add(sw);
				}
			}
		}
		Collections.sort(candidates, new Comparator() {
			public int compareScores(ScoredWord s1, ScoredWord s2) {
				double d1 = s1.score;
				double d2 = s2.score;
				return d1 > d2 ? -1 : d1 < d2 ? 1 : 0;
			}
			public int compare(Object o1, Object o2) {
				return compareScores((ScoredWord) o1, (ScoredWord) o2);
			}
		});
		double threshold = maxScore;
		// The threshold starts at maxScore and drops by scoreStep until the best score reaches it,
		// so the top candidate always qualifies. A best score of 0.5 lowers 0.7 to 0.3; a best of
		// 0.2 lowers it to -0.1.
		if (adjustScore && candidates.size() > 0) {
			double max = ((ScoredWord) candidates.get(0)).score;
			while (max < threshold) {
				threshold -= scoreStep;
			}
		}
		// Because the list is sorted, the first score below the threshold ends the loop. Words
		// already taken are skipped case-insensitively, and a limit of -1 means no cap.
		for (Iterator it = candidates.iterator(); it.hasNext();) {
			ScoredWord c = (ScoredWord) it.next();
			if (!containsWord(result, c.text)) {
				if (c.score >= threshold) {
					result.add(c);
					if (result.size() >= limit && limit != -1) {
						break;
					}
				} else {
					break;
				}
			}
		}
		return result;
	}

	private boolean containsWord(List list, String w) {
		boolean result = false;
		for (Iterator it = list.iterator(); it.hasNext();) {
			ScoredWord word = (ScoredWord) it.next();
			if (word.text.equalsIgnoreCase(w)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Only characters that PinyinUtil.inRange accepts are counted, so other characters in the
	 * encoded text add nothing to the length.
	 */
	public int countPinyinChars(String word) {
		int cnt = 0;
		for (int i = 0; i < word.length(); i++) {
			if (PinyinUtil.inRange(word.charAt(i))) {
				cnt++;
			}
		}
		return cnt;
	}

	private PinyinBucket getBucket(int syllableCount, boolean create) {
		int index;
		if (syllableCount >= 0 && syllableCount < 9) {
			index = syllableCount;
		} else {
			index = 9;
		}
		PinyinBucket bucket = buckets[index];
		if (null == bucket && create) {
			bucket = new PinyinBucket();
			buckets[index] = bucket;
		}
		return bucket;
	}

	/**
	 * Buckets no longer than the query keep the cap at distanceScale. Each extra unit in a longer
	 * bucket adds 0.25, so a query of length 2 against bucket 4 allows 3.0. An empty slot returns
	 * false and leaves the session unchanged.
	 */
	private boolean applyBucket(SearchSession session, int currentSyllableCount, int bucketSyllableCount) {
		boolean changed = false;
		PinyinBucket bucket = buckets[bucketSyllableCount];
		if (null != bucket) {
			double syllableDistance;
			if (bucketSyllableCount <= currentSyllableCount) {
				syllableDistance = distanceScale;
			} else {
				syllableDistance = distanceScale - (bucketSyllableCount - currentSyllableCount) * -1.0D * 1.0D / 4D;
			}
			session.setMaxDistance(syllableDistance);
			session.setBucket(bucket);
			changed = true;
		}
		return changed;
	}

	/**
	 * 返回候选集合
	 */
	private Set collectCandidates(SearchSession session, String p) {
		Set candidatesSet = new LinkedHashSet();
		
		// Bucket caps are measured from the full string length of the encoded reading.
		int currentSyllableCount = p.length();
		
		// Every slot is tried; the LinkedHashSet keeps chunks in bucket order and drops those it
		// counts as equal.
		for (int i = 0; i <= 9; i++) {
			boolean changed = applyBucket(session, currentSyllableCount, i);
			if (changed) {
				SearchResult result = session.search(p);
				candidatesSet.addAll(result.getChunks());
			}
		}
		return candidatesSet;
	}

	private static void log(String s) {

	}
}
