/*
 * Four per-character costs, one for each edit step, that a subclass supplies; the matcher asks for
 * one on every step it scores.
 */
package cn.gardario.proguard;

import java.io.Serializable;

/**
 * Edit costs of the fuzzy match; FuzzyMatcher subtracts them, so a cost is given as a value at or
 * below zero.
 */
public abstract class EditCostModel implements Serializable {

	public abstract double deleteCost(char c);

	public abstract double insertCost(char c);

	public abstract double matchCost(char c);

	public abstract double substituteCost(char c1, char c2);
}
