/*
 * Plain holder for one recognized text and whether it is the final result.
 */
package cn.gardario.asr;

public class RecognitionResult {
	public String text;
	public boolean isFinal;
}
