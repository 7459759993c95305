/*
 * A candidate's text, its score, and an untyped list of alternatives.
 */
package cn.gardario.proguard;

import java.util.ArrayList;

public class SemanticCandidate {
	public String text = "";
	public double score = -99999.9999;
	public ArrayList alternatives = new ArrayList();
}
