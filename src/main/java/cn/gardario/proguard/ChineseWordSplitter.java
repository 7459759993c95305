/*
 * Pulls runs of two or more consecutive characters in the U+4E00 to U+9FA5 range out of a string,
 * in the order they appear.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChineseWordSplitter {

    private final String chineseRunRegex = "([\u4e00-\u9fa5]{2,})";

    public List<String> splitWords(String target) {
        List<String> result = null;
        // A null input gives an empty list, not null.
        if (target == null) {
            return new ArrayList<String>();
        }
        result = new ArrayList<String>();
        // When the input has a space, it is first scanned with every whitespace character turned
        // into a comma, so runs break at spaces. It is then scanned again with whitespace removed,
        // which joins runs across spaces. The result can therefore hold both forms and duplicates.
        if (target.contains(" ")) {
            String s = target.replaceAll("(\\s)", ",");
            result.addAll(extractChineseRuns(s));
        }
        String s = target.replaceAll("\\s", "");
        result.addAll(extractChineseRuns(s));
        return result;
    }

    private List<String> extractChineseRuns(String s) {
        Pattern p = Pattern.compile(chineseRunRegex);
        Matcher m = p.matcher(s);
        List<String> runs = new ArrayList<String>();
        while (m.find()) {
            runs.add(m.group());
        }
        return runs;
    }
}
