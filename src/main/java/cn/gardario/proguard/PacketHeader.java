/*
 * A fixed-layout header that is written field by field to a DataOutputStream, which writes each
 * value big-endian.
 */
package cn.gardario.proguard;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

final class PacketHeader implements Serializable {
	private byte version = 4;
	protected int sequence = 0;
	protected int length = 0;
	protected short flags = 0;
	protected short status = 0;
	protected int timestamp = 0;
	protected byte checksum = 0;
	
	/**
	 * Writes 18 bytes in declaration order. It returns true only when every write succeeds; an
	 * IOException is printed and returns false, and part of the header may already have been
	 * written.
	 */
	protected final Boolean write(DataOutputStream dos) {
		Boolean ret = false;
		
		try {
			dos.writeByte(this.version);
			dos.writeInt(this.sequence);
			dos.writeInt(this.length);
			dos.writeShort(this.flags);
			dos.writeShort(this.status);
			dos.writeInt(this.timestamp);
			dos.writeByte(this.checksum);
			
			ret = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
}
