/*
 * Matches input against a NamedPattern and reads groups by number or by name, passing every other
 * call to a java.util.regex.Matcher. As with Matcher, matches() or find() must succeed before any
 * group, start or end call.
 */
package cn.gardario.proguard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

public class RegexMatcher
  implements GrammarMatchResult
{
  private NamedPattern namedPattern;
  private Matcher matcher;
  
  RegexMatcher(NamedPattern namedPattern, CharSequence input)
  {
    this.namedPattern = namedPattern;
    this.matcher = namedPattern.getPattern().matcher(input);
  }
  
  RegexMatcher() {}
  
  public boolean matches()
  {
    return this.matcher.matches();
  }
  
  public boolean find()
  {
    return this.matcher.find();
  }
  
  @Override
  public String group()
  {
    return this.matcher.group();
  }
  
  @Override
  public String group(int group)
  {
    return this.matcher.group(group);
  }
  
  @Override
  public int groupCount()
  {
    return this.matcher.groupCount();
  }
  
  // Returns the first non-null group captured under the given name
  public String groupByName(String string)
  {
    // Repeated names are allowed, so alternations work: for (?<n>a)|(?<n>b) on input b, group 1 is
    // null and group 2 is returned. The result is null when the name is unknown or none of its
    // groups took part in the match.
    List indexes = groupIndexes(string);
    Iterator iterator = indexes.iterator();
    String groupValue;
    while (iterator.hasNext())
    {
      int index = ((Integer)iterator.next()).intValue();
      groupValue = group(index);
      if (groupValue != null) {
        return groupValue;
      }
    }
    return null;
  }
  
  private List groupIndexes(String string)
  {
    List groupIndex = new ArrayList();
    // Adds i+1 because Matcher group 0 is the whole match, so the first name is group 1.
    for (int i = 0; i < this.namedPattern.getGroupNames().size(); i++) {
      if (((String)this.namedPattern.getGroupNames().get(i)).equals(string)) {
        groupIndex.add(Integer.valueOf(i + 1));
      }
    }
    return groupIndex;
  }
  
  @Override
  public int start()
  {
    return this.matcher.start();
  }
  
  @Override
  public int start(int index)
  {
    return this.matcher.start(index);
  }
  
  @Override
  public int end()
  {
    return this.matcher.end();
  }
  
  @Override
  public int end(int index)
  {
    return this.matcher.end(index);
  }
  
  @Override
  public int hashCode()
  {
    // The hash and the text both follow the wrapped Matcher, not the named pattern or the input.
    return this.matcher.hashCode();
  }
  
  @Override
  public String toString()
  {
    return this.matcher.toString();
  }
}
