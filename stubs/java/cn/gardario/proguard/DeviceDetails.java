package cn.gardario.proguard;

/*
 * Stand-in for the UPnP library (Cling, not served; its fork org.jupnp has no Android service),
 * under the names that 003 UpnpClient/UpnpServer use. Only the members they call.
 */
/** Details of a device: friendly name, maker and model. */
public class DeviceDetails {
	private final String friendlyName;
	private final ManufacturerDetails manufacturerDetails;
	private final ModelDetails modelDetails;

	public DeviceDetails(String friendlyName, ManufacturerDetails manufacturerDetails,
			ModelDetails modelDetails) {
		this.friendlyName = friendlyName;
		this.manufacturerDetails = manufacturerDetails;
		this.modelDetails = modelDetails;
	}

	public ModelDetails getModelDetails() {
		return modelDetails;
	}
}
