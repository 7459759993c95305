package cn.gardario.proguard;

/*
 * Stand-in for the UPnP library (Cling, not served; its fork org.jupnp has no Android service),
 * under the names that 003 UpnpClient/UpnpServer use. Only the members they call.
 */
import java.util.ArrayList;
import java.util.List;

/**
 * The devices known to this host (its own and those found on the network) and the listeners told
 * of their changes. This stand-in has no network stack, so no device is found remotely.
 */
public class Registry {
	private final List localDevices = new ArrayList();
	private final List remoteDevices = new ArrayList();
	private final List listeners = new ArrayList();
	private boolean paused;

	public synchronized void addListener(RegistryListenerAdapter listener) {
		listeners.add(listener);
	}

	public synchronized void addDevice(LocalDevice device) throws RegistrationException {
		if (getDevice(device.getIdentity().getUdn(), true) != null) {
			throw new RegistrationException("device already registered: "
					+ device.getIdentity().getUdn());
		}
		localDevices.add(device);
		for (int i = 0; i < listeners.size() && !paused; i++) {
			((RegistryListenerAdapter) listeners.get(i)).localDeviceAdded(this, device);
		}
	}

	public synchronized LocalDevice getDevice(DeviceUdn udn, boolean rootOnly) {
		for (int i = 0; i < localDevices.size(); i++) {
			LocalDevice device = (LocalDevice) localDevices.get(i);
			if (device.getIdentity().getUdn().equals(udn)) {
				return device;
			}
		}
		return null;
	}

	public synchronized void removeAllLocalDevices() {
		List removed = new ArrayList(localDevices);
		localDevices.clear();
		for (int i = 0; i < removed.size(); i++) {
			for (int j = 0; j < listeners.size() && !paused; j++) {
				((RegistryListenerAdapter) listeners.get(j)).localDeviceRemoved(this,
						(LocalDevice) removed.get(i));
			}
		}
	}

	public synchronized void removeAllRemoteDevices() {
		List removed = new ArrayList(remoteDevices);
		remoteDevices.clear();
		for (int i = 0; i < removed.size(); i++) {
			for (int j = 0; j < listeners.size() && !paused; j++) {
				((RegistryListenerAdapter) listeners.get(j)).remoteDeviceRemoved(this,
						(RemoteDevice) removed.get(i));
			}
		}
	}

	/** Stops telling the listeners of changes until the next search. */
	public synchronized void pause() {
		paused = true;
	}

	synchronized void search(DeviceType serviceType) {
		paused = false;
		for (int i = 0; i < remoteDevices.size(); i++) {
			RemoteDevice device = (RemoteDevice) remoteDevices.get(i);
			if (device.findService(serviceType) != null) {
				for (int j = 0; j < listeners.size(); j++) {
					((RegistryListenerAdapter) listeners.get(j)).remoteDeviceAdded(this, device);
				}
			}
		}
	}

	public synchronized void shutdown() {
		localDevices.clear();
		remoteDevices.clear();
		listeners.clear();
	}
}
