package cn.gardario.asr.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The recognizer's text punctuation: a pause tag turns into a comma, and the end mark follows the
 * whole text.
 */
public class TextPostProcessorTest {

    @Test
    public void aTextFinishedAtOnceGetsNoLeadingComma() {
        assertEquals("你好。", new TextPostProcessor().finish("</s>你好"));
    }
}
