/*
 * Parses a decimal int and returns 0 for null, malformed or out-of-range text, e.g. "42" gives 42
 * and "4.2" gives 0.
 */
package cn.gardario.asr.utils;

public class IntParser {
    public static int parseIntSafe(String str) {
        try {
            return Integer.valueOf(str);
        } catch (Exception e) {
            return 0;
        }
    }
}
