/*
 * Holds one grammar rule: a name, a tag, two tag lists, and slot names paired by index with
 * slotValues, where each entry is a list of value groups for that slot. addSlotValue adds a group
 * to an existing slot or appends a new slot to both lists. reset empties every list, the group
 * lists included.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.Iterator;

public class GrammarRule {
	public String name;
	public String tag;
	public ArrayList includedTags;
	public ArrayList excludedTags;
	public ArrayList slotNames;
	public ArrayList slotValues;
	public GrammarRule(){
		name = "";
        tag = "";
        includedTags = new ArrayList();
        excludedTags = new ArrayList();
        slotNames = new ArrayList();
        slotValues = new ArrayList();
	}
	
	public GrammarRule(String s){
        name = "";
        tag = "";
        includedTags = new ArrayList();
        excludedTags = new ArrayList();
        slotNames = new ArrayList();
        slotValues = new ArrayList();
        name = s;
	}
	
	public void addIncludedTag(String s)
    {
        includedTags.add(s);
    }

    public void addExcludedTag(String s)
    {
        excludedTags.add(s);
    }

    /**
     * The group list is stored as given, so later changes the caller makes to it show up here.
     */
    public void addSlotValue(String s, ArrayList arraylist)
    {
        int i = slotNames.indexOf(s);
        if(i >= 0)
        {
            ((ArrayList)slotValues.get(i)).add(arraylist);
        } else
        {
            slotNames.add(s);
            ArrayList arraylist1 = new ArrayList();
            arraylist1.add(arraylist);
            slotValues.add(arraylist1);
        }
    }

	public void reset() {
		name = "";
        tag = "";
        includedTags.clear();
        excludedTags.clear();
        slotNames.clear();
		if(slotValues != null) {
			Iterator<ArrayList> iterator = slotValues.iterator();
			while (iterator.hasNext()) {
				ArrayList arraylist = iterator.next();
				// Inner group lists are cleared in place, which empties them for anyone else
				// holding the same list.
				if(arraylist != null) {
					Iterator<ArrayList> iterator1 = arraylist.iterator();
					while (iterator1.hasNext()) {
						ArrayList arraylist1 = iterator1.next();
						if (arraylist1 != null)
							arraylist1.clear();
					}
					arraylist.clear();
				}
			}
			slotValues.clear();
		}
	}
}
