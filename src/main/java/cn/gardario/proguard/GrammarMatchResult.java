/*
 * Declares a grammar match type that adds nothing to java.util.regex.MatchResult.
 */
package cn.gardario.proguard;

import java.util.regex.MatchResult;

public interface GrammarMatchResult extends MatchResult {
	
}
