package cn.gardario.proguard;

/*
 * Stand-in for the UPnP library (Cling, not served; its fork org.jupnp has no Android service),
 * under the names that 003 UpnpClient/UpnpServer use. Only the members they call.
 */
/** Builds a local service from its implementation class; the type is named after the class. */
public class AnnotationBinder {

	public LocalService read(Class implementation) throws BindingException {
		if (implementation == null || implementation.getPackage() == null) {
			throw new BindingException("no service class");
		}
		// Cling reads annotations; this stub builds the type from the package and class name.
		return new LocalService(new DeviceType(implementation.getPackage().getName(),
				implementation.getSimpleName(), 1));
	}
}
