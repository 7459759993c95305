/*
 * Immutable pair of a pinyin code string and its text; the key places it in PinyinTrie, and
 * getValue returns the text as an Object.
 */
package cn.gardario.proguard;

/**
 * An indexed text under its pinyin code string.
 */
public class PinyinEntry {
	private final String key;
	private final String value;

	public PinyinEntry(String pinyinCode, String text) {
		this.key = pinyinCode;
		this.value = text;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
}
