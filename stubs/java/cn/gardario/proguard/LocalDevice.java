package cn.gardario.proguard;

/*
 * Stand-in for the UPnP library (Cling, not served; its fork org.jupnp has no Android service),
 * under the names that 003 UpnpClient/UpnpServer use. Only the members they call.
 */
/** A device of this host. */
public class LocalDevice extends Device {

	public LocalDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details,
			LocalService service) throws ValidationException {
		super(identity, type, details, new DeviceService[] { service });
		if (identity == null || type == null || details == null || service == null) {
			throw new ValidationException("device without identity, type, details or service");
		}
	}
}
