/*
 * Compiles regular expressions written with (?<name>...) groups by stripping the names before
 * handing the text to java.util.regex. The names are kept, in order of appearance, next to the
 * compiled Pattern. of is the only entry point. matcher wraps an input in a PatternMatcher that
 * reaches both the Pattern and the name list through this object. The source text is kept
 * unchanged for toString.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for named group regex, use "(?\<GROUP-NAME\>PATTERN)" format. The
 * named groups are turned into plain "(" groups for java.util.regex.Pattern,
 * while the group names are kept in a separate list.
 */
public class NamedRegex {
    /**
     * <br>
     * We inspect the raw pattern to detect the group names. The implementation
     * uses his own pattern that finds groups.
     */
    private static final Pattern groupNamePattern = Pattern.compile("\\(\\?<([\\u4E00-\\u9FA5\\w]+)>");

    private Pattern pattern;
    private List groupNames;
    private String source;

    /**
     * Compiles the given pattern into a named pattern.
     * 
     * @param pattern
     *            the regular expression pattern
     * @return the named pattern instance
     * @exception PatternSyntaxException
     *                If the expression's syntax is invalid
     */
    public static NamedRegex of(String pattern) {
        return new NamedRegex(pattern, 0);
    }

    /**
     * Private constructor. We need to initialize internal fields.
     * 
     * @param pattern
     *            the regular expression pattern.
     */
    private NamedRegex(String pattern, int type) {
        // The compiled pattern and the name list come from the same source text, so the i-th name
        // belongs to the i-th named group in it.
        this.source = pattern;
        this.pattern = toJavaPattern(pattern);
        this.groupNames = extractGroupNames(pattern);
    }

    /**
     * Gives a new named matcher related to this named pattern.
     * 
     * @param input
     *            the input sequence
     * @return the created named matcher
     */
    public PatternMatcher matcher(CharSequence input) {
        // Each call builds a new matcher, so one NamedRegex can serve several inputs.
        return new PatternMatcher(this, input);
    }

    /**
     * <p>
     * Returns pure java pattern instance.
     * </p>
     * The java version of regular expression pattern does not know anything
     * about group names, so you won't be able to obtain matched values by
     * group-name from java returned matcher.
     * 
     * @return java.util.regex.Pattern instance
     */
    Pattern getPattern() {
        return pattern;
    }

    /**
     * @return the list of group names.
     */
    public List getGroupNames() {
        return groupNames;
    }

    /**
     * To string.
     * 
     * @return the given pattern
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return source;
    }

    // ////////////////////////////////////////////////////////
    // Static helpers
    // ///////////////////////////////////////////////////////

    /**
     * Extract a list of group names from a regexp
     * 
     * @param regexp
     *            the regular expression
     * @return list of group names
     */
    static List extractGroupNames(String regexp) {
        List results = new ArrayList();
        Matcher matcher = groupNamePattern.matcher(regexp);
        // For example, (?<city>\w+)-(?<num>\d+) yields [city, num]; a name that appears twice is
        // listed twice.
        while (matcher.find()) {
            results.add(matcher.group(1));
        }
        return results;
    }

    /**
     * Convert source regexp with name to regexp without name.
     * 
     * @param regexpWithNames
     *            original regex with name
     * @return re without names
     */
    static Pattern toJavaPattern(String regexpWithNames) {
        // Every (?<name> is replaced by a plain (, so (?<city>\w+)-(?<num>\d+) compiles as
        // (\w+)-(\d+) with groups 1 and 2. Any plain capturing group in the source also takes a
        // group number. Pattern.compile throws PatternSyntaxException if the result is invalid.
        return Pattern.compile(groupNamePattern.matcher(regexpWithNames).replaceAll("("));
    }
}
