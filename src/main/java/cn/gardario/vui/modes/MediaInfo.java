/*
 * Holds one media file; the five descriptive fields are set once by the constructor and have no
 * setters, while id alone can be set later and starts at 0.
 */
package cn.gardario.vui.modes;

/**
 * A media file on the device: title, artist, album, duration and path.
 */
public class MediaInfo {

	private long id;
	private String title;
	private String artist;
	private String album;
	private String duration;
	private String path;

	public MediaInfo(String title, String artist, String album, String duration, String path) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.duration = duration;
		this.path = path;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getDuration() {
		return duration;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		// Joins the fields with '/'; null fields print as "null", e.g.
		// "Song/Singer/null/200000/path".
		return title + "/" + artist + "/" + album + "/" + duration + "/" + path;
	}
}
