/*
 * Collects the values of one named grammar element and renders them as grammar text, with handling
 * chosen by type. "main" values are parsed into node names and a regex, and "action" and "tag"
 * values are stored spaced out. Values of other types are registered in TextUtil's normalization
 * cache under the item's name. A per-value count, raised by adds and lowered by removes, decides
 * which values toText emits; removeValue leaves the values list untouched.
 */
package cn.gardario.proguard;

import cn.gardario.common.DataTool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class StructItem {
	
	public String type;
	
	public String name;
	
	public boolean enabled;
	
	public boolean flagged;
	
	/**
	 * Defaults to -1, which keeps the item out of matchWithReplacement's candidate loop until it
	 * is set.
	 */
	public int priority;
	
	public boolean structEnabled;
	
	public ArrayList values;
	
	/**
	 * Maps each value to its occurrence count; the keys present are the values toText renders.
	 */
	public ConcurrentHashMap valueCounts;
	
	/**
	 * For main values, holds the node names still in play. removeFromLists trims these, while
	 * originalLists keeps the untouched copy.
	 */
	public ConcurrentHashMap valueLists;
	
	public ConcurrentHashMap originalLists;
	
	public ConcurrentHashMap regexes;
	
	/**
	 * Orders strings longest first; a null on either side compares as equal.
	 */
	private Comparator lengthOrder = new Comparator() {
		
	    private int compareLength(String o1, String o2) {  
	    	if ( o1 == null || o2 == null ) {
	    		return 0;
	    	}
	    	
	        return o2.length() - o1.length();  
	    }

		@Override
		public int compare(Object arg0, Object arg1) {
			return compareLength((String) arg0, (String) arg1);
		}  
	};
	
	public StructItem() {
		
		type = "";
		name = "";
		enabled = false;
		flagged = false;
		priority = -1;
		
		structEnabled = true;
		
		values = new ArrayList();
		valueCounts = new ConcurrentHashMap();
		valueLists = new ConcurrentHashMap();
		originalLists = new ConcurrentHashMap();
		regexes = new ConcurrentHashMap();
	}
	
	public StructItem(String type, String name) {
		
		this.type = type;
		this.name = name;
		
		enabled = false;
		flagged = false;
		priority = -1;
		
		structEnabled = true;
		
		values = new ArrayList();
		valueCounts = new ConcurrentHashMap();
		valueLists = new ConcurrentHashMap();
		originalLists = new ConcurrentHashMap();
		regexes = new ConcurrentHashMap();
		
	}
	
	public StructItem(String type, String name, List values) {
		
		enabled = false;
		flagged = false;
		priority = -1;
		
		structEnabled = true;
		
		this.values = new ArrayList();
		valueCounts = new ConcurrentHashMap();
		valueLists = new ConcurrentHashMap();
		originalLists = new ConcurrentHashMap();
		regexes = new ConcurrentHashMap();
		
		this.type = type;
		this.name = name;
		
		addValues(values);
	}
	
	public void addValues(List items) {
		
		synchronized (items) {
			String item = null;
			for ( int i = 0; i < items.size(); i++ ) {
				item = (String) items.get(i);
				
				addValue(item);
			}
		}
		
	}
	
	public void addValue(String value) {
		
		// Null and empty values are ignored, and a value already in values is not counted again.
		if ( value == null || value.equals("") ) {
			return;
		}
		
		// duplicate
		if ( values.contains(value) ) {
			return;
		}
		
		ArrayList nodeList = new ArrayList();
		if ( "main".equals(type) ) {
			int start = 0;
			int end = 0;
			int count = 0;
			while ( true ) {
				
				// Collects the text inside each <...> pair, so "<a> x <b>" gives [a, b]. "<>"
				// gives an empty name, and an unclosed < ends the scan.
				start = value.indexOf("<", end);
				if ( start < 0 || start >= value.length() ) {
					break;
				}
				
				end = value.indexOf(">", start + 1);
				if ( end < 0 ) {
					break;
				}
				
				if ( end >= 0 
						&& end < value.length()
						&& end > start ) {
					// text between < and >
					String nodeWord = value.substring(start + 1, end);
					nodeList.add(nodeWord);
				}
				
				end = end + 1;
			}

			if (valueCounts.keySet().contains(value)) {
				count = (Integer) valueCounts.get(value);
				valueCounts.put(value, count + 1);
			} else {
				valueCounts.put(value, 1);
			}
			
			valueLists.put(value, nodeList);
			
			// original node list
			originalLists.put(value, new ArrayList(nodeList));
			
			
			// format value into regex
			String regex = value;
			// Turns optional [..] groups into (..)* and removes spaces, so "<a> [<b>]" becomes
			// "<a>(<b>)*".
			try {
				// drop ["<unk>"] nodes
				regex = regex.replaceAll("\\[\\\"<unk>\\\"\\]", "");
				regex = regex.replaceAll("\\[", "(");
				regex = regex.replaceAll("\\]", ")*");
				regex = regex.replaceAll(" ", "");
			} catch (Exception e) {}
			
			regexes.put(value, regex);
			
			// add value at last
			values.add(value);
		} else if ( "action".equals(type) || "tag".equals(type) ) {
			// The duplicate check above compares the raw value while the spaced form is stored.
			// Adding "ab" twice therefore stores "a b" twice with a count of 2.
			String newValue = TextUtil.spaceOutText(value);
			
			int count = 0;
			if (valueCounts.keySet().contains(newValue)) {
				count = (Integer) valueCounts.get(newValue);
				valueCounts.put(newValue, count + 1);
			} else {
				valueCounts.put(newValue, 1);
			}
			
			values.add(newValue);
		} else {
			// Records the space-stripped form against the raw value under this item's name; toText
			// reads these back for "param" items.
			TextUtil.registerNormalized(name, value);
			
			int count = 0;
			if (valueCounts.keySet().contains(value)) {
				count = (Integer) valueCounts.get(value);
				valueCounts.put(value, count + 1);
			} else {
				valueCounts.put(value, 1);
			}
			
			values.add(value);
		}
		
	}
	
	public void removeValues(List items) {
		
		synchronized (items) {
			String item = null;
			for ( int i = 0; i < items.size(); i++ ) {
				item = (String) items.get(i);
				
				removeValue(item);
			}
		}
		
	}
	
	/**
	 * Action and tag counts are keyed by the spaced form, so a raw value not found as-is is spaced
	 * out first. A count of 1 removes the key, which hides the value from toText.
	 */
	public void removeValue(String value) {
		
		if ( ( "action".equals(type) || "tag".equals(type) ) && !valueCounts.containsKey(value) ) {
			value = TextUtil.spaceOutText(value);
		}
		if ( valueCounts.containsKey(value) ) {
			int count = (Integer) valueCounts.get(value);
			if ( count <= 1 ) {
				valueCounts.remove(value);
			} else {
				valueCounts.put(value, count - 1);
			}
		}
		
	}
	
	/**
	 * Appends "unk" to the caller's list, then removes the first occurrence of each listed word
	 * from every node list, storing a fresh copy of each list.
	 */
	public void removeFromLists(ArrayList items) {
		items.add("unk");
		
		synchronized (items) {
			String item = null;
			String iName = null;
			for ( int i = 0; i < items.size(); i++ ) {
				item = (String) items.get(i);
				
				Iterator keysIt = valueLists.keySet().iterator();
				while ( keysIt.hasNext() ) {
					iName = (String) keysIt.next();
					
					ArrayList tmpList = new ArrayList((Collection) valueLists.get(iName));
					if ( tmpList.contains(item) ) {
						tmpList.remove(item);
					}

					valueLists.put(iName, tmpList);
				}
			}
		}
		
	}
	
	/**
	 * values and regexes keep their entries, so a value added before clear is still skipped as a
	 * duplicate afterwards.
	 */
	public void clear() {
		valueCounts.clear();
		valueLists.clear();
		originalLists.clear();
	}
	
	public String toText() {
		
		if ( valueCounts == null || valueCounts.size() <= 0 ) {
			return "";
		}
		
		synchronized (valueCounts) {
			// Works on a copy of the counts; the keys present are emitted in the map's iteration
			// order.
			ConcurrentHashMap oCounts = new ConcurrentHashMap(valueCounts);
			
			ArrayList itemSet = new ArrayList(oCounts.keySet());
			
			if ( "action".equals(type) ) {
				String content = TextUtil.joinWithSeparator(
						itemSet, "|"
						);
				
				return DataTool.formatString("<{0}>=(\n\"<{0}_>\"(\n{1}\n)\"</{0}_>\"\n);", name, content);
				
			} else if ( "param".equals(type) ) {
				// join all params
				
				List newItems = TextUtil.normalizeAll(name, itemSet);
				
				// For params, the emitted entries are the space-stripped keys of the name's
				// TextUtil cache map, which also holds entries registered by other items with the
				// same name.
				if ( newItems != null && newItems.size() > 0 ) {
					StringBuilder buffer = new StringBuilder();
					
					String newLine = "\n";
					buffer.append("<{0}>");
					buffer.append(newLine);
					buffer.append("{1}");
					buffer.append(newLine);
					buffer.append("</{0}>");
					buffer.append(newLine);
					
					String content = TextUtil.joinWithSeparator(
							newItems, ""
							);
					
					String result = DataTool.formatString(
							buffer.toString(), name, content
							);
					
					buffer.setLength(0);
					buffer = null;
					
					return result;
				}
				
				return "";
				
			} else if ( "tag".equals(type) ) {
				
				String content = TextUtil.joinWithSeparator(
						itemSet, "|"
						);
				
				String ret = DataTool.formatString(
						"<{0}> = (\n{1}\n);", 
						name, content);
				
				return ret;
				
				
			} else if ( "main".equals(type) ) {
				return TextUtil.joinWithSeparator(itemSet, "|");
			}
			
		}
		
		return "";
		
	}
	
	/**
	 * Action and param items get opening and closing markers built from the name; other types get
	 * an empty string.
	 */
	public String getPrefix() {
		
		if ( "action".equals(type) ) {
			return DataTool.formatString(
					"<{0}_>"
					, name);
		} else if ( "param".equals(type) ) {
			return DataTool.formatString(
					"<_{0}_>"
					, name);
		}
		
		return "";
	}
	
	public String getSuffix() {
		
		if ( "action".equals(type) ) {
			return DataTool.formatString(
					"</{0}_>"
					, name);
		} else if ( "param".equals(type) ) {
			return DataTool.formatString(
					"</_{0}_>"
					, name);
		}
		return "";
	}
	
	/**
	 * Sorts values longest first, so [ab, abcd, a] becomes [abcd, ab, a].
	 */
	public void sortValues() {
		Collections.sort(values, lengthOrder);
	}

}
