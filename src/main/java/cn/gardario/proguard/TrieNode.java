/*
 * Keeps a trie node's edges in two parallel arrays instead of a map, grown by exactly one slot per
 * new edge or value, so lookups are linear scans. child walks the trie one character at a time and
 * extends it on demand, and addValue attaches an entry at the node where its code ends. Being
 * Serializable, a whole trie can be written out from its root.
 */
package cn.gardario.proguard;

import java.io.Serializable;

/**
 * A node of the pinyin trie: branchChars[i] leads to children[i]; values are the entries whose
 * code ends here.
 */
public class TrieNode implements Serializable {
	public char[] branchChars = new char[0];
	public TrieNode[] children = new TrieNode[0];
	public PinyinEntry[] values = new PinyinEntry[0];

	/**
	 * Scans branchChars for c and returns the matching child. On a miss, returns null unless
	 * create is true; then both arrays are copied one longer, c and a fresh empty node go in the
	 * last slot, and that node is returned. The arrays stay parallel, so index i in one always
	 * pairs with index i in the other.
	 */
	TrieNode child(char c, boolean create) {
		for (int i = 0; i < branchChars.length; i++) {
			if (branchChars[i] == c) {
				return children[i];
			}
		}
		if (!create) {
			return null;
		}
		int n = branchChars.length;
		char[] chars = new char[n + 1];
		TrieNode[] nodes = new TrieNode[n + 1];
		System.arraycopy(branchChars, 0, chars, 0, n);
		System.arraycopy(children, 0, nodes, 0, n);
		chars[n] = c;
		nodes[n] = new TrieNode();
		branchChars = chars;
		children = nodes;
		return nodes[n];
	}

	/**
	 * Drops the entry if one with an equal getValue() is already stored, so the first entry for a
	 * value wins. Otherwise the array grows by one and the entry goes at the end, keeping
	 * insertion order.
	 */
	void addValue(PinyinEntry entry) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].getValue().equals(entry.getValue())) {
				return;
			}
		}
		PinyinEntry[] v = new PinyinEntry[values.length + 1];
		System.arraycopy(values, 0, v, 0, values.length);
		v[values.length] = entry;
		values = v;
	}
}
