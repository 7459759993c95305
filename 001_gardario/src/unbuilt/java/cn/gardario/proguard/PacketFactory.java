/*
 * Static entry point that hands all packet-building arguments unchanged to PacketUtil.buildPacket.
 */
package cn.gardario.proguard;

import android.location.Location;

public final class PacketFactory {
	protected static Packet createPacket(Location location,
			LocationConfig config, int nClientId, byte nVersion, long lToken,
			boolean bPrivate) {
		return PacketUtil.buildPacket(location, config, nClientId, nVersion, lToken, bPrivate);
	}
}
