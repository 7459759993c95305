/*
 * Copies the characters through toString, so a null argument throws NullPointerException.
 */
package cn.gardario.proguard;

public class CharSequenceUtil {
	public static char[] toCharArray(CharSequence s) {
		return s.toString().toCharArray();
	}
}
