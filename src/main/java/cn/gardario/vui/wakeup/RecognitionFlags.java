/*
 * Holds one global switch, which RecognitionThread's constructor sets back to true.
 */
package cn.gardario.vui.wakeup;

public class RecognitionFlags {
    public static boolean enabled = true;
}
