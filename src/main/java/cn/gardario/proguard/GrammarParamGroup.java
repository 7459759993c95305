/*
 * Matches keyword maps against grammar rules and turns the first complete match into a semantic
 * frame. Adding a rule merges its parameter values into struct items kept by name, and word groups
 * registered per slot feed the same struct items while supplying synonyms at match time.
 * findMatchingRules scans rules from the last added to the first. matchWithReplacement first
 * retries a single keyword under other struct names in list order, so sortStructItems should run
 * after priorities are set. Rules stay until consumeRules or reset removes them.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GrammarParamGroup {
	
	public ArrayList items;
	
	private ConcurrentHashMap wordGroups;
	
	/**
	 * Struct items looked up by name; addParams and addStructParams create one only when the name
	 * is missing.
	 */
	private StructItemSortedList structItems;
	
	public GrammarParamGroup() {
		items = new ArrayList();
		wordGroups = new ConcurrentHashMap();
		structItems = new StructItemSortedList();
	}
	
	/**
	 * Rules added later are tried first by findMatchingRules.
	 */
	public void addItem(GrammarItem item) {
		
		items.add(item);
		
		addParams(item);
	}
	
	/**
	 * For every item whose tags and keywords match the given keywords,
	 * takes its param values back out of the struct items and drops the item.
	 * @param group
	 * @param keywords
	 */
	public void consumeRules(String group, ArrayList keywords) {
		
		// After a removal the index steps back, so the element that shifts into slot i is still
		// checked in the same call.
		synchronized (items) {
			for ( int i = 0; i < items.size(); i++ ) {
				GrammarItem item = (GrammarItem) items.get(i);
				
				// check keywords & tags count
				int kwCnt = 0;
				// All tags together count as one keyword and MESSAGE is not counted. Tags [t] with
				// keywords [A, MESSAGE] therefore need exactly two given keywords, e.g. [t, A].
				if ( item.tags != null && item.tags.size() > 0 ) {
					kwCnt++;
				}
				
				if ( item.keywords != null && item.keywords.size() > 0 ) {
					if ( item.keywords.contains("MESSAGE") ) {
						kwCnt += item.keywords.size() - 1;
					} else {
						kwCnt += item.keywords.size();
					}
				}
				
				if ( kwCnt != keywords.size() ) {
					continue;
				}
				
				boolean tagOK = true;
				// Any one tag present in keywords satisfies the tag check; a rule without tags
				// passes it.
				if ( item.tags != null && item.tags.size() > 0 ) {
					tagOK = false;
					for ( int j = 0; j < item.tags.size(); j++ ) {
						if ( keywords.contains(item.tags.get(j)) ) {
							tagOK = true;
							break;
						}
					}
				}
				
				boolean kwOK = true;
				if ( item.keywords != null && item.keywords.size() > 0 ) {
					String kw = null;
					for ( int j = 0; j < item.keywords.size(); j++ ) {
						kw = (String) item.keywords.get(j);
						if ( !"MESSAGE".equals(kw) ) {
							if ( !keywords.contains(kw) ) {
								kwOK = false;
								break;
							}
						}
					}
				}
				
				// Each parameter's value lists are flattened and their counts lowered through
				// appendParams. A value whose count drops out no longer appears in getStructText.
				if ( tagOK && kwOK ) {
					for ( int j = 0; j < item.paramNames.size(); j++ ) {
						String pName = (String) item.paramNames.get(j);
						ArrayList vListItem = (ArrayList) item.paramValues.get(j);
						
						ArrayList pValueList = new ArrayList();
						if ( vListItem != null && vListItem.size() > 0 ) {
							for ( int k = 0; k < vListItem.size(); k++ ) {
								pValueList.addAll((ArrayList) vListItem.get(k));
							}
							
						}
						
						structItems.appendParams(pName, pValueList);
					}
					
					items.remove(item);
					i--;
				}
			}
		}
		
	}
	
	/**
	 * This setter and the two below do nothing when no struct item has the given name.
	 */
	public void setItemEnabled(String tag, boolean enable) {
		StructItem sItem = structItems.findStructItem(tag);
		if ( sItem != null ) {
			// Enabled items are left out of getStructText. In findMatchingRules they let a slot
			// keep the raw word when the rule declares no parameter of that name and no word group
			// resolves the word.
			sItem.enabled = enable;
		}
	}
	
	public void setItemPriority(String tag, int priority) {
		StructItem sItem = structItems.findStructItem(tag);
		if ( sItem != null ) {
			// sortStructItems orders by descending priority. A negative value, the default, ends
			// or skips replacement in matchWithReplacement.
			sItem.priority = priority;
		}
	}
	
	public void setStructItemEnabled(String tag, boolean enable) {
		LogUtil.d("GrammarParamGroup", "setEnableStructItem: tag " + tag + ", enable " + enable);
		StructItem sItem = structItems.findStructItem(tag);
		if ( sItem != null ) {
			// A false value stops the replacement loop in matchWithReplacement at this item.
			sItem.structEnabled = enable;
		}
	}
	
	public void sortStructItems() {
		structItems.sortByPriority();
	}
	
	public boolean isItemEnabled(String tag) {
		StructItem sItem = structItems.findStructItem(tag);
		if ( sItem != null ) {
			return sItem.enabled;
		}
		
		return false;
	}
	
	/**
	 * add params in a grammar item to struct items
	 * @param curGrammarItem
	 */
	private void addParams(GrammarItem curGrammarItem) {
		
		// Each parameter reuses the struct item of the same name or creates a "param" item. Every
		// recorded value list is added, and StructItem.addValue skips values it already holds.
		StructItem sItem = null;
		for ( int i = 0; i < curGrammarItem.paramNames.size(); i++ ) {
			
			String pName = (String) curGrammarItem.paramNames.get(i);
			sItem = structItems.findStructItem(pName);
			ArrayList vListItem = (ArrayList) curGrammarItem.paramValues.get(i);
			
			if ( sItem == null ) {
				sItem = new StructItem("param", pName);
				
				if ( vListItem != null && vListItem.size() > 0 ) {
					for ( int j = 0; j < vListItem.size(); j++ ) {
						sItem.addValues((List) vListItem.get(j));
					}
				}
				
				structItems.addStructItem(sItem);
			} else {
				if ( vListItem != null && vListItem.size() > 0 ) {
					for ( int j = 0; j < vListItem.size(); j++ ) {
						sItem.addValues((List) vListItem.get(j));
					}
				}
			}
		}
		
	}
	
	/**
	 * Performs the same merge as addParams for a single value list; both word-group registrations
	 * use it.
	 */
	private void addStructParams(String name, List values) {
		StructItem sItem = structItems.findStructItem(name);
		
		if ( sItem == null ) {
			sItem = new StructItem("param", name, values);
			structItems.addStructItem(sItem);
		} else {
			sItem.addValues(values);
		}
	}
	
    /**
     * Returns the map's live key view, so later additions and reset show through it.
     */
    public Set getWordGroupKeys() {
    	return wordGroups.keySet();
    }
	
	public WordGroup getWordGroup(String word) {
		if ( wordGroups.containsKey(word) ) {
			return (WordGroup) wordGroups.get(word);
		}
		
		return null;
	}
	
	/**
	 * Plain words resolve to themselves in WordGroup.resolveWord, and repeated calls for one key
	 * extend the same group.
	 */
	public void addWordGroup(String key, List value) {
		
		if ( wordGroups.containsKey(key) ) {
			((WordGroup) wordGroups.get(key)).addWords(value);
		} else {
			WordGroup wGroup = new WordGroup();
			wGroup.addWords(value);
			
			wordGroups.put(key, wGroup);
		}
		
		addStructParams(key, value);
	}
	
	/**
	 * Returns true when the value is a plain word of the key's group or appears in one of its
	 * variant lists; an unknown key gives false.
	 */
	public boolean hasSynonym(String key, String value) {
		if ( wordGroups.containsKey(key) ) {
			WordGroup wGroup = (WordGroup) wordGroups.get(key);
			String word = wGroup.resolveWord(value);
			
			return ( word != null && !word.equals("") );
		}
		
		return false;
	}
	
	/**
	 * Each call adds one variant list whose first element becomes the canonical word, so [New
	 * York, NYC] resolves both words to New York.
	 */
	public void addWordGroupVariants(String key, List value) {
		
		if ( wordGroups.containsKey(key) ) {
			((WordGroup) wordGroups.get(key)).addGroup(value);
		} else {
			WordGroup wGroup = new WordGroup();
			wGroup.addGroup(value);
			
			wordGroups.put(key, wGroup);
		}
		
		addStructParams(key, value);
	}
	
	/**
	 * With exactly one keyword, first tries replacing it in the input by each
	 * struct item in list order, until an item with negative priority or a
	 * disabled struct is reached; the first replacement that matches wins.
	 * Otherwise matches the keywords as given.
	 * @param tag
	 * @param keywords
	 * @param input
	 * @param frames
	 */	
	public void matchWithReplacement(String tag, ConcurrentHashMap keywords, String input, ArrayList frames) {
		// Only a single-keyword map takes the replacement path. Any other size, or a keyword with
		// no struct item or with a negative priority, falls through to a plain match on the
		// original input.
		if ( keywords != null && keywords.size() == 1 ) {
			
			Iterator keysIt = keywords.keySet().iterator();
			String term = null;
			while ( keysIt.hasNext() ) {
				term = (String) keysIt.next();
				ArrayList termValue = (ArrayList) keywords.get(term);
				
				StructItem item = structItems.findStructItem(term);
				
				if ( item == null ) {
					continue;
				}
				
				if ( item.priority < 0 ) {
					continue;
				}
				
				// Relies on items being sorted by descending priority: the first negative priority
				// ends the loop, so an unsorted list can stop it early.
				int size = structItems.items.size();
				StructItem replacement = null;
				for ( int i = 0; i < size; i++ ) {
					replacement = (StructItem) structItems.items.get(i);
					
					ArrayList rFrames = new ArrayList();
					if ( replacement.priority < 0 ) {
						break;
					}
					
					if ( !replacement.structEnabled ) {
						break;
					}
					
					// The same words are mapped to the replacement name, and every occurrence of
					// the term in the input is replaced; replaceAll reads the term as a regular
					// expression.
					ConcurrentHashMap cloneKWs = new ConcurrentHashMap();
					cloneKWs.put(replacement.name, termValue);
					
					findMatchingRules(tag, cloneKWs, input.replaceAll(term, replacement.name), rFrames);
					if ( rFrames == null || rFrames.size() <= 0 ) {
						continue;
					}
					
					// The first replacement that yields a frame wins and skips the plain match
					// below; if none does, the original keywords are matched.
					frames.addAll(rFrames);
					
					return;
				}
			}
		}
		
		findMatchingRules(tag, keywords, input, frames);
	}
	
	/**
	 * Match keywords with the grammar items, from the last item to the first,
	 * and add the first complete matching frame to frames.
	 * @param	tag selects items carrying this tag; null or empty selects untagged items
	 * @param	keywords maps slot names to the words found in the input
	 * @param	input is user input text
	 * @param	frames receives the matching frame
	 **/
	public void findMatchingRules(String tag, ConcurrentHashMap keywords, String input, ArrayList frames) {
		
		synchronized (items) {
			GrammarItem item = null;
			for ( int i = items.size() - 1; i >= 0; i-- ) {
				item = (GrammarItem) items.get(i);
				
				// check tag
				if ( ( tag != null && !tag.equals("") ) && !item.tags.contains(tag) ) {
					continue;
				} else if ( ( tag == null || tag.equals("") ) && item.tags.size() > 0 ) {
					continue;
				}
				
				// check keywords
				// first check keywords in user input whether in rule
				boolean notMatch = false;
				String term = null;
				
				// The input keys and the rule's keywords must agree as sets, except MESSAGE, which
				// the rule may list without the input supplying it. Rule [city, MESSAGE] matches
				// input {city} and also input {city, MESSAGE}.
				Iterator keysIt = keywords.keySet().iterator();
				while (keysIt.hasNext()) {
					term = (String) keysIt.next();
					
					if ( !item.keywords.contains(term) ) {
						notMatch = true;
						break;
					}
				}
				
				if ( !notMatch ) {
					for ( int j = 0; j < item.keywords.size(); j++ ) {
						term = (String) item.keywords.get(j);
						if ( !"MESSAGE".equals(term) && !keywords.containsKey(term) ) {
							notMatch = true;
							break;
						}
					}
					
					if ( notMatch ) {
						continue;
					}
				} else {
					continue;
				}
				
				// find a matching rule
				SemanticFrame curFrame = new SemanticFrame();
				curFrame.pattern = item.label;
				curFrame.slotNames = new ArrayList(item.keywords);
				curFrame.rawText = input;
				
				String kw = null;
				boolean isEnabled = false;
				for (int j = 0; j < item.keywords.size(); j++) {
					kw = (String) item.keywords.get(j);
					
					if ( "MESSAGE".equals(kw) ) {
						continue;
					}
					
					isEnabled = false;
					StructItem sItem = structItems.findStructItem(kw);
					if ( sItem != null ) {
						isEnabled = sItem.enabled;
					}
					
					ArrayList<String> tmpList = (ArrayList<String>) keywords.get(kw);
					for (String tmpWord : tmpList) {
						
						// When the rule declares this parameter, every value list containing the
						// word adds a slot value whose canonical form is that list's first entry.
						// The word NYC in [New York, NYC] gives (city, NYC, New York); a word in
						// no list is dropped.
						int idx = item.paramNames.indexOf(kw);
						
						if ( idx >= 0 ) {
							ArrayList pValueList = (ArrayList) item.paramValues.get(idx);
							
							if ( pValueList != null && pValueList.size() > 0 ) {
								boolean isFinded = false;
								for ( Object enumListOrig : pValueList ) {
									ArrayList curPValueList = (ArrayList) enumListOrig;
									if ( curPValueList != null && curPValueList.contains(tmpWord) ) {
										curFrame.addSlotValue(kw, tmpWord, (String) curPValueList.get(0));
										isFinded = true;
									}
								}
								
								if ( !isFinded ) {
									continue;
								}
							}
							
							// An enabled struct item ends here whether or not a value was found.
							// Word groups and the raw word are reached only for disabled items or
							// for slots the rule declares no parameter for.
							if ( isEnabled ) {
								continue;
							}
						}
						
						if ( wordGroups.containsKey(kw) ) {
							WordGroup wGroup = (WordGroup) wordGroups.get(kw);
							String synWord = wGroup.resolveWord(tmpWord);
							
							if ( synWord != null && !synWord.equals("") ) {
								curFrame.addSlotValue(kw, tmpWord, synWord);
								continue;
							}
						}
						
						// The raw word is kept only for enabled items that reach this point, which
						// requires the rule to declare no parameter named kw.
						if ( isEnabled ) {
							curFrame.addSlotValue(kw, tmpWord, tmpWord);
						}
					}
				}
				
				// Incomplete frames are discarded and the scan moves on to earlier rules.
				if ( curFrame.isComplete() ) {
					frames.add(curFrame);
					
					return;
				}
			}
		}
	}
	
	public StructItemSortedList getStructItems() {
		return structItems;
	}
	
	public String getStructText() {
		return structItems.toText();
	}
	
	/**
	 * Empties every rule, word group and struct item before clearing the containers; TextUtil's
	 * normalization cache is not touched.
	 */
	public void reset() {
		GrammarItem item = null;
		for ( int i = 0; i < items.size(); i++ ) {
			item = (GrammarItem) items.get(i);
			
			item.reset();
		}
		

		items.clear();
		
		String key = null;
		WordGroup wGroup = null;
		Iterator keysIt = wordGroups.keySet().iterator();
		while (keysIt.hasNext()) {
			key = (String) keysIt.next();
			wGroup = (WordGroup) wordGroups.get(key);
			wGroup.clear();
		}
		
		wordGroups.clear();
		
		structItems.clear();
	}

}
