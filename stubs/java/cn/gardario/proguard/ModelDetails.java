package cn.gardario.proguard;

/*
 * Stand-in for the UPnP library (Cling, not served; its fork org.jupnp has no Android service),
 * under the names that 003 UpnpClient/UpnpServer use. Only the members they call.
 */
/** Model of a device: name, description, number. */
public class ModelDetails {
	private final String modelName;
	private final String modelDescription;
	private final String modelNumber;

	public ModelDetails(String modelName, String modelDescription, String modelNumber) {
		this.modelName = modelName;
		this.modelDescription = modelDescription;
		this.modelNumber = modelNumber;
	}

	public String getModelName() {
		return modelName;
	}
}
