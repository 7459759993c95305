/*
 * Resolves a word to its accepted form: plain words stand for themselves, and each variant group
 * maps its members to its first entry.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.List;

public class WordGroup {
	
	public ArrayList words;
	
	public ArrayList groups;
	
	public WordGroup() {
		words = new ArrayList();
		groups = new ArrayList();
	}
	
	public void clear() {
		words.clear();
		
		ArrayList gItem = null;
		for ( int i = 0; i < groups.size(); i++ ) {
			gItem = (ArrayList) groups.get(i);
			gItem.clear();
		}
		
		groups.clear();
	}

	public void addWords(List wordList) {
		words.addAll(wordList);
	}
	
	public void addGroup(List wordGroup) {
		ArrayList gItem = new ArrayList(wordGroup);
		groups.add(gItem);
	}
	
	/**
	 * Plain words are checked before groups, and the first group containing the word wins. With
	 * the group [New York, NYC], the word NYC gives New York; unknown words give "".
	 */
	public String resolveWord(String word) {
		
		if ( words.contains(word) ) {
			return word;
		}
		
		ArrayList gItem = null;
		for ( int i = 0; i < groups.size(); i++ ) {
			gItem = (ArrayList) groups.get(i);
			
			if ( gItem.size() > 0
					&& gItem.contains(word) ) {
				
				return (String) gItem.get(0);
			}
		}
		
		return "";
	}

}
