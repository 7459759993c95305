/*
 * Wraps a Device so that a list can show it through toString; getWrapped returns the device
 * itself.
 */
package cn.gardario.proguard;

/**
 * A device found by the UPnP scan, shown by its host: the address of a device found on the
 * network, empty for a device of this host.
 */
public class HostWrapper {
	private Device device;

	public HostWrapper(Device device) {
		this.device = device;
	}

	public Device getWrapped() {
		return device;
	}

	@Override
	public String toString() {
		if (device instanceof RemoteDevice) {
			String host = ((RemoteDevice) device).getHost();
			// A remote device without a host shows as "" rather than "null".
			return host == null ? "" : host;
		}
		return "";
	}
}
