/*
 * Holds struct items in a list that sortByPriority reorders by descending priority, with name
 * lookup, count removal and text rendering.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StructItemSortedList {

	public ArrayList items;
	
	/**
	 * Sorts higher priority first, so priorities [-1, 5, 2] become [5, 2, -1]; nulls compare as
	 * equal.
	 */
	private Comparator comparator = new Comparator() {
		
		private int compareByPriority(StructItem e1, StructItem e2) {
			if ( e1 == null || e2 == null ) {
				return 0;
			}
			
			return e2.priority - e1.priority;
		}

		@Override
		public int compare(Object arg0, Object arg1) {
			return compareByPriority((StructItem) arg0, (StructItem) arg1);
		}
		
	};
	
	public StructItemSortedList() {
		items = new ArrayList();
	}

	public void addStructItem(StructItem item) {
		items.add(item);
	}
	
	/**
	 * Scans the list and returns the first item whose name equals the argument, or null.
	 */
	public StructItem findStructItem(String name) {
		
		for ( StructItem item : (ArrayList<StructItem>) items ) {
			if ( item.name.equals(name) ) {
				return item;
			}
		}
		
		return null;
	}
	
	public void clear() {
		synchronized (items) {
			StructItem item = null;
			for ( int i = 0; i < items.size(); i++ ) {
				item = (StructItem) items.get(i);
				item.clear();
			}
			
			items.clear();
		}
	}
	
	/**
	 * Lowers the counts of the given values on every item with that name, through removeValues.
	 */
	public void appendParams(String name, List params) {
		synchronized (items) {
			StructItem sItem = null;
			for ( int i = 0; i < items.size(); i++ ) {
				sItem = (StructItem) items.get(i);
				
				if ( sItem != null && sItem.name != null
						&& sItem.name.equals(name) ) {
					sItem.removeValues(params);
				}
			}
		}
	}
	
	public void sortByPriority() {
		
		Collections.sort(items, comparator);
	}
	
	/**
	 * Skips enabled items and empty renderings. joinWithSeparator also inserts a newline, so a
	 * newline separator puts a blank line between entries: A and B give "A\n\nB".
	 */
	public String toText() {
		
		ArrayList items = new ArrayList();
		
		synchronized (this.items) {
			StructItem item = null;
			for ( int i = 0; i < this.items.size(); i++ ) {
				item = (StructItem) this.items.get(i);
				if ( item.enabled ) {
					continue;
				}
				
				String tmpResult = item.toText();
				if ( tmpResult == null || tmpResult.equals("") ) {
					continue;
				}
				
				items.add(tmpResult);
			}
		}
		
		return TextUtil.joinWithSeparator(items, "\n");
		
	}
	
}
