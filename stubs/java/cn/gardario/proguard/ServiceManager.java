package cn.gardario.proguard;

/*
 * Stand-in for the UPnP library (Cling, not served; its fork org.jupnp has no Android service),
 * under the names that 003 UpnpClient/UpnpServer use. Only the members they call.
 */
/** Runs a local service on an instance of its implementation class. */
public class ServiceManager {
	private final LocalService service;
	private final Class implementation;

	public ServiceManager(LocalService service, Class implementation) {
		this.service = service;
		this.implementation = implementation;
	}
}
