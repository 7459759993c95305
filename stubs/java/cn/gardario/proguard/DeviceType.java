package cn.gardario.proguard;

/*
 * Stand-in for the UPnP library (Cling, not served; its fork org.jupnp has no Android service),
 * under the names that 003 UpnpClient/UpnpServer use. Only the members they call.
 */
/** Type of a service: namespace, name and version. */
public class DeviceType {
	private final String namespace;
	private final String typeName;
	private final int version;

	public DeviceType(String namespace, String typeName) {
		this(namespace, typeName, 1);
	}

	public DeviceType(String namespace, String typeName, int version) {
		this.namespace = namespace;
		this.typeName = typeName;
		this.version = version;
	}

	public String getTypeName() {
		return typeName;
	}

	public boolean equals(Object other) {
		return other instanceof DeviceType && toString().equals(other.toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}

	public String toString() {
		// Cling writes "service" in this position; this stub writes the class name, DeviceType.
		return "urn:" + namespace + ":" + getClass().getSimpleName() + ":" + typeName + ":" + version;
	}
}
