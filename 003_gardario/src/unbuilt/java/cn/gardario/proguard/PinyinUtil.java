/*
 * Encodes pinyin as compact character codes, so spelled text can be compared character by
 * character. Each syllable is split into an initial and a final, and each part becomes one char
 * from a contiguous range starting at 512. The static initializer fills the code tables and fuzzy
 * pairs once; after that encodeText, inRange and areFuzzy only read them. toCode shifts characters
 * that have no spelling into a separate range.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PinyinUtil {
	/**
	 * Holds codes for initials and finals alike; encodeSyllable looks up both parts here.
	 */
	private final static Map<String, Character> initialsToCode = new HashMap<String, Character>(
			76);
	private final static Map<Character, String> codeToInitial = new HashMap<Character, String>(
			76);
	/**
	 * Maps a code to the codes counted as sound-alikes, stored in both directions.
	 */
	private final static Map<Character, ArrayList<Character>> fuzzyPairs = new HashMap<Character, ArrayList<Character>>(
			35);

	/**
	 * Whole syllables that have no initial consonant.
	 */
	private final static Set<String> validSyllables = new HashSet<String>(14);

	private final static Character toneOffset = (char) 1024;

	private final static Character initialBase = (char) 512;

	private final static Character limitCode;

	private final static Character emptyInitial;

	private final static Character initialStart;

	private final static Character initialEnd;

	private final static Character finalStart;

	private final static Character finalEnd;

	private static Map syllableCache = new HashMap();

	static {
		// The order fixes the codes: empty initial 512, b 513 through w 535, then a 536 through
		// iong 568, so limitCode is 569.
		initialStart = initialBase;
		emptyInitial = initialStart;
		initialEnd = buildInitials(1 + emptyInitial);
		finalStart = initialEnd;
		finalEnd = buildFinals(finalStart);
		limitCode = finalEnd;
		initFuzzyPairs();
	}

	/**
	 * True for 512 up to 568, the empty initial included.
	 */
	public static boolean inRange(char x) {
		return ((x >= initialBase) && (x < limitCode));
	}

	/**
	 * Registers 23 initials from start and returns the next free code, so the finals follow
	 * without a gap; the pairs come after registration because addFuzzyPair looks codes up.
	 */
	private static Character buildInitials(int start) {
		int index = start;

		registerCode("b", index++);
		registerCode("p", index++);
		registerCode("m", index++);
		registerCode("f", index++);
		registerCode("d", index++);
		registerCode("t", index++);
		registerCode("n", index++);
		registerCode("l", index++);
		registerCode("g", index++);
		registerCode("k", index++);
		registerCode("h", index++);
		registerCode("j", index++);
		registerCode("q", index++);
		registerCode("x", index++);
		registerCode("zh", index++);
		registerCode("ch", index++);
		registerCode("sh", index++);
		registerCode("r", index++);
		registerCode("z", index++);
		registerCode("c", index++);
		registerCode("s", index++);
		registerCode("y", index++);
		registerCode("w", index++);

		// l, n and r form a cycle, so the list for l ends up holding both n and r.
		addFuzzyPair("l", "n");
		addFuzzyPair("r", "l");
		addFuzzyPair("n", "r");
		addFuzzyPair("f", "h");
		addFuzzyPair("z", "zh");
		addFuzzyPair("c", "ch");
		addFuzzyPair("s", "sh");

		return (char) index;
	}

	/**
	 * Registers 33 finals; with start 536 the returned end is 569.
	 */
	private static Character buildFinals(int start) {
		int index = start;

		registerCode("a", index++);
		registerCode("o", index++);
		registerCode("e", index++);
		registerCode("i", index++);
		registerCode("u", index++);
		registerCode("v", index++);

		registerCode("ai", index++);
		registerCode("ei", index++);
		registerCode("ui", index++);
		registerCode("ao", index++);
		registerCode("ou", index++);
		registerCode("iu", index++);
		registerCode("ie", index++);
		registerCode("ue", index++);
		registerCode("er", index++);

		registerCode("an", index++);
		registerCode("en", index++);
		registerCode("in", index++);
		registerCode("un", index++);
		registerCode("ang", index++);
		registerCode("eng", index++);
		registerCode("ing", index++);
		registerCode("ong", index++);

		registerCode("ia", index++);
		registerCode("ua", index++);
		registerCode("uo", index++);

		registerCode("uai", index++);
		registerCode("iao", index++);

		registerCode("ian", index++);
		registerCode("iang", index++);
		registerCode("uan", index++);
		registerCode("uang", index++);
		registerCode("iong", index++);

		addFuzzyPair("an", "ang");
		addFuzzyPair("ian", "iang");
		addFuzzyPair("uan", "uang");
		addFuzzyPair("en", "eng");
		addFuzzyPair("in", "ing");
		addFuzzyPair("ong", "iong");

		return (char) index;
	}

	private static void registerCode(String key, int value) {
		Character character = Character.valueOf((char) value);
		initialsToCode.put(key, character);
		codeToInitial.put(character, key);
	}

	/**
	 * Both keys must already be registered; for example l/n adds 520 to the list of 519 and 519 to
	 * the list of 520.
	 */
	private static void addFuzzyPair(String left, String right) {
		Character first = (Character) initialsToCode.get(left);
		Character second = (Character) initialsToCode.get(right);

		ArrayList fuzzyItems = (ArrayList) fuzzyPairs.get(first);
		if (null == fuzzyItems) {
			fuzzyItems = new ArrayList();
			fuzzyPairs.put(first, fuzzyItems);
		}
		fuzzyItems.add(second);

		fuzzyItems = (ArrayList) fuzzyPairs.get(second);
		if (null == fuzzyItems) {
			fuzzyItems = new ArrayList();
			fuzzyPairs.put(second, fuzzyItems);
		}
		fuzzyItems.add(first);
	}

	/**
	 * Adds 1024, so any char below 64512 lands at 1024 or above, clear of the pinyin codes.
	 */
	public static Character toCode(char c) {
		return Character.valueOf((char) (c + toneOffset));
	}

	/**
	 * Equal codes count as fuzzy only when listed as a pair, and none are.
	 */
	public static boolean areFuzzy(char a, char b) {
		ArrayList matched = fuzzyPairs.get(a);

		return ((null != matched) && (matched.contains(b)));
	}

	/**
	 * Lower-cases, splits on single spaces and joins the syllable codes with no separator: "Zhang
	 * San" becomes the chars 527, 555, 533, 551.
	 */
	public static String encodeText(String text) {
		text = text.toLowerCase();
		String[] words = text.split(" ");
		StringBuilder buffer = new StringBuilder();
		for (String word : words) {
			buffer.append(encodeSyllable(word));
		}
		return buffer.toString();
	}

	/**
	 * Returns {initial, final}. The initial is empty only for a syllable listed in validSyllables;
	 * otherwise it is the first letter, or the first two for zh/ch/sh, so "shi" gives "sh" and
	 * "i".
	 */
	private static String[] splitInitialFinal(String pinyin) {
		String[] initialsAndFinal = new String[2];
		// 拼音为空时直接返回
		if (pinyin == null || pinyin.equals("")) {
			return initialsAndFinal;
		}
		// 设置一个计数，当拼音不是零声母时才计数。
		int offset = 1;
		if (isZeroInitial(pinyin)) {
			offset = 0;
			initialsAndFinal[0] = "";
		} else {
			if (pinyin.startsWith("zh")) {
				offset = 2;
			} else if (pinyin.startsWith("ch")) {
				offset = 2;
			} else if (pinyin.startsWith("sh")) {
				offset = 2;
			}
			initialsAndFinal[0] = pinyin.substring(0, offset);
		}
		initialsAndFinal[1] = pinyin.substring(offset);
		return initialsAndFinal;
	}

	/**
	 * A part with no code is appended as plain letters, so the output can mix codes and text;
	 * "ang" gives 512 then 555.
	 */
	protected static String encodeSyllable(String pinyin) {
		StringBuilder builder = new StringBuilder();
		String[] initialsAndFinal = splitInitialFinal(pinyin);

		if ("".equals(initialsAndFinal[0])) {
			builder.append(emptyInitial);
		} else {
			Object code = (Character) initialsToCode.get(initialsAndFinal[0]);
			if (null != code)
				builder.append(code);
			else {
				builder.append(initialsAndFinal[0]);
			}
		}

		String finals = initialsAndFinal[1];
		Object code = (Character) initialsToCode.get(finals);
		if (null != code)
			builder.append(code);
		else {
			builder.append(finals);
		}

		return builder.toString();
	}

	/**
	 * Fills validSyllables with the zero-initial syllables that splitInitialFinal checks.
	 */
	private static void initFuzzyPairs() {
		validSyllables.add("a");
		validSyllables.add("ai");
		validSyllables.add("an");
		validSyllables.add("ang");
		validSyllables.add("ao");
		validSyllables.add("e");
		validSyllables.add("en");
		validSyllables.add("er");
		validSyllables.add("o");
		validSyllables.add("ou");
	}

	private static boolean isZeroInitial(String finals) {
		return validSyllables.contains(finals);
	}
}
