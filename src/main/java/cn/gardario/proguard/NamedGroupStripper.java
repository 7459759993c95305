/*
 * Makes a regex's plain capturing groups non-capturing, leaving groups that start with a question
 * mark and escaped parentheses as they are. For a(b)\(c the result is a(?:b)\(c.
 */
package cn.gardario.proguard;

public class NamedGroupStripper
{
  // Rewrites plain capturing groups as non-capturing ones, keeping "(?:" and "(?<" groups
  public static String strip(String regex)
  {
    StringBuffer strippedRegex = new StringBuffer();
    char[] chars = regex.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      char c = chars[i];
      if (!String.valueOf(c).equals("(")) {
        strippedRegex.append(c);
      } else {
        // A parenthesis within the last two characters ends the scan, so the text from it on is
        // dropped: ab() yields ab.
        if (i + 2 >= chars.length) {
          return strippedRegex.toString();
        }
        String cc = "" + chars[(i + 1)] + chars[(i + 2)];
        if (cc.equals("?:")) {
          strippedRegex.append(c);
        } else if (cc.equals("?<")) {
          strippedRegex.append(c);
        } else if (chars[(i + 1)] == '?' || isEscaped(chars, i)) {
          strippedRegex.append(c);
        } else {
          strippedRegex.append("(?:");
        }
      }
    }
    return strippedRegex.toString();
  }

  /**
   * Counts the backslashes directly before index; an odd count escapes the parenthesis, so \\(
   * still opens a group.
   */
  private static boolean isEscaped(char[] chars, int index)
  {
    int count = 0;
    for (int j = index - 1; j >= 0 && chars[j] == '\\'; j--) {
      count++;
    }
    return count % 2 == 1;
  }
}
