package cn.gardario.proguard;

/*
 * Stand-in for the UPnP library (Cling, not served; its fork org.jupnp has no Android service),
 * under the names that 003 UpnpClient/UpnpServer use. Only the members they call.
 */
/** A service of a device, known by its type. */
public class DeviceService {
	private final DeviceType serviceType;

	public DeviceService(DeviceType serviceType) {
		this.serviceType = serviceType;
	}

	public DeviceType getServiceType() {
		return serviceType;
	}
}
