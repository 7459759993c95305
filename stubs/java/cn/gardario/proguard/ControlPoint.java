package cn.gardario.proguard;

/*
 * Stand-in for the UPnP library (Cling, not served; its fork org.jupnp has no Android service),
 * under the names that 003 UpnpClient/UpnpServer use. Only the members they call.
 */
/** Sends searches for devices; the answers reach the registry's listeners. */
public class ControlPoint {
	private final Registry registry;

	public ControlPoint(Registry registry) {
		this.registry = registry;
	}

	public void search(SearchRequest request) {
		// No network search here: the registry answers it.
		registry.search(request.getServiceType());
	}
}
