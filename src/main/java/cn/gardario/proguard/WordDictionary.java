/*
 * Matches the start of a name against a fixed word list through one eagerly built shared instance.
 * findPrefixes checks every listed word and returns all that match, in list order, so the caller
 * can strip each one and search by the rest.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.List;

/**
 * Words that start a name: surnames, so that a contact is also found by the rest of the name
 * (e.g. "小明" of "张小明").
 */
public class WordDictionary {
	/**
	 * Two-character entries come first and, because the scan never stops early, list order is also
	 * the order of the result.
	 */
	private static final String[] WORDS = { "欧阳", "司马", "诸葛", "上官", "东方", "慕容", "王", "李", "张",
			"刘", "陈", "杨", "黄", "赵", "吴", "周", "徐", "孙", "马", "朱", "胡", "郭", "何", "高", "林", "罗",
			"郑", "梁", "谢", "宋", "唐", "许", "韩", "冯", "邓", "曹", "彭", "曾", "肖", "田", "董", "袁", "潘",
			"于", "蒋", "蔡", "余", "杜", "叶", "程", "苏", "魏", "吕", "丁", "任", "沈", "姚", "卢", "姜", "崔",
			"钟", "谭", "陆", "汪", "范", "金", "石", "廖", "贾", "夏", "韦", "方", "白", "邹", "孟", "熊", "秦",
			"邱", "江", "尹", "薛", "闫", "段", "雷", "侯", "龙", "史", "陶", "黎", "贺", "顾", "毛", "郝", "龚",
			"邵", "万", "钱", "严", "覃", "武", "戴", "莫", "孔", "向", "汤" };

	private static final WordDictionary INSTANCE = new WordDictionary();

	public static WordDictionary getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns a new list each call, empty rather than null when nothing matches, e.g. "李先生" gives
	 * ["李"] and "欧阳先生" gives ["欧阳"]. A null word throws NullPointerException from startsWith.
	 */
	public List<String> findPrefixes(String word) {
		List<String> prefixes = new ArrayList<String>();
		for (String w : WORDS) {
			if (word.startsWith(w)) {
				prefixes.add(w);
			}
		}
		return prefixes;
	}
}
