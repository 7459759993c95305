/*
 * Builds the trie one key char per level; add and clear are synchronized with each other, but
 * rootNode is read directly.
 */
package cn.gardario.proguard;

import java.io.Serializable;

/**
 * A trie of pinyin code strings; FuzzyMatcher walks it from rootNode.
 */
public class PinyinTrie implements Serializable {
	public TrieNode rootNode = new TrieNode();

	public synchronized void add(PinyinEntry entry) {
		TrieNode node = rootNode;
		String key = entry.getKey();
		for (int i = 0; i < key.length(); i++) {
			node = node.child(key.charAt(i), true);
		}
		// An empty key stores the entry at the root.
		node.addValue(entry);
	}

	public synchronized void clear() {
		rootNode = new TrieNode();
	}
}
