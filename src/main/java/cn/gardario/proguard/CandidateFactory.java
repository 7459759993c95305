/*
 * Public way to build a Candidate, whose constructor has package access only.
 */
package cn.gardario.proguard;

public class CandidateFactory {
	public static Candidate create(int start, int end, String text, double cost) {
		return new Candidate(start, end, text, cost);
	}
}
