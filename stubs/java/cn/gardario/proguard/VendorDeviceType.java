package cn.gardario.proguard;

/*
 * Stand-in for the UPnP library (Cling, not served; its fork org.jupnp has no Android service),
 * under the names that 003 UpnpClient/UpnpServer use. Only the members they call.
 */
/** Type of a device: namespace, vendor name and version. */
public class VendorDeviceType extends DeviceType {

	public VendorDeviceType(String namespace, String typeName, int version) {
		super(namespace, typeName, version);
	}
}
