/*
 * Stores a slot's vocabulary as loose words and synonym groups; findWord returns a word's normal
 * form.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WordGroup
{

    public ArrayList words;
    public ArrayList groups;

    public WordGroup()
    {
        words = new ArrayList();
        groups = new ArrayList();
    }

    public void clear()
    {
        words.clear();
        ArrayList arraylist;
        for(Iterator iterator = groups.iterator(); iterator.hasNext(); arraylist.clear())
            arraylist = (ArrayList)iterator.next();

        groups.clear();
    }

    public void addWords(List list)
    {
        words.addAll(list);
    }

    public void addGroup(List list)
    {
        groups.add(new ArrayList(list));
    }

    /**
     * A loose word maps to itself. Otherwise the first group holding the word gives its first
     * element, so group [Beijing, bj] turns bj into Beijing. An unknown word gives an empty
     * string, not null.
     */
    public String findWord(String s)
    {
        if(words.contains(s))
            return s;
        Iterator iterator = groups.iterator();
        while(iterator.hasNext())
        {
            ArrayList arraylist = (ArrayList)iterator.next();
            if(arraylist.size() > 0 && arraylist.contains(s))
                return (String)arraylist.get(0);
        }
        return "";
    }
}
