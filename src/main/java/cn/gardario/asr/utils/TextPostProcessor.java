/*
 * Turns a stream of partial speech-recognition chunks into punctuated text. process handles each
 * interim chunk, finish handles the last one and adds a question or period mark chosen from the
 * accumulated history, and reset clears that history for the next utterance. A comma at the end of
 * a chunk is held in pendingPunctuation and put in front of the next chunk that doesn't end in a
 * comma. Subclass constructors call init after this constructor has set the full-width defaults.
 */
package cn.gardario.asr.utils;

import java.util.regex.Pattern;

public class TextPostProcessor {
    protected String history = "";
    protected String pendingPunctuation = "";
    protected final Pattern spacePattern;
    protected String commaMark;
    protected String doubleCommaMark;
    protected String questionMark;
    protected String periodMark;
    protected String questionWordRegex;
    protected String leadingCommaRegex;
    protected String trailingCommaRegex;
    protected boolean punctuationEnabled;
    protected Pattern lastPattern;
    protected Pattern leadingCommaPattern;
    protected Pattern trailingCommaPattern;

    protected void init() {
    }

    public TextPostProcessor() {
        // Drops a space that follows any character other than a lowercase ASCII letter, e.g. "你 好"
        // becomes "你好" while "hello world" keeps its space.
        spacePattern = Pattern.compile("([^a-z]) ");
        commaMark = "，";
        doubleCommaMark = "，，";
        questionMark = "？";
        periodMark = "。";
        questionWordRegex = "([吗呢]$)|(^(请问)|(为(什么|啥))|(怎么))";
        leadingCommaRegex = "^" + commaMark;
        trailingCommaRegex = commaMark + "$";
        punctuationEnabled = true;
        lastPattern = null;
        leadingCommaPattern = Pattern.compile(leadingCommaRegex);
        trailingCommaPattern = Pattern.compile(trailingCommaRegex);
    }

    public TextPostProcessor create() {
        return new TextPostProcessor();
    }

    public void setPunctuationEnable(boolean value) {
        punctuationEnabled = value;
    }

    public boolean isPunctuationEnabled(boolean defaultValue) {
        return punctuationEnabled;
    }

    public String process(String result) {
        if (result == null) return "";
        if ("".equals(result)) return "";
        result = cleanText(result);
        if ("".equals(history) || !"".equals(pendingPunctuation))
            result = leadingCommaPattern.matcher(result).replaceAll("");
        // history is updated before the trailing comma is stripped, which lets cleanText drop a
        // repeated trailing comma from the next chunk.
        history += result;
        // Trace: process("你好</s>") returns "你好" with "，" pending, then process("世界") returns
        // "，世界", so the outputs join to "你好，世界".
        if (endsWithComma(result)) {
            result = trailingCommaPattern.matcher(result).replaceAll("");
            pendingPunctuation = commaMark;
        } else {
            if (punctuationEnabled)
                result = pendingPunctuation + result;
            pendingPunctuation = "";
        }
        return result;
    }

    public String cleanText(String result) {
        if (result == null || "".equals(result)) return "";
        // "<s>" and "<unk>" are removed; runs of "</s>" and each "<SIL>" become a comma, or vanish
        // when punctuation is off, and a doubled comma collapses to one.
        Pattern removeTagPattern = Pattern.compile("<s>|<unk>");
        Pattern replaceTagPattern = Pattern.compile("(</s>)+|<SIL>");
        Pattern removePattern = Pattern.compile(doubleCommaMark);
        result = removeTagPattern.matcher(result).replaceAll("");
        if (punctuationEnabled)
            result = removePattern.matcher(replaceTagPattern.matcher(result).replaceAll(commaMark)).replaceAll(commaMark);
        else
            result = removePattern.matcher(replaceTagPattern.matcher(result).replaceAll("")).replaceAll("");
        result = spacePattern.matcher(result).replaceAll("$1");
        // If history already ends with a comma, a comma ending this chunk is dropped.
        if (endsWithComma(history))
            result = trailingCommaPattern.matcher(result).replaceAll("");
        return result;
    }

    public boolean startsWithComma(String result) {
        if ("".equals(result)) return false;
        return leadingCommaPattern.matcher(result).find();
    }

    public boolean endsWithComma(String result) {
        if (result == null || "".equals(result)) return false;
        return trailingCommaPattern.matcher(result).find();
    }


    public String finish(String result) {
        // Unlike process, finish strips any trailing comma and appends an end mark; history is not
        // cleared, so reset is needed before the next utterance.
        Pattern finalizeCommaPattern = Pattern.compile("(" + trailingCommaRegex + ")");
        String finishResult = "";
        if (result == null) result = "";
        finishResult = cleanText(result);
        finishResult = finalizeCommaPattern.matcher(finishResult).replaceAll("");
        if ("".equals(finishResult) && "".equals(history)) return finishResult;
        if ("".equals(history) || !"".equals(pendingPunctuation)) {
            finishResult = leadingCommaPattern.matcher(finishResult).replaceAll("");
        }
        history += finishResult;
        // history is non-empty whenever this chunk or an earlier one had text, so the pending
        // comma is placed in front and then cleared.
        if (!"".equals(history)) {
            if (punctuationEnabled)
                finishResult = pendingPunctuation + finishResult;
            pendingPunctuation = "";
        }
        if (punctuationEnabled)
            finishResult += selectEndMark(history);
        return finishResult;
    }

    protected String selectEndMark(String text) {
        // The pattern is compiled on each call from questionWordRegex, so a subclass only changes
        // the string in init; for example, a history of "为什么" matches and yields questionMark.
        Pattern questionWordPattern = Pattern.compile(questionWordRegex);
        if (questionWordPattern.matcher(text).find())
            return questionMark;
        else
            return periodMark;
    }

    public void reset() {
        history = "";
        pendingPunctuation = "";
    }

    /**
     * Returns a new instance from create(), so history, the pending comma and the punctuation flag
     * start again from their defaults.
     */
    public Object clone() {
        return create();
    }
}
