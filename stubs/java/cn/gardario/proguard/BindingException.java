package cn.gardario.proguard;

/*
 * Stand-in for the UPnP library (Cling, not served; its fork org.jupnp has no Android service),
 * under the names that 003 UpnpClient/UpnpServer use. Only the members they call.
 */
/** A service class that cannot be bound. */
public class BindingException extends Exception {
	public BindingException(String message) {
		super(message);
	}
}
