/*
 * Holds one song hit as a mutable bean; id is a String and duration the only int. No method
 * derives one field from another.
 */
package cn.gardario.vui.modes;

/**
 * A song found by the music search.
 */
public class TrackInfo {

	private String id;
	private String title;
	private String artist;
	private String album;
	private String url;
	private String imgUrl;
	/**
	 * Plain int with no unit fixed here; 0 is both the default and a valid value.
	 */
	private int duration;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

}
