/*
 * Holds one grammar rule: a name, a label, tags and keywords, plus named parameter values kept in
 * two parallel lists. The entry at index i of paramValues holds the value lists recorded for the
 * entry at index i of paramNames.
 */
package cn.gardario.proguard;

import java.util.ArrayList;

public class GrammarItem {
	
	public String name;
	
	public String label;
	
	public ArrayList tags;
	
	public ArrayList keywords;
	
	public ArrayList paramNames;
	
	public ArrayList paramValues;

	public GrammarItem() {
		
		name = "";
		label = "";
		tags = new ArrayList();
		keywords = new ArrayList();
		paramNames = new ArrayList();
		paramValues = new ArrayList();
		
	}
	
	public GrammarItem(String name) {
		this.name = name;
		label = "";

		tags = new ArrayList();
		keywords = new ArrayList();
		paramNames = new ArrayList();
		paramValues = new ArrayList();
	}
	
	public void addTag(String tag) {
		tags.add(tag);
	}
	
	public void addKeyword(String keyword) {
		keywords.add(keyword);
	}
	
	/**
	 * The values list is stored by reference as one element. Calling this for "city" with [a] and
	 * then with [b] leaves one name and the entry [[a],[b]].
	 */
	public void addParamValues(String name, ArrayList values) {
		int idx = paramNames.indexOf(name);
		
		if ( idx >= 0 ) {
			((ArrayList) paramValues.get(idx)).add(values);
		} else {
			paramNames.add(name);
			
			ArrayList vListItem = new ArrayList();
			vListItem.add(values);
			
			paramValues.add(vListItem);
		}
	}
	
	/**
	 * Empties each nested values list before dropping it, which also empties any list a caller
	 * passed to addParamValues.
	 */
	public void reset() {
		name = "";
		label = "";
		
		tags.clear();
		keywords.clear();
		paramNames.clear();
		
		if ( paramValues != null ) {
			ArrayList vListItem = null;
			ArrayList valueList = null;
			for ( int i = 0; i < paramValues.size(); i++ ) {
				vListItem = (ArrayList) paramValues.get(i);
				if ( vListItem != null ) {
					for ( int j = 0; j < vListItem.size(); j++ ) {
						valueList = (ArrayList) vListItem.get(j);
						if ( valueList != null ) {
							valueList.clear();
						}
					}
					
					vListItem.clear();
				}
			}
			
			paramValues.clear();
		}
		
	}


}
