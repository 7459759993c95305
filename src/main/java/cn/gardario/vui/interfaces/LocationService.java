package cn.gardario.vui.interfaces;

import cn.gardario.vui.modes.LocationInfo;

public interface LocationService extends ServiceBase {
    /**
     * get last known location
     *
     * @return LocationInfo object, including location info
     */
    LocationInfo getLastLocation();

    /**
     * stop location service
     */
    void stopLocation();

    /**
     * request location service
     *
     * @param listener request service callback object
     */
    void requestLocation(ILocationListener listener);

    /**
     * Keyword search within a city; results arrive through onLocationResult of the listener.
     */
    void searchLocation(ILocationListener listener, String key, String cityName);

    /**
     * Looks up places near a latitude and longitude pair; the listener receives the outcome.
     */
    void searchNearby(ILocationListener listener, double lat, double lng);
}
