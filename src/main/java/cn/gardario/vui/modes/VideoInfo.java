/*
 * MediaInfo subtype for a video entry that adds a size and a latitude and longitude kept as
 * strings, and extends toString with those three values.
 */
package cn.gardario.vui.modes;

public class VideoInfo extends MediaInfo {
    public static final String TAG = "VideoInfo";

    private long mSize;
    private String mLat;
    private String mLng;

    public VideoInfo(long id, String title, String artist, String album,
            String location, String type, long size, String lat, String lng) {
        super(title, artist, album, location, type);
        // The id goes through the inherited setId after the super call, while the coordinate
        // strings are stored as given, without parsing.
        this.setId(id);
        this.setSize(size);
        this.mLat = lat;
        this.mLng = lng;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public String getLatitude() {
        return mLat;
    }

    public void setLatitude(String lat) {
        mLat = lat;
    }

    public String getLongitude() {
        return mLng;
    }

    public void setLongitude(String lng) {
        mLng = lng;
    }

    @Override
    public String toString() {
        // Appends the size and coordinates to the MediaInfo text; a null coordinate prints as
        // "null".
        return super.toString() + ",mSize " + mSize + ",mLat " + mLat + ",mLng "
                + mLng;
    }
}
