package cn.gardario.proguard;

/*
 * Stand-in for the UPnP library (Cling, not served; its fork org.jupnp has no Android service),
 * under the names that 003 UpnpClient/UpnpServer use. Only the members they call.
 */
/** A service of this host's device, run by its manager. */
public class LocalService extends DeviceService {
	private ServiceManager manager;

	public LocalService(DeviceType serviceType) {
		super(serviceType);
	}

	public void setManager(ServiceManager manager) {
		this.manager = manager;
	}
}
