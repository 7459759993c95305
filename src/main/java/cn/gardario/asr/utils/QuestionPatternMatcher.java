/*
 * Guesses whether an English sentence is a question by testing it against a static list of
 * case-insensitive regexes, built once in the static initializer. detectQuestion returns "?" on
 * the first pattern that matches and "." otherwise. SpacedPunctuationProcessor calls it to pick
 * the end mark for its whole accumulated history.
 */
package cn.gardario.asr.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class QuestionPatternMatcher {

    /**
     * Public and mutable, so patterns added from elsewhere also take part; an empty list always
     * yields ".".
     */
    public static List questionPatterns = new ArrayList();
    public static final String periodMark = ".";

    public static String detectQuestion(String str) {
        String s = str;
        Iterator iterator = questionPatterns.iterator();

        while (iterator.hasNext()) {
            Pattern questionPattern = (Pattern) iterator.next();
            // find() matches anywhere, and no pattern has word boundaries, so "this it" hits the
            // "is it" pattern. For example, "how are you" matches "^(...how...) " and gives "?",
            // while "we are going" matches nothing and gives ".".
            if (questionPattern.matcher(s).find())
                return "?";
        }

        return ".";
    }

    private static Pattern compilePattern(String pattern) {
        return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
    }

    static {
        // Each auxiliary-plus-pronoun pattern comes in a pair: the first needs a space and more
        // text after the pronoun, and the second requires the string to end right at the pronoun.
        questionPatterns.add(compilePattern("(should|should not|shouldn't|ought to|ought not to|oughtn't|may|may not|mayn't|need|need not|needn't|must|must not|mustn't|were|were not|weren't|could|could not|couldn't|will|will not|won’t|are|are not|aren't|can|can not|can't|have|have not|haven't|had|had not|hadn't|do|do not|don't|did|did not|didn't|shall|shall not|shan't) (you|we|I|they) .*"));
        questionPatterns.add(compilePattern("(should|should not|shouldn't|ought to|ought not to|oughtn't|may|may not|mayn't|need|need not|needn't|must|must not|mustn't|were|were not|weren't|could|could not|couldn't|will|will not|won’t|are|are not|aren't|can|can not|can't|have|have not|haven't|had|had not|hadn't|do|do not|don't|did|did not|didn't|shall|shall not|shan't) (you|we|I|they)$"));
        questionPatterns.add(compilePattern("(am|am not|ain't) (i) .*"));
        questionPatterns.add(compilePattern("(am|am not|ain't) (i)$"));
        questionPatterns.add(compilePattern("(was|was not|wasn't|is|is not|isn't|has|has not|hasn't|can|can not|can't|does|does not|doesn't|did|did not|didn't|had|had not|hadn't) (it|he|she) .*"));
        questionPatterns.add(compilePattern("(was|was not|wasn't|is|is not|isn't|has|has not|hasn't|can|can not|can't|does|does not|doesn't|did|did not|didn't|had|had not|hadn't) (it|he|she)$"));
        questionPatterns.add(compilePattern("^(has|has not|hasn't|can|can not|can't|does|does not|doesn't|did|did not|didn't|had|had not|hadn't) "));
        questionPatterns.add(compilePattern("^(has|has not|hasn't|can|can not|can't|does|does not|doesn't|did|did not|didn't|had|had not|hadn't) (that) "));
        questionPatterns.add(compilePattern("^(who|when|what|where|which|how|why|how much|how many|how long|how old|what's|what is) "));
        // Alternation binds loosest here, so only "how old" is tied to the end of the string,
        // while "why", "how much", "how many" and "how long" match anywhere.
        questionPatterns.add(compilePattern("why|how much|how many|how long|how old$"));
        questionPatterns.add(compilePattern("(who|when|what|where|which|how|why|how much|how many|how long|how old|what's) (do|did|is|hava|had|had not) .*"));
        questionPatterns.add(compilePattern("(who|when|what|where|which|how|why|how much|how many|how long|how old|what's) (do|did|is|hava|had|had not) "));

    }
}
