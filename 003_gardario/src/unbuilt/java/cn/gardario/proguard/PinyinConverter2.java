/*
 * A single shared instance converts text to pinyin: after full-width forms are folded to ASCII,
 * each character gets its first spelling from PinyinConverter, and the per-character lists are
 * combined by cross product into space-separated strings.
 */
package cn.gardario.proguard;

import cn.gardario.common.PinyinConverter;

import java.util.ArrayList;

public class PinyinConverter2 {
	private static PinyinConverter2 instance = new PinyinConverter2();

	private PinyinConverter2() {
	}

	public static PinyinConverter2 getInstance() {
		return instance;
	}

	private ArrayList<String> removeDuplicates(String[] spellings) {

		ArrayList res = new ArrayList();
		for(String spelling:spellings)
			if(!res.contains(spelling))
				res.add(spelling);
		
		return res;
	}
	/**
	 * Only the first spelling is kept, so spellAll yields one string for each non-empty input.
	 */
	private ArrayList<String> spellingsOf(char c) {
		String []spellings=new String[1];
		spellings[0] = PinyinConverter.getWordSpell1(String.valueOf(c))[0];
		ArrayList res = null != spellings && 0 != spellings.length ? this.removeDuplicates(spellings) : new ArrayList();
		if(0==res.size())
			res.add(String.valueOf(PinyinUtil.toCode(c)));
		return res;
	}

	/**
	 * A null, empty or all-blank value gives an empty list; "张三" with spellings zhang and san
	 * gives ["zhang san"].
	 */
	public ArrayList spellAll(String value) {
		ArrayList res = new ArrayList();
		String target = null != value ? toHalfWidth(value.trim()) : null;
		if (null != target && target.length() > 0) {
			this.appendAll(res, this.spellingsOf(target.charAt(0)));
			for (int i = 1; i < target.length(); ++i)
				res = this.crossProduct(res, this.spellingsOf(target.charAt(i)));
		}
		return res;
	}

	private void appendAll(ArrayList<String> res, ArrayList<String> value) {
		if (null != res && null != value) {
			for (String v : value)
				res.add(v);
		}
	}

	/**
	 * Every left entry is joined to every right entry with one space, so sizes m and n give m×n
	 * strings.
	 */
	private ArrayList<String> crossProduct(ArrayList<String> left,
			ArrayList<String> right) {
		ArrayList res = new ArrayList();
		for (String l : left) {
			for (String r : right) {
				StringBuilder sublist = new StringBuilder();
				sublist.append(l);
				sublist.append(' ');
				sublist.append(r);
				res.add(sublist.toString());
			}
		}
		return res;
	}

	/**
	 * Maps the ideographic space to ' ' and full-width ASCII forms to ASCII by subtracting 65248:
	 * 'Ａ' (65313) becomes 'A' (65); src must not be null.
	 */
	public static String toHalfWidth(String src) {
		char[] c = src.toCharArray();
		for (int i = 0; i < c.length; ++i) {
			if (c[i] == 12288) {
				c[i] = ' ';
			} else if ((c[i] > 65280) && (c[i] <= 65374))
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}
}
