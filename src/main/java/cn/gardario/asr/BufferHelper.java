package cn.gardario.asr;

/**
 * Holder kept by RecognizerManager for its audio buffering.
 */
public class BufferHelper {
}
