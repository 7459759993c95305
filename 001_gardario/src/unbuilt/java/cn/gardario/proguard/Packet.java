/*
 * Builds a binary frame from header fields and a list of entries. The body is assembled in memory
 * first so its size is known, then written after a one-byte marker and a two-byte length. Each
 * entry is staged in its own buffer so its length can prefix it.
 */
package cn.gardario.proguard;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

final class Packet implements Serializable {

	/**
	 * Fixed first byte of every frame, written before the length.
	 */
	private byte marker = 0x29;
	/**
	 * Recomputed on each serialize as the body size, not counting the marker or this field; a body
	 * over 32767 bytes wraps when narrowed to short.
	 */
	private short length = 0;
	protected byte clientId[] = new byte[16];
	protected byte deviceId[] = new byte[16];
	protected byte token[] = new byte[16];
	protected short sequence = 0;
	protected short flags = 0;
	protected byte version = 0;
	protected byte signature[] = new byte[16];
	protected byte digest[] = new byte[32];
	protected short count = 0;

	/**
	 * Must hold at least count PacketEntry objects, or get throws IndexOutOfBoundsException, which
	 * the IOException handler does not catch.
	 */
	protected ArrayList entries = new ArrayList();

	private Boolean serialize(DataOutputStream dos) {
		Boolean ret = true;
		DataOutputStream datOut = null;
		short i = 0;
		try {
			ByteArrayOutputStream blk = new ByteArrayOutputStream();
			datOut = new DataOutputStream(blk);
			datOut.flush();

			datOut.write(clientId);// 16 bytes
			datOut.write(deviceId);// 16 bytes
			datOut.write(token);// 16 bytes

			datOut.writeShort(sequence);// 2 bytes
			datOut.writeShort(flags);// 2 bytes
			datOut.writeByte(version);// 1 byte

			// Zeroes the last byte of the field itself, so the change stays in this packet after
			// serializing.
			signature[15] = 0;
			datOut.write(PacketUtil.encodeBytes(signature, signature.length));// 16 bytes

			digest[31] = 0;
			datOut.write(PacketUtil.encodeBytes(digest, digest.length));// 32 bytes

			datOut.writeShort(count);// 2 bytes

			for (; i < count; i++) {
				ByteArrayOutputStream ent = new ByteArrayOutputStream();
				DataOutputStream datEnt = new DataOutputStream(ent);

				datEnt.flush();
				PacketEntry entry = (PacketEntry) entries.get(i);

				if (entry.firstBlock != null && !entry.firstBlock.writeTo(datEnt))
					ret = false;
				if (entry.secondBlock != null && !entry.secondBlock.writeTo(datEnt))
					ret = false;
				if (entry.thirdBlock != null && !entry.thirdBlock.writeTo(datEnt))
					ret = false;
				if (entry.fourthBlock != null && !entry.fourthBlock.writeTo(datEnt))
					ret = false;
				if (entry.fifthBlock != null && !entry.fifthBlock.writeTo(datEnt))
					ret = false;

				// Counts the block bytes plus the 4-byte id but not the 2-byte length: 10 block
				// bytes give 14, and the entry takes 16 bytes of the body.
				entry.length = (Integer.valueOf(ent.size() + 4).shortValue());

				datOut.writeShort(entry.length);// 2 bytes
				datOut.writeInt(entry.id);// 4 bytes
				datOut.write(ent.toByteArray());// entry.length - 4 bytes
			}

			length = Integer.valueOf(blk.size()).shortValue();

			dos.writeByte(marker);
			dos.writeShort(length);
			dos.write(blk.toByteArray());

			// a completed write counts as success even if an entry block failed
			ret = true;

		} catch (IOException ex) {
			ret = false;
		}

		return ret;
	}

	protected final byte[] toByteArray() {
		ByteArrayOutputStream ret = new ByteArrayOutputStream();
		// The success flag from serialize is discarded; callers get whatever bytes reached the
		// stream.
		Packet.this.serialize(new DataOutputStream(ret));
		return ret.toByteArray();
	}

}
