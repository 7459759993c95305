/*
 * A match outcome that exposes its candidates as a raw List.
 */
package cn.gardario.proguard;

import java.util.List;

public interface MatchResult {
	List getCandidates();
}
