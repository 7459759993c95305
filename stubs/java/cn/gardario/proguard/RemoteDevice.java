package cn.gardario.proguard;

/*
 * Stand-in for the UPnP library (Cling, not served; its fork org.jupnp has no Android service),
 * under the names that 003 UpnpClient/UpnpServer use. Only the members they call.
 */
/** A device found on the network at a host. */
public class RemoteDevice extends Device {
	private final String host;

	public RemoteDevice(String host, DeviceIdentity identity, DeviceType type,
			DeviceDetails details, DeviceService[] services) {
		super(identity, type, details, services);
		this.host = host;
	}

	public String getHost() {
		return host;
	}
}
