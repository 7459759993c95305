/*
 * Service-side POI search. One call searches by keyword within a city, district and location name,
 * a nearby variant adds latitude, longitude and radius, and a third call cancels; results go to an
 * IPoiListener.
 */
package cn.gardario.vui.interfaces;

public interface PoiSearchService extends ServiceBase {
    void searchPoi(String keyWord, String cityName, String districtName, String locationName, int userLoc, int refine, IPoiListener listener);

    void cancelSearch();

    void searchPoiNearby(double lat, double lng, String keyWord, String cityName, String districtName, String locationName, int userLoc, int radius, IPoiListener listener);
}
