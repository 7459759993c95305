/*
 * Accumulates candidates in the order they are added; getCandidates returns the live list, so
 * later additions show through it.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.List;

/**
 * The candidates FuzzyMatcher found for query chars [offset, limit).
 */
public class SimpleMatchResult implements MatchResult {
	/**
	 * The query array is held by reference.
	 */
	private final char[] query;
	private final int offset;
	private final int limit;
	private final List candidates = new ArrayList();

	public SimpleMatchResult(char[] query, int offset, int limit) {
		this.query = query;
		this.offset = offset;
		this.limit = limit;
	}

	public void addCandidate(Candidate candidate) {
		candidates.add(candidate);
	}

	public List getCandidates() {
		return candidates;
	}
}
