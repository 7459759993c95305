/*
 * Collects the slot values found for one grammar rule and expands them into output strings.
 * addValue records each raw value under its slot and maps that raw value to a normal form.
 * isComplete checks that every non-MESSAGE slot has a value. buildSentences combines the values
 * and formats each combination with service as the pattern.
 */
package cn.gardario.proguard;

import cn.gardario.common.DataTool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class SemanticResult {

	public String service;
	public String template;
	public ArrayList slotNames;
	/**
	 * Slot name to its raw values, in the order added.
	 */
	private ConcurrentHashMap slots;
	/**
	 * Raw value to normal form, shared by all slots, so a raw value seen in two slots keeps only
	 * the last form put.
	 */
	private ConcurrentHashMap slotValues;

	public SemanticResult() {
		service = "";
		template = "";
		slotNames = new ArrayList();
		slots = new ConcurrentHashMap();
		slotValues = new ConcurrentHashMap();
	}

	public void addValue(String s, String s1, String s2) {
		ArrayList arraylist = null;
		if (slots.containsKey(s)) {
			arraylist = (ArrayList) slots.get(s);
			arraylist.add(s1);
		} else {
			arraylist = new ArrayList();
			arraylist.add(s1);
			slots.put(s, arraylist);
		}
		slotValues.put(s1, s2);
	}

	public boolean isComplete() {
		Iterator iterator = slotNames.iterator();
		while (iterator.hasNext()) {
			String s = (String) iterator.next();
			if ("MESSAGE".equals(s) || slots.containsKey(s))
				continue;
			return false;
		}
		return true;
	}

	/**
	 * Each slot contributes its raw values, [""] when it has none, or the marker MESSAGE.
	 */
	public ArrayList buildSentences() {
		ArrayList arraylist5 = new ArrayList();
		for (int i = 0; i < slotNames.size(); i++) {
			ArrayList arraylist = new ArrayList();
			if ("MESSAGE".equals(slotNames.get(i))) {
				arraylist.add("MESSAGE");
			} else {
				ArrayList arraylist2 = (ArrayList) slots.get(slotNames.get(i));
				if (arraylist2 != null && arraylist2.size() > 0)
					arraylist = arraylist2;
				else
					arraylist.add("");
			}
			arraylist5.add(arraylist);
		}

		// every combination of the collected slot values
		ArrayList arraylist1 = new ArrayList();
		Iterator iterator = DataTool.Dikaerji(arraylist5).iterator();
		while (iterator.hasNext()) {
			Object obj = iterator.next();
			ArrayList arraylist3;
			if (obj instanceof ArrayList)
				arraylist3 = (ArrayList) obj;
			else if (obj instanceof String) {
				arraylist3 = new ArrayList();
				arraylist3.add((String) obj);
			} else {
				arraylist3 = new ArrayList();
			}
			// A MESSAGE entry becomes the template with each slot's placeholder replaced by the
			// value at the same index, mapped to its normal form where known; other entries are
			// only mapped.
			for (int j = 0; j < arraylist3.size(); j++) {
				if ("MESSAGE".equals(arraylist3.get(j))) {
					String s4 = template;
					for (int l1 = 0; l1 < slotNames.size(); l1++) {
						String s5 = (String) arraylist3.get(l1);
						if (slotValues.containsKey(s5))
							s5 = (String) slotValues.get(s5);
						s4 = s4.replaceAll(DataTool.formatString("<{0}>", slotNames.get(l1)), s5);
					}
					arraylist3.set(j, TextHelper.normalize(s4));
				} else if (slotValues.containsKey(arraylist3.get(j)))
					arraylist3.set(j, slotValues.get(arraylist3.get(j)));
			}
			arraylist1.add(DataTool.formatString(service, arraylist3));
		}
		return arraylist1;
	}

}
