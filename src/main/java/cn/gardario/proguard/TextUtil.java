/*
 * Static string helpers for grammar text, plus a shared cache that maps each key to a map from
 * space-stripped text to original text. registerNormalized and normalizeAll fill the cache,
 * findOriginal reads it back and clearCache empties it.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {
	
	/**
	 * Maps each key to a map from stripped text to original text; lookups and creation of a key's
	 * map synchronize on it.
	 */
	private static ConcurrentHashMap cache;
	
	static {
		cache = new ConcurrentHashMap(3);
	}

	/**
	 * Strips tag-like tokens, then drops everything except CJK ideographs, ASCII letters and
	 * digits, so "<x>Hi, there!" gives "Hithere".
	 */
	public static String normalizeText(String value) {

		if ( value == null || value.equals("") ) {
			return "";
		}
		
		String result = value;
		
		// get rid of tags, just for item, because item may have tags.
		result = result.replaceAll("<[a-zA-Z0-9_/]*>", "");
		
		// get rid of spaces
		result = result.trim();
		
		// keep only CJK characters, letters and digits
		result = result.replaceAll("([^\u4e00-\u9fa5a-zA-Z0-9])", "");
		
		// get rid of spaces again
		result = result.trim();
		
		return result;
	}
	
	/**
	 * Puts one space after each CJK ideograph, letter or digit, then trims and collapses runs of
	 * spaces, so "ab1" gives "a b 1".
	 */
	public static String spaceOutText(String value) {
		
		if ( value == null || value.equals("") ) {
			return "";
		}
		
		String result = value;
		result = result.replaceAll("([\u4e00-\u9fa5a-zA-Z0-9])", "$1 ");
		
		result = result.trim();
		result = result.replaceAll("[ ]+", " ");
		
		return result;
	}
	
	/**
	 * Removes spaces, carriage returns, tabs and angle brackets but keeps newlines, so "<a b>"
	 * gives "ab".
	 */
	public static String removeSpaces(String value) {
		
		if ( value == null || value.equals("") ) {
			return "";
		}
		
		String result = value;
		result = result.replaceAll("[ \r\t<>]+", "");
		
		return result;
	}
	
	/**
	 * Returns the stripped form, or the original when stripping leaves nothing. A later value with
	 * the same stripped form overwrites the stored original.
	 */
	public static String registerNormalized(String key, String value) {
		ConcurrentHashMap keyMap = null;
		
		synchronized (cache) {
			if ( cache.containsKey(key) ) {
				keyMap = (ConcurrentHashMap) cache.get(key);
			} else {
				keyMap = new ConcurrentHashMap();
				cache.put(key, keyMap);
			}
		}
		
		String result = value;
		result = TextUtil.removeSpaces(result);
		
		if ( result == null || result.equals("") ) {
			return value;
		}
		
		keyMap.put(result, value);
		
		return result;
	}
	
	/**
	 * Registers each value not already present as a stripped key. It then returns every stripped
	 * key in that key's map, earlier ones included, in the map's iteration order.
	 */
	public static List normalizeAll(String key, List values) {
		
		List newValues = new ArrayList(values);
		
		ConcurrentHashMap keyMap = null;
		
		synchronized (cache) {
			if ( cache.containsKey(key) ) {
				keyMap = (ConcurrentHashMap) cache.get(key);
			} else {
				keyMap = new ConcurrentHashMap();
				cache.put(key, keyMap);
			}
		}
		
		if ( newValues != null ) {
			String value = null;
			String result = null;
			for ( int i = 0; i < newValues.size(); i++ ) {
				value = (String) newValues.get(i);
				
				if ( keyMap.containsKey(value) ) {
					continue;
				}
				
				result = value;
				result = TextUtil.removeSpaces(result);
				
				if ( result == null || result.equals("") ) {
					continue;
				}
				
				keyMap.put(result, value);
			}
		}
		
		List newList = new ArrayList(keyMap.keySet());
		
		return newList;
	}
	
	/**
	 * Find out the original format of a normalized term, searching the maps of all keys
	 * @param key
	 * @param term
	 * @return the original text, or the space-collapsed term if none is registered
	 */
	public static String findOriginal(String key, String term) {
		
		if ( term == null || term.equals("") ) {
			return "";
		}
		
		// Collapses runs of spaces so that the lookup uses the same form as stored keys; the first
		// map holding it in cache iteration order wins.
		String newTerm = term.trim().replaceAll("[ ]+", " ");
		
		synchronized (cache) {
			Iterator keysIt = cache.keySet().iterator();
			while ( keysIt.hasNext() ) {
				String mapKey = (String) keysIt.next();
				
				ConcurrentHashMap tmpMap = (ConcurrentHashMap) cache.get(mapKey);
				if ( tmpMap.containsKey(newTerm) ) {
					return (String) tmpMap.get(newTerm);
				}
			}
		}
		
		return newTerm;
	}
	
	/**
	 * Puts a newline before each separator, so [a, b] with "|" gives "a\n|b"; an empty list gives
	 * "".
	 */
	public static String joinWithSeparator(List items, String separator) {
		StringBuilder builder = new StringBuilder();
		
		String item = null;
		for ( int i = 0; i < items.size(); i++ ) {
			item = (String) items.get(i);
			
			if ( i != 0 ) {
				builder.append("\n").append(separator);
			}
			
			builder.append(item);
		}
		
		return builder.toString();
	}
	
	public static String extractNumber(String word) {
		
		// The pattern can match empty text, so find() succeeds at the start even without a number:
		// "12.5kg" gives "12.5" but "kg12" gives "".
		Pattern pattern = Pattern.compile("([+-]*[0-9.]*)");
		Matcher matcher = pattern.matcher(word);
		
		if ( matcher.find() ) {
			MatchResult mResult = matcher.toMatchResult();
			
			if ( mResult.groupCount() >= 1 ) {
				return mResult.group(1);
			}
		}
		
		return "";
	}
	
	public static void clearCache() {
		synchronized (cache) {
			String key = null;
			Iterator keysIt = cache.keySet().iterator();
			while ( keysIt.hasNext() ) {
				key = (String) keysIt.next();
				
				ConcurrentHashMap tmpMap = (ConcurrentHashMap) cache.get(key);
				tmpMap.clear();
			}
			
			cache.clear();
		}
	}

}
