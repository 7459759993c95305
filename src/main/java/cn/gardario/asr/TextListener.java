package cn.gardario.asr;

/**
 * Callback that receives a piece of text.
 */
public interface TextListener
{
    void onText(String text);
}
