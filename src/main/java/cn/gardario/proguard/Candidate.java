/*
 * Value object for one match found by FuzzyMatcher. Its equality uses the span and the text.
 */
package cn.gardario.proguard;

/**
 * A text found by FuzzyMatcher over query chars [start, end) at an edit cost.
 */
public class Candidate {
	private final int start;
	private final int end;
	private final String text;
	private final double cost;

	Candidate(int start, int end, String text, double cost) {
		this.start = start;
		this.end = end;
		this.text = text;
		this.cost = cost;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public String getText() {
		return text;
	}

	public double getCost() {
		return cost;
	}

	@Override
	public boolean equals(Object o) {
		// The cost is ignored, so two candidates with the same span and text are equal even when
		// their costs differ.
		if (!(o instanceof Candidate)) return false;
		Candidate c = (Candidate) o;
		return start == c.start && end == c.end && text.equals(c.text);
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals. For example, start 1, end 3 and text hash 2 give 1
		// + 31 * (3 + 62) = 2016.
		return start + 31 * (end + 31 * text.hashCode());
	}
}
