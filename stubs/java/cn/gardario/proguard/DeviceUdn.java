package cn.gardario.proguard;

/*
 * Stand-in for the UPnP library (Cling, not served; its fork org.jupnp has no Android service),
 * under the names that 003 UpnpClient/UpnpServer use. Only the members they call.
 */
import java.util.UUID;

/** Unique device name. */
public class DeviceUdn {
	private final UUID uuid;

	public DeviceUdn(UUID uuid) {
		this.uuid = uuid;
	}

	public boolean equals(Object other) {
		return other instanceof DeviceUdn && ((DeviceUdn) other).uuid.equals(uuid);
	}

	public int hashCode() {
		return uuid.hashCode();
	}

	public String toString() {
		return "uuid:" + uuid;
	}
}
