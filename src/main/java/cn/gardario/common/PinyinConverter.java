/*
 * spell builds every spelling in parallel as a list of builders that each polyphonic char
 * multiplies. Chars with no reading collect into one lowercase run, which is flushed as a syllable
 * at whitespace, before the next Chinese char and at the end. readings asks pinyin4j with the
 * shared FORMAT and drops duplicates. getNameSpell keeps only the first spelling, and the two
 * array methods return them all.
 */
package cn.gardario.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Chinese text to pinyin: syllables in lower case without tones, separated by spaces; a run of
 * other chars stays one syllable. The conversion is pinyin4j's.
 */
public class PinyinConverter {

	// a spelling list holds at most this many readings of polyphonic chars
	private static final int MAX_SPELLS = 8;

	/**
	 * Set once in the static block to lowercase without tone marks, with ü written as v.
	 */
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * The table comes with pinyin4j; a given stream is only closed.
	 */
	public static void init(InputStream inputStream) {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static String getNameSpell(String text) {
		String[] spells = getNameSpell1(text);
		return spells.length > 0 ? spells[0] : "";
	}

	public static String[] getNameSpell1(String text) {
		return spell(text);
	}

	public static String[] getWordSpell1(String text) {
		return spell(text);
	}

	/**
	 * The first spelling takes every char's first reading; the others vary polyphonic chars.
	 */
	private static String[] spell(String text) {
		List<StringBuilder> spells = new ArrayList<StringBuilder>();
		spells.add(new StringBuilder());
		// Null text gives one empty spelling; the list made above is discarded.
		if (text == null) {
			return new String[] { "" };
		}
		StringBuilder other = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String[] readings = readings(c);
			if (readings == null) {
				// Whitespace only ends the pending run and adds nothing itself, so "ab cd" and "ab
				// cd" give the same syllables.
				if (!Character.isWhitespace(c)) {
					other.append(Character.toLowerCase(c));
				} else {
					appendSyllable(spells, other.toString());
					other.setLength(0);
				}
				continue;
			}
			// The pending run is flushed before the char, so its syllable keeps its place in every
			// spelling.
			appendSyllable(spells, other.toString());
			other.setLength(0);
			List<StringBuilder> next = new ArrayList<StringBuilder>();
			// Looping over readings on the outside keeps every first-reading spelling at the
			// front, so spells[0] uses the first reading of every char.
			for (String reading : readings) {
				for (StringBuilder sb : spells) {
					// The first reading is always added to every spelling and other readings only
					// while fewer than MAX_SPELLS exist, so the list never grows beyond it; two
					// spellings and a char with readings x and y give [s0 x, s1 x, s0 y, s1 y].
					if (next.size() >= MAX_SPELLS && reading != readings[0]) {
						break;
					}
					StringBuilder n = new StringBuilder(sb);
					if (n.length() > 0) {
						n.append(' ');
					}
					next.add(n.append(reading));
				}
			}
			spells = next;
		}
		appendSyllable(spells, other.toString());
		String[] result = new String[spells.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = spells.get(i).toString();
		}
		return result;
	}

	private static void appendSyllable(List<StringBuilder> spells, String syllable) {
		// Empty runs are skipped, so repeated spaces add no empty syllable.
		if (syllable.length() == 0) {
			return;
		}
		for (StringBuilder sb : spells) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(syllable);
		}
	}

	/**
	 * Distinct readings of a Chinese char, or null for any other char.
	 */
	private static String[] readings(char c) {
		try {
			String[] all = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			if (all == null || all.length == 0) {
				return null;
			}
			List<String> distinct = new ArrayList<String>();
			for (String s : all) {
				// Dropping tones can turn two readings into the same string; keeping one avoids
				// duplicate spellings.
				if (!distinct.contains(s)) {
					distinct.add(s);
				}
			}
			return distinct.toArray(new String[distinct.size()]);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			return null;
		}
	}
}
