/*
 * Mutable holder for a device's UUID, host and friendly name; the fields are public and also
 * reachable through setters, which store values without checks.
 */
package cn.gardario.vui.util;

public class DeviceInfo {
	public String UUID;
	public String host;
	public String friendlyName;
	public String getUUID() {
		return UUID;
	}
	public void setUUID(String uuid) {
		UUID = uuid;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getFriendlyName() {
		return friendlyName;
	}
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}
}
