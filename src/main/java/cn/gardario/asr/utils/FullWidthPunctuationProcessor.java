/*
 * A TextPostProcessor whose init re-assigns the same full-width comma, question and period marks
 * and the same question-word regex that the base constructor sets.
 */
package cn.gardario.asr.utils;

public class FullWidthPunctuationProcessor extends TextPostProcessor {
	public FullWidthPunctuationProcessor() {
		init();
	}

	public TextPostProcessor create() {
		return new FullWidthPunctuationProcessor();
	}

	@Override
	protected void init() {
		commaMark = "，";
		doubleCommaMark = "，，";
		questionMark = "？";
		periodMark = "。";
		questionWordRegex = "([吗呢]$)|(^(请问)|(为(什么|啥))|(怎么))";
	}

	public Object clone() {
		return create();
	}
}
