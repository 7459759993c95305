package cn.gardario.proguard;

/*
 * Stand-in for the UPnP library (Cling, not served; its fork org.jupnp has no Android service),
 * under the names that 003 UpnpClient/UpnpServer use. Only the members they call.
 */
/** A search for the devices that offer a service type. */
public class SearchRequest {
	private final DeviceType serviceType;

	public SearchRequest(DeviceType serviceType) {
		this.serviceType = serviceType;
	}

	public DeviceType getServiceType() {
		return serviceType;
	}
}
