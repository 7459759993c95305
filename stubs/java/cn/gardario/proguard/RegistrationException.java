package cn.gardario.proguard;

/*
 * Stand-in for the UPnP library (Cling, not served; its fork org.jupnp has no Android service),
 * under the names that 003 UpnpClient/UpnpServer use. Only the members they call.
 */
/** A device that cannot be registered. */
public class RegistrationException extends Exception {
	public RegistrationException(String message) {
		super(message);
	}
}
