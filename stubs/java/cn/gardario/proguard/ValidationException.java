package cn.gardario.proguard;

/*
 * Stand-in for the UPnP library (Cling, not served; its fork org.jupnp has no Android service),
 * under the names that 003 UpnpClient/UpnpServer use. Only the members they call.
 */
/** A device built from invalid parts. */
public class ValidationException extends Exception {
	public ValidationException(String message) {
		super(message);
	}
}
