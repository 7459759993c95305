/*
 * Holds a recognized text, its confidence (starting at -99999.9999) and a list of alternatives.
 */
package cn.gardario.proguard;

import java.util.ArrayList;

public class RecognitionCandidate
{
	public String text;
	public double confidence;
	public ArrayList candidates;
	
	public RecognitionCandidate()
	{
		text = "";
		confidence = -99999.9999D;
		candidates = new ArrayList();
	}
}
