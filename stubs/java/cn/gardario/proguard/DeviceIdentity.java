package cn.gardario.proguard;

/*
 * Stand-in for the UPnP library (Cling, not served; its fork org.jupnp has no Android service),
 * under the names that 003 UpnpClient/UpnpServer use. Only the members they call.
 */
/** Identity of a device: its UDN. */
public class DeviceIdentity {
	private final DeviceUdn udn;

	public DeviceIdentity(DeviceUdn udn) {
		this.udn = udn;
	}

	public DeviceUdn getUdn() {
		return udn;
	}
}
