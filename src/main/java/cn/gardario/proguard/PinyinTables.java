/*
 * One shared PinyinTable instance; its end bound 0x218 is exclusive.
 */
package cn.gardario.proguard;

public class PinyinTables {
	/**
	 * The codes of ChineseChecker: EMPTY_CODE and the initials take 0x200..0x217.
	 */
	public static final PinyinTable DEFAULT = new PinyinTable('\u0200', '\u0218');
}
