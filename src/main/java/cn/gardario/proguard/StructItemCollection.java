/*
 * Keeps struct items in insertion order, with name lookups, text rendering and bulk clearing.
 */
package cn.gardario.proguard;

import java.util.ArrayList;

public class StructItemCollection {
	
	public ArrayList items;
	
	public StructItemCollection() {
		
		items = new ArrayList();
		
	}
	
	public void addItem(StructItem item) {
		
		items.add(item);
		
	}
	
	/**
	 * Passes the list to each item's removeFromLists, which appends "unk" to it on every call.
	 * After three items, the caller's list holds three extra entries.
	 */
	public void addValuesToAll(ArrayList values) {
		
		StructItem sItem = null;
		for ( int i = 0; i < items.size(); i++ ) {
			sItem = (StructItem) items.get(i);
			sItem.removeFromLists(values);
		}
		
	}
	
	public StructItem findItem(String name) {
		
		StructItem sItem = null;
		for ( int i = 0; i < items.size(); i++ ) {
			sItem = (StructItem) items.get(i);
			if ( sItem.name != null
					&& sItem.name.equals(name) ) {
				return sItem;
			}
		}
		
		return null;
		
	}
	
	/**
	 * Empty renderings are included, which leaves bare separators in the output.
	 */
	public String toText() {
		
		ArrayList result = new ArrayList();
		
		StructItem sItem = null;
		for ( int i = 0; i < items.size(); i++ ) {
			sItem = (StructItem) items.get(i);
			result.add(sItem.toText());
		}
		
		return TextUtil.joinWithSeparator(result, "|");
		
	}
	
	public String toTextFor(String name) {
		
		ArrayList result = new ArrayList();
		
		StructItem sItem = null;
		for ( int i = 0; i < items.size(); i++ ) {
			sItem = (StructItem) items.get(i);
			
			if ( sItem.name != null
					&& sItem.name.equals(name) ) {
				result.add(sItem.toText());
			}
		}
		
		return TextUtil.joinWithSeparator(result, "|");
		
	}
	
	/**
	 * Keeps scanning after a hit, so with duplicate names the last item's flag wins; no match
	 * gives false.
	 */
	public boolean isEnabledFor(String name) {
		
		StructItem sItem = null;
		boolean enabled = false;
		
		for ( int i = 0; i < items.size(); i++ ) {
			sItem = (StructItem) items.get(i);
			
			if ( sItem.name != null
					&& sItem.name.equals(name) ) {
				enabled = sItem.enabled;
			}
		}
		
		return enabled;
	}
	
	/**
	 * Clears each item's counts and node lists before dropping the items.
	 */
	public void clear() {
		StructItem sItem = null;
		for ( int i = 0; i < items.size(); i++ ) {
			sItem = (StructItem) items.get(i);
			sItem.clear();
		}
		
		items.clear();
	}
	
}
