/*
 * Holds timeouts in milliseconds as static fields shared across the app. load overwrites the three
 * mutable ones from PrivatePreference and passes each current value as the default.
 */
package cn.gardario.preference;

public class TimeoutConfig {
	// ms a vendor locator waits for a fix
	public static final int LOCATION_RECOGNIZER_TIMEOUT = 10000;
	// ms the platform locator waits for GPS before trying the network provider
	public static int gpsTimeout = 10000;
	// ms a location search request is waited for
	public static int requestTimeout = 10000;
	public static int timeout = 10000;

	public static void load() {
		// Keys are read one at a time, so a later key failing leaves the earlier ones already
		// updated.
		gpsTimeout = PrivatePreference.getIntegerValue("gps_timeout", gpsTimeout);
		requestTimeout = PrivatePreference.getIntegerValue("request_timeout", requestTimeout);
		timeout = PrivatePreference.getIntegerValue("timeout", timeout);
	}
}
