/*
 * Collects slot values for a pattern and expands them into formatted message strings. addSlotValue
 * fills per-slot lists and a value-to-replacement map. isComplete checks that every slot has
 * values. buildMessages feeds the per-slot lists through DataTool.Dikaerji and formats each
 * resulting row into pattern.
 */
package cn.gardario.proguard;

import cn.gardario.common.DataTool;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class SemanticFrame {
	public String pattern = "";
	public String rawText = "";
	/**
	 * The order here sets the order of arguments passed to pattern and the index used for each
	 * value in a row.
	 */
	public ArrayList slotNames = new ArrayList();
	
	private ConcurrentHashMap slotValues = new ConcurrentHashMap();
	/**
	 * Keyed by the value, not the slot, so the same value added under two slots shares one
	 * replacement, and the later call wins.
	 */
	private ConcurrentHashMap valueOverrides = new ConcurrentHashMap();

	public void addSlotValue(String slotName, String slotValue, String valueOverride) {
		if (slotValues.containsKey(slotName)) {
			((ArrayList)slotValues.get(slotName)).add(slotValue);
		}
		else {
			ArrayList vArray = new ArrayList();
			vArray.add(slotValue);
			slotValues.put(slotName, vArray);
		}
		
		valueOverrides.put(slotValue, valueOverride);
	}
	
	/**
	 * MESSAGE is skipped because buildMessages fills it from rawText. For example, with slots
	 * [NAME, MESSAGE] and only NAME added, this returns true.
	 */
	public boolean isComplete() {
		for (String slotName : (ArrayList<String>)slotNames) {			
			if ("MESSAGE".equals(slotName)) {
				continue;
			}
			
			if (!slotValues.containsKey(slotName)) {
				return false;
			}
		}
		
		return true;
	}
	
	public ArrayList buildMessages() {
		ArrayList vSets = new ArrayList();
		// Each slot contributes one list. A MESSAGE slot contributes the marker "MESSAGE", and a
		// slot with no values contributes a single empty string so every row still has a position
		// for it.
		for (int i = 0; i < slotNames.size(); ++i) {
			ArrayList vValues = new ArrayList();
			if ("MESSAGE".equals(slotNames.get(i))) {
				vValues.add("MESSAGE");
			}
			else {
				ArrayList tmp = (ArrayList) slotValues.get(slotNames.get(i));
				if (tmp != null && tmp.size() > 0) {
					// Aliases the stored list instead of copying it.
					vValues = tmp;
				}
				else {
					vValues.add("");
				}
			}
			vSets.add(vValues);
		}
		
		ArrayList vDesArray = DataTool.Dikaerji(vSets);
		
		ArrayList frames = new ArrayList();
		for (Object obj : vDesArray) {
			ArrayList vValues = null;
			// A result element may be a list or a lone String. Anything else becomes an empty row.
			if (obj instanceof ArrayList) {
				vValues = (ArrayList) obj;
			}
			else if (obj instanceof String) {
				vValues = new ArrayList();
				vValues.add((String)obj);
			}
			else {
				vValues = new ArrayList();
			}
			
			for (int j = 0; j < vValues.size(); ++j) {
				if ("MESSAGE".equals(vValues.get(j))) {
					String messageWords = rawText;
					for (int k = 0; k < slotNames.size(); ++k) {
						// Assumes the row's positions line up with slotNames, so position k holds
						// the value for slot k.
						String slotValue = (String)vValues.get(k);
						
						if (valueOverrides.containsKey(slotValue)) {
							slotValue = (String)valueOverrides.get(slotValue);
						}
						
						// replaceAll treats the placeholder as a regex and the value as a
						// replacement string.
						messageWords = messageWords.replaceAll(DataTool.formatString("<{0}>", slotNames.get(k)), slotValue);
					}

					vValues.set(j, TextUtil.normalizeText(messageWords));
				}
				else if (valueOverrides.containsKey(vValues.get(j))) {
					// A non-MESSAGE value is swapped for its override before formatting.
					vValues.set(j, valueOverrides.get(vValues.get(j)));
				}
			}
			
			frames.add(DataTool.formatString(pattern, vValues.toArray()));
		}
		
		return frames;
	}
}
