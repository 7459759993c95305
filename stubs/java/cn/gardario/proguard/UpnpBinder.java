package cn.gardario.proguard;

/*
 * Stand-in for the UPnP library (Cling, not served; its fork org.jupnp has no Android service),
 * under the names that 003 UpnpClient/UpnpServer use. Only the members they call.
 */
/** What the UPnP service gives to the components bound to it. */
public interface UpnpBinder {

	Registry getRegistry();

	ControlPoint getControlPoint();
}
