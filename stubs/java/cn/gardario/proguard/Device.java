package cn.gardario.proguard;

/*
 * Stand-in for the UPnP library (Cling, not served; its fork org.jupnp has no Android service),
 * under the names that 003 UpnpClient/UpnpServer use. Only the members they call.
 */
/** A UPnP device: identity, type, details and services. */
public class Device {
	private final DeviceIdentity identity;
	private final DeviceType type;
	private final DeviceDetails details;
	private final DeviceService[] services;

	public Device(DeviceIdentity identity, DeviceType type, DeviceDetails details,
			DeviceService[] services) {
		this.identity = identity;
		this.type = type;
		this.details = details;
		this.services = services;
	}

	public DeviceIdentity getIdentity() {
		return identity;
	}

	public DeviceType getType() {
		return type;
	}

	public DeviceDetails getDetails() {
		return details;
	}

	public DeviceService[] getServices() {
		return services;
	}

	public boolean isReady() {
		return identity != null && type != null && details != null;
	}

	public DeviceService findService(DeviceType serviceType) {
		for (int i = 0; i < services.length; i++) {
			if (services[i].getServiceType().equals(serviceType)) {
				return services[i];
			}
		}
		return null;
	}
}
