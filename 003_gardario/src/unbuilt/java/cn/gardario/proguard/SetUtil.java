/*
 * Small helpers that copy strings into a set, skipping ones already present, and copy a set into a
 * new ArrayList in the set's iteration order.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SetUtil {
	public static void addAllTo(List<String> strings, Set<String> set) {
		for (String item : strings)
			addTo(item, set);
	}

	public static void addTo(String string, Set<String> set) {
		if (set.contains(string))
			return;

		set.add(string);
	}

	public static ArrayList toList(Set set) {
		ArrayList list = new ArrayList();
		for (Iterator i$ = set.iterator(); i$.hasNext();) {
			Object obj = i$.next();
			list.add(obj);
		}
		return list;
	}
}
