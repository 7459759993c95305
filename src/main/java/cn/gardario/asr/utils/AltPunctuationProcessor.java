/*
 * A TextPostProcessor variant that keeps the base full-width marks and comma handling and only
 * replaces the question-word regex used to choose the end mark.
 */
package cn.gardario.asr.utils;

public class AltPunctuationProcessor
        extends TextPostProcessor {
    public AltPunctuationProcessor() {
        init();
    }

    public TextPostProcessor create() {
        return new AltPunctuationProcessor();
    }

    protected void init() {
        questionWordRegex = "([[\u54a9\u55ce]|\u4e5c\u91ce|\u4e5c]$|^(\u70b9\u89e3))";
    }

    public Object clone() {
        return create();
    }
}
