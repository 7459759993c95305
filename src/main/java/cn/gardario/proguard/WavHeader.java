/*
 * Writes the nine fields little-endian between the literal RIFF, WAVE fmt and data tags, always
 * 4+4+8+4+2+2+4+4+2+2+4+4 = 44 bytes. No field is computed or checked here.
 */
package cn.gardario.proguard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The 44-byte RIFF/WAVE header of a PCM file; the caller fills the fields.
 */
class WavHeader {
	int chunkSize;
	int fmtSize;
	short audioFormat;
	short numChannels;
	int sampleRate;
	/**
	 * In the WAVE format this is sampleRate × numChannels × bitsPerSample / 8, e.g. 16000 × 1 × 16
	 * / 8 = 32000; toBytes writes whatever is stored.
	 */
	int byteRate;
	short blockAlign;
	short bitsPerSample;
	int dataSize;

	byte[] toBytes() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(44);
		out.write(new byte[] { 'R', 'I', 'F', 'F' });
		writeInt(out, chunkSize);
		out.write(new byte[] { 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ' });
		writeInt(out, fmtSize);
		writeShort(out, audioFormat);
		writeShort(out, numChannels);
		writeInt(out, sampleRate);
		writeInt(out, byteRate);
		writeShort(out, blockAlign);
		writeShort(out, bitsPerSample);
		out.write(new byte[] { 'd', 'a', 't', 'a' });
		writeInt(out, dataSize);
		return out.toByteArray();
	}

	/**
	 * Low byte first; ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the shifts
	 * need no mask. E.g. 16000 (0x3E80) is written as 80 3E 00 00.
	 */
	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v);
		out.write(v >> 8);
		out.write(v >> 16);
		out.write(v >> 24);
	}

	/**
	 * Same for 16 bits: v widens to int with its sign, but each write keeps only the low byte, so
	 * 1 gives 01 00 and -1 gives FF FF.
	 */
	private static void writeShort(ByteArrayOutputStream out, short v) {
		out.write(v);
		out.write(v >> 8);
	}
}
