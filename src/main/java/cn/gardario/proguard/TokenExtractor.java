/*
 * Extracts one cleaned token from a string. If the string contains any character in U+4E00 to
 * U+9FA5, all runs of ASCII and full-width letters and digits, dots, @ signs and those Chinese
 * characters are joined without separators. Otherwise the same classes, minus Chinese but plus
 * whitespace, are joined. The result list holds at most one string.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TokenExtractor {

    private Pattern wordPattern = Pattern.compile("([a-z\uff41-\uff5aA-Z\uff21-\uff3a\uff10-\uff190-9\u4e00-\u9fa5\\.\uff0e@\uff20]+)");
    private Pattern latinWithSpacePattern = Pattern.compile("([a-z\uff41-\uff5aA-Z\uff21-\uff3a\uff10-\uff190-9\\.\uff0e@\uff20\\s]+)");
    private Pattern chinesePattern = Pattern.compile(".*[\u4e00-\u9fa5]+.*");

    public List<String> splitWords(String str) {
        List<String> result = null;
        if (str == null) {
            return new ArrayList<String>();
        }
        if (containsChinese(str)) {
            result = extractCjkWords(str);
        } else {
            result = extractLatinWords(str);
        }
        return result;
    }

    private boolean containsChinese(String str) {
        Matcher m = chinesePattern.matcher(str);
        return m.find() ? true : false;
    }

    private List<String> extractCjkWords(String str) {
        String s = new String();
        List<String> result = new ArrayList<String>();
        Matcher matcher = wordPattern.matcher(str);
        while (matcher.find()) {
            s = s + matcher.group();
        }
        result.add(s);
        return result;
    }

    private List<String> extractLatinWords(String str) {
        List<String> result = new ArrayList<String>();
        String s = new String();
        Matcher matcher = latinWithSpacePattern.matcher(str);
        while (matcher.find()) {
            s = s + matcher.group();
        }
        // A result made only of whitespace is dropped. An empty string is kept, since \s+ needs at
        // least one character: "!!!" yields [""] while "  " yields [].
        boolean blankOnly = Pattern.compile("\\s+").matcher(s).matches();
        if (!blankOnly) {
            result.add(s);
        }
        return result;
    }

}
