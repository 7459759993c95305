/*
 * Punctuates English-style recognition text: chunks are joined with single spaces and ASCII
 * commas, and finish adds a "?" or "." that QuestionPatternMatcher picks from the whole history.
 * It reuses the base cleanText and pending-comma bookkeeping. Unlike the base, it trims each chunk
 * and appends to history only after the comma and spacing steps.
 */
package cn.gardario.asr.utils;

import java.util.regex.Pattern;

public class SpacedPunctuationProcessor
        extends TextPostProcessor {
    /**
     * Turns a space followed by a comma into a bare comma, or into a space when punctuation is
     * off.
     */
    protected Pattern spacedCommaPattern = Pattern.compile(" ,");

    public SpacedPunctuationProcessor() {
        init();
    }

    public TextPostProcessor create() {
        return new SpacedPunctuationProcessor();
    }

    /**
     * The comma patterns compiled from the full-width defaults in the base constructor are
     * recompiled here from the ASCII regex strings.
     */
    protected void init() {
        commaMark = ",";
        questionMark = "?";
        periodMark = ".";
        doubleCommaMark = ",,";
        leadingCommaRegex = "^" + commaMark;
        trailingCommaRegex = commaMark + "$";
        leadingCommaPattern = Pattern.compile(leadingCommaRegex);
        trailingCommaPattern = Pattern.compile(trailingCommaRegex);
    }

    protected String selectEndMark(String text) {
        return QuestionPatternMatcher.detectQuestion(text);
    }

    public String process(String result) {
        if (result == null) return "";
        if ("".equals(result)) return "";
        result = cleanText(result.trim());
        if ("".equals(history) || !"".equals(pendingPunctuation))
            result = leadingCommaPattern.matcher(result).replaceAll("");
        // Trace on a fresh processor: "hello," returns "hello" and holds "," pending; "world" then
        // becomes ",world", and history reads "hello,world".
        if (endsWithComma(result)) {
            result = trailingCommaPattern.matcher(result).replaceAll("");
            pendingPunctuation = commaMark;
        } else {
            if (punctuationEnabled)
                result = pendingPunctuation + result;
            else //不插标点，而是加空格
                result = " " + result;
            pendingPunctuation = "";
        }
        result = result.trim();
        // A space separates this chunk from earlier text, and the comma step below then pulls a
        // pending comma back against the previous word.
        if (!"".equals(history) && !"".equals(result)) {
            result = " " + result;
        }
        if (punctuationEnabled)
            result = spacedCommaPattern.matcher(result).replaceAll(",");
        else
            result = spacedCommaPattern.matcher(result).replaceAll(" ");
        history += result;
        return result;
    }

    public String finish(String result) {
        Pattern finalizeCommaPattern = Pattern.compile("(" + trailingCommaRegex + ")");
        String finishResult = "";
        if (result == null) result = "";
        finishResult = cleanText(result.trim());
        finishResult = finalizeCommaPattern.matcher(finishResult).replaceAll("");
        if ("".equals(finishResult) && "".equals(history)) return finishResult;
        if ("".equals(history) || !"".equals(pendingPunctuation)) {
            finishResult = leadingCommaPattern.matcher(finishResult).replaceAll("");
        }
        finishResult = finishResult.trim();
        // history is checked before this chunk is added, so the pending comma is applied and
        // cleared only when earlier chunks exist.
        if (!"".equals(history)) {
            if (punctuationEnabled)
                finishResult = pendingPunctuation + finishResult;
            else
                finishResult = " " + finishResult;
            pendingPunctuation = "";
        }
        if (!"".equals(history) && !"".equals(finishResult)) {
            finishResult = " " + finishResult;
        }
        history += finishResult;
        if (punctuationEnabled) {
            finishResult = spacedCommaPattern.matcher(finishResult).replaceAll(",");

            // The end mark is chosen from the whole history; for example, finish("how are you") on
            // a fresh processor returns "how are you?".
            finishResult += selectEndMark(history);
        } else {
            finishResult = spacedCommaPattern.matcher(finishResult).replaceAll(" ");

        }
        return finishResult;
    }

    public Object clone() {

        return create();
    }
}
