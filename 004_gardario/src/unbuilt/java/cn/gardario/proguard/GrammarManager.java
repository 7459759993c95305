/*
 * Keeps grammar rules, per-slot vocabularies (WordGroup) and a StructItemTable of parameter items,
 * and turns tagged slot values into SemanticResult objects. addRule registers a rule's slot values
 * in the table. addSlotValues and addSlotGroup fill both the vocabulary map and the table.
 * resolveRules moves the values of rules that fit a tag list into the table and drops those rules.
 * matchSlots and collectMatches search the remaining rules for one whose slots the input fills.
 * resolveRules and collectMatches lock the rules list, and reset empties all three stores.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GrammarManager {

	/**
	 * Kept in the order added; collectMatches scans it from the end, so a later rule is tried
	 * before an earlier one.
	 */
	public ArrayList rules;
	/**
	 * Slot name to WordGroup; collectMatches uses it to map a raw slot value to its group's first
	 * word.
	 */
	private ConcurrentHashMap slotGroups;
	private StructItemTable grammarTable;

	public GrammarManager() {
		rules = new ArrayList();
		slotGroups = new ConcurrentHashMap();
		grammarTable = new StructItemTable();
	}

	public void addRule(GrammarRule rule) {
		rules.add(rule);
		addRuleParams(rule);
	}

	/**
	 * A rule fits when its tag count j equals the list size and its tags are present. j is 1 for a
	 * non-empty includedTags, plus the size of excludedTags, less one if that list holds MESSAGE.
	 * Example: includedTags [A] and excludedTags [CITY, MESSAGE] give j = 1 + 2 - 1 = 2, so the
	 * list [A, CITY] fits.
	 */
	public void resolveRules(String s, ArrayList arraylist) {
		GrammarRule rule;
		int i;
		String s1;
		ArrayList arraylist1;
		synchronized (rules) {
			for (i = 0; i < rules.size(); i++) {
				rule = (GrammarRule) rules.get(i);
				int j = 0;
				if (rule.includedTags != null && rule.includedTags.size() > 0)
					j++;
				if (rule.excludedTags != null && rule.excludedTags.size() > 0) {
					if (rule.excludedTags.contains("MESSAGE"))
						j += -1 + rule.excludedTags.size();
					else
						j += rule.excludedTags.size();
				}
				if (j == arraylist.size()) {
					boolean flag = true;
					if (rule.includedTags != null
							&& rule.includedTags.size() > 0) {
						flag = false;
						int i2 = 0;
						do {
							if (i2 >= rule.includedTags.size())
								break;
							if (arraylist.contains(rule.includedTags.get(i2))) {
								flag = true;
								break;
							}
							i2++;
						} while (true);
					}
					boolean flag1 = true;
					if (rule.excludedTags != null
							&& rule.excludedTags.size() > 0) {
						for (int j2 = 0; j2 < rule.excludedTags.size(); j2++) {
							String s2 = (String) rule.excludedTags.get(j2);
							if (!"MESSAGE".equals(s2) && !arraylist.contains(s2))
								flag1 = false;
						}
					}
					if (flag && flag1) {
						// Each slot's value groups are merged into one new list before they go to
						// the table.
						for (int k2 = 0; k2 < rule.slotNames.size(); k2++) {
							s1 = (String) rule.slotNames.get(k2);
							arraylist1 = (ArrayList) rule.slotValues.get(k2);
							ArrayList arraylist2 = new ArrayList();
							if (arraylist1 != null && arraylist1.size() > 0) {
								Iterator iterator = arraylist1.iterator();
								do {
									if (!iterator.hasNext())
										break;
									ArrayList arraylist4 = (ArrayList) iterator
											.next();
									arraylist2.addAll(arraylist4);
								} while (true);
							}
							grammarTable.addValues(s1, arraylist2);
						}
						// A fitted rule leaves the list, so later resolveRules and collectMatches
						// calls no longer see it.
						rules.remove(rule);
						// the next rule has moved into this index
						i--;
					}
				}
			}
		}
	}

	/**
	 * This setter and the ones below find the item by tag and do nothing when no item has that
	 * tag.
	 */
	public void setItemSelected(String s, boolean flag) {
		StructItem structitem = grammarTable.findItem(s);
		if (structitem != null)
			structitem.selected = flag;
	}

	public void setItemPriority(String s, int i) {
		StructItem structitem = grammarTable.findItem(s);
		if (structitem != null)
			structitem.priority = i;
	}

	public void setStructItemEnabled(String s, boolean flag) {
		LogUtil.d("GrammarParamGroup",
				(new StringBuilder()).append("setEnableStructItem: tag ")
						.append(s).append(", enable ").append(flag).toString());
		StructItem structitem = grammarTable.findItem(s);
		if (structitem != null)
			structitem.enabled = flag;
	}

	public void clearItems() {
		grammarTable.clear();
	}

	public boolean isItemSelected(String s) {
		boolean flag = false;
		StructItem structitem = grammarTable.findItem(s);
		if (structitem != null)
			flag = structitem.selected;
		return flag;
	}

	/**
	 * Creates a "param" item the first time a slot name is seen; new or not, each of the slot's
	 * value groups is passed to addValues one at a time.
	 */
	private void addRuleParams(GrammarRule grammarrule) {
		for (int i = 0; i < grammarrule.slotNames.size(); i++) {
			String s = (String) grammarrule.slotNames.get(i);
			StructItem structitem = grammarTable.findItem(s);
			ArrayList arraylist = (ArrayList) grammarrule.slotValues.get(i);
			if (structitem == null) {
				structitem = new StructItem("param", s);
				if (arraylist != null && arraylist.size() > 0) {
					for (int j = 0; j < arraylist.size(); j++)
						structitem.addValues((List) arraylist.get(j));

				}
				grammarTable.addItem(structitem);
				continue;
			}
			if (arraylist != null && arraylist.size() > 0) {
				for (int k = 0; k < arraylist.size(); k++)
					structitem.addValues((List) arraylist.get(k));

			}
		}

	}

	private void addItemParams(String s, List list) {
		StructItem structitem = grammarTable.findItem(s);
		if (structitem == null) {
			structitem = new StructItem("param", s, list);
			grammarTable.addItem(structitem);
		} else {
			structitem.addValues(list);
		}
	}

	public Set getSlotNames() {
		return slotGroups.keySet();
	}

	public WordGroup getSlotGroup(String s) {
		WordGroup wordgroup = null;
		if (slotGroups.containsKey(s))
			wordgroup = (WordGroup) slotGroups.get(s);
		return wordgroup;
	}

	/**
	 * Adds the list as loose words, which findWord maps to themselves, and also registers it with
	 * the parameter table.
	 */
	public void addSlotValues(String s, List list) {
		if (slotGroups.containsKey(s)) {
			((WordGroup) slotGroups.get(s)).addWords(list);
		} else {
			WordGroup wordgroup = new WordGroup();
			wordgroup.addWords(list);
			slotGroups.put(s, wordgroup);
		}
		addItemParams(s, list);
	}

	public boolean containsSlotValue(String s, String s1) {
		boolean flag = false;
		if (slotGroups.containsKey(s)) {
			String s2 = ((WordGroup) slotGroups.get(s)).findWord(s1);
			if (s2 != null && !s2.equals(""))
				flag = true;
		}
		return flag;
	}

	/**
	 * Adds the list as one synonym group, whose first element is what findWord returns for any
	 * member; also registers it with the parameter table.
	 */
	public void addSlotGroup(String s, List list) {
		if (slotGroups.containsKey(s)) {
			((WordGroup) slotGroups.get(s)).addGroup(list);
		} else {
			WordGroup wordgroup = new WordGroup();
			wordgroup.addGroup(list);
			slotGroups.put(s, wordgroup);
		}
		addItemParams(s, list);
	}

	/**
	 * Used only when the input has exactly one slot and that slot's item has a non-negative
	 * priority. The slot is then retried under each table item's tag in table order, stopping at
	 * the first item that is disabled or has a negative priority. The first retry that yields
	 * results is used; otherwise the original input goes to collectMatches.
	 */
	public void matchSlots(String s, ConcurrentHashMap concurrenthashmap,
			String s1, ArrayList arraylist) {
		if (concurrenthashmap != null && concurrenthashmap.size() == 1) {
			Iterator iterator = concurrenthashmap.keySet().iterator();
			do {
				if (!iterator.hasNext())
					break;
				String s2 = (String) iterator.next();
				ArrayList arraylist1 = (ArrayList) concurrenthashmap.get(s2);
				StructItem structitem = grammarTable.findItem(s2);
				if (structitem != null && structitem.priority >= 0) {
					int i = 0;
					do {
						if (i >= grammarTable.items.size())
							break;
						StructItem structitem1 = (StructItem) grammarTable.items.get(i);
						ArrayList arraylist2 = new ArrayList();
						if (structitem1.priority < 0 || !structitem1.enabled)
							break;
						ConcurrentHashMap concurrenthashmap1 = new ConcurrentHashMap();
						concurrenthashmap1.put(structitem1.tag, arraylist1);
						// replaceAll reads s2 as a regular expression and rewrites each match in
						// the template to the item's tag, so the template and the one-key map name
						// the same slot.
						collectMatches(
								s,
								concurrenthashmap1,
								s1.replaceAll(s2, structitem1.tag),
								arraylist2);
						if (arraylist2 != null && arraylist2.size() > 0) {
							arraylist.addAll(arraylist2);
							return;
						}
						i++;
					} while (true);
				}
			} while (true);
		}
		collectMatches(s, concurrenthashmap, s1, arraylist);
	}

	/**
	 * Adds at most one result: from the first rule, scanning last to first, whose result
	 * isComplete. A non-empty s must be among the rule's included tags; with null or empty s, only
	 * rules with no included tags qualify.
	 */
	public void collectMatches(String s, ConcurrentHashMap concurrenthashmap,
			String s1, ArrayList arraylist) {
		synchronized (rules) {
			for (int i = -1 + rules.size(); i >= 0; i--) {
				GrammarRule rule = (GrammarRule) rules.get(i);
				if ((s != null && !s.equals("")
						&& !rule.includedTags.contains(s)
						|| ((s == null || s.equals("")) && rule.includedTags
								.size() > 0)) == false) {
					boolean flag1 = false;
					// flag1 marks a mismatch: a map key the rule lacks, or a non-MESSAGE rule tag
					// the map lacks. So an empty map fits only rules whose excluded tags are empty
					// or just MESSAGE.
					Iterator iterator = concurrenthashmap.keySet().iterator();
					do {
						if (!iterator.hasNext())
							break;
						String s2 = (String) iterator.next();
						if (!rule.excludedTags.contains(s2)) {
							flag1 = true;
							break;
						}
					} while (true);
					if (!flag1) {
						int j = 0;
						do {
							if (j >= rule.excludedTags.size())
								break;
							String s3 = (String) rule.excludedTags.get(j);
							if (!"MESSAGE".equals(s3)
									&& !concurrenthashmap.containsKey(s3)) {
								flag1 = true;
								break;
							}
							j++;
						} while (true);
						if (!flag1) {
							SemanticResult semanticresult = new SemanticResult();
							semanticresult.service = rule.tag;
							semanticresult.slotNames = new ArrayList(
									rule.excludedTags);
							semanticresult.template = s1;
							for (int k = 0; k < rule.excludedTags.size(); k++) {
								String s4 = (String) rule.excludedTags.get(k);
								if ("MESSAGE".equals(s4))
									continue;
								StructItem structitem = null;
								structitem = grammarTable.findItem(s4);
								// flag2 is the slot item's selected flag; a selected slot may keep
								// a value that no vocabulary knows.
								boolean flag2 = false;
								if (structitem != null)
									flag2 = structitem.selected;
								Iterator iterator1 = ((ArrayList) concurrenthashmap
										.get(s4)).iterator();
								do {
									if (!iterator1.hasNext())
										break;
									String s5 = (String) iterator1.next();
									boolean flag3 = false;
									// If the rule has value groups for this slot, the value must
									// be in at least one of them. Each group that holds it adds
									// the value, with that group's first element as the normal
									// form; a value in none of them is skipped.
									int l = rule.slotNames.indexOf(s4);
									if (l >= 0) {
										ArrayList arraylist1 = (ArrayList) rule.slotValues
												.get(l);
										if (arraylist1 != null
												&& arraylist1.size() > 0) {
											Iterator iterator2 = arraylist1
													.iterator();
											do {
												if (!iterator2.hasNext())
													break;
												ArrayList arraylist2 = (ArrayList) iterator2
														.next();
												if (arraylist2 != null
														&& arraylist2
																.contains(s5)) {
													semanticresult.addValue(s4,
															s5,
															(String) arraylist2
																	.get(0));
													flag3 = true;
												}
											} while (true);
											if (!flag3)
												continue;
										}
										// A selected slot that the rule names stops here, so
										// slotGroups is not consulted; if the rule has no groups
										// for that slot, the value is not added at all.
										if (flag2)
											continue;
									}
									// Otherwise the slot vocabulary gives the normal form when it
									// knows the word, and a selected slot falls back to the raw
									// value.
									if (slotGroups.containsKey(s4)) {
										String s6 = ((WordGroup) slotGroups
												.get(s4)).findWord(s5);
										if (s6 != null && !s6.equals("")) {
											semanticresult.addValue(s4, s5, s6);
											continue;
										}
									}
									if (flag2)
										semanticresult.addValue(s4, s5, s5);
								} while (true);
							}

							if (!semanticresult.isComplete())
								continue;
							arraylist.add(semanticresult);
							break;
						}
					}
				}
			}
		}
	}

	public StructItemTable getGrammarTable() {
		return grammarTable;
	}

	public String getGrammarString() {
		return grammarTable.getGrammar();
	}

	/**
	 * Resets each rule before dropping it, which empties the group lists the rules hold by
	 * reference; then clears every word group and the map, and releases the table.
	 */
	public void reset() {
		for (Iterator iterator = rules.iterator(); iterator.hasNext(); ((GrammarRule) iterator
				.next()).reset())
			;
		rules.clear();
		String s;
		for (Iterator iterator1 = slotGroups.keySet().iterator(); iterator1
				.hasNext(); ((WordGroup) slotGroups.get(s)).clear())
			s = (String) iterator1.next();

		slotGroups.clear();
		grammarTable.release();
	}
}
