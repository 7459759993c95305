/*
 * Lets a regex name its groups with (?<name>. It keeps the names in a list and compiles a Pattern
 * in which those same groups are plain numbered groups.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NamedPattern
{
  /**
   * Names may mix word characters and CJK ideographs; (?<= and (?<! are not matched, because = and
   * ! fall outside the name class.
   */
  private static final Pattern GROUP_NAME_PATTERN = Pattern.compile("\\(\\?<([\\u4E00-\\u9FA5\\w]+)>");
  private Pattern pattern;
  private String regex;
  /**
   * Names in order of appearance, duplicates kept; position i stands for group i+1 only when no
   * unnamed capturing group comes before it.
   */
  private List groupNames;
  
  public static NamedPattern compile(String pattern)
  {
    return new NamedPattern(pattern, 0);
  }
  
  private NamedPattern(String pattern, int flags)
  {
    this.regex = pattern;
    this.pattern = toJavaRegex(pattern);
    this.groupNames = extractGroupNames(pattern);
  }
  
  public RegexMatcher matcher(CharSequence input)
  {
    return new RegexMatcher(this, input);
  }
  
  Pattern getPattern()
  {
    return this.pattern;
  }
  
  public List getGroupNames()
  {
    return this.groupNames;
  }
  
  @Override
  public String toString()
  {
    // Returns the regex as given, names included, not the converted form.
    return this.regex;
  }
  
  static List extractGroupNames(String regex)
  {
    List allGroupNames = new ArrayList();
    Matcher groupNameMatcher = GROUP_NAME_PATTERN.matcher(regex);
    while (groupNameMatcher.find()) {
      allGroupNames.add(groupNameMatcher.group(1));
    }
    return allGroupNames;
  }
  
  // Turns every named group "(?<name>" into a plain capturing group "("
  static Pattern toJavaRegex(String regex)
  {
    Matcher groupNameMatcher = GROUP_NAME_PATTERN.matcher(regex);
    // For (?<a>x)(?<b>y) this gives (x)(y), with b as group 2.
    String convertedRegex = groupNameMatcher.replaceAll("(");
    return Pattern.compile(convertedRegex);
  }
}
