/*
 * Fields are written little-endian by putInt and ASCII tags by put; the PCM data itself is not
 * included.
 */
package cn.gardario.asr.utils;

/**
 * The 44-byte RIFF/WAVE header for 16-bit PCM data of the given size.
 */
public class WavUtil {
	public static byte[] createWavHeader(int dataSize, int channels, int sampleRate) {
		// For 16 kHz mono, byteRate = 16000 * 1 * 2 = 32000, and the block align written below is
		// 2.
		int byteRate = sampleRate * channels * 2;
		byte[] h = new byte[44];
		put(h, 0, "RIFF");
		putInt(h, 4, dataSize + 36);
		put(h, 8, "WAVEfmt ");
		putInt(h, 16, 16);
		// Format tag 1 is PCM; single bytes suffice here and for channels, block align and bit
		// depth, because the array starts zeroed.
		h[20] = 1;
		h[22] = (byte) channels;
		putInt(h, 24, sampleRate);
		putInt(h, 28, byteRate);
		h[32] = (byte) (channels * 2);
		h[34] = 16;
		put(h, 36, "data");
		putInt(h, 40, dataSize);
		return h;
	}

	private static void put(byte[] h, int at, String s) {
		for (int i = 0; i < s.length(); i++) {
			h[at + i] = (byte) s.charAt(i);
		}
	}

	private static void putInt(byte[] h, int at, int v) {
		for (int i = 0; i < 4; i++) {
			// Byte i takes bits 8i to 8i+7, least significant first, as RIFF requires.
			h[at + i] = (byte) (v >> (8 * i));
		}
	}
}
