/*
 * Searches for songs on a background thread: doInBackground turns its arguments into a String
 * array for searchSongs, which queries the device's media store and, only when that yields
 * nothing, asks the online service through VoiceDragonMusicApi. The result comes back through
 * onPostExecute to deliverResults, which hands it to the listener with an error code from
 * ErrorCodeMapper. searchError is written during the background search and read when results are
 * delivered. The listener must be set before the task finishes, or the result is dropped.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.gardario.common.net.DefaultHttpRequest;
import cn.gardario.common.util.LogUtil;
import cn.gardario.vui.interfaces.ListResultCallback;
import cn.gardario.vui.modes.TrackInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MusicSearchTask extends AsyncTask {
	private Context context;
	private ListResultCallback listener;
	/**
	 * Error passed along with an empty result; it is replaced only when the online request throws.
	 */
	private int searchError = -102000;

	public MusicSearchTask(Context context) {
		this.context = null;
		this.context = context;
	}

	/**
	 * Expects at least six entries: type, song name, artist, album, a title fragment and the
	 * maximum count as a decimal string; a non-numeric count makes parseInt throw.
	 */
	protected List searchSongs(String[] asType) {
		if ((asType == null) || (asType.length <= 0))
			return null;

		String type = asType[0];
		String songName = asType[1];
		String artistName = asType[2];
		String album = asType[3];
		String url = asType[4];
		int count = Integer.parseInt(asType[5]);
		// Cancellation is checked between the slow steps, so a cancelled task stops early and
		// returns null.
		if (isCancelled())
			return null;
		ArrayList musicSongs = queryLocalSongs(type, songName, artistName,
				album, url, count);
		if (isCancelled())
			return null;
		// Nothing found on the device: fall back to the online search
		if ((musicSongs == null) || (musicSongs.size() == 0)) {
			String searchUrl = VoiceDragonMusicApi.buildSearchUrl(
					"MUSIC_VENDOR_VOICEDRAGON", type, url,
					songName, artistName, count);
			try {
				musicSongs = VoiceDragonMusicApi.parseSongs(
						"MUSIC_VENDOR_VOICEDRAGON",
						DefaultHttpRequest.getHttpResponse(searchUrl, "GET", 10000));
			} catch (Exception e) {
				// On failure the local result, empty or null, is returned unchanged.
				e.printStackTrace();
				this.searchError = -102013;
			}
		}

		if (isCancelled())
			return null;

		return musicSongs;
	}

	private ArrayList queryLocalSongs(String type, String songName,
			String artistName, String album, String url, int count) {
		ArrayList localSongs = new ArrayList();
		String[] params = null;
		// A zero or negative count returns null, which sends searchSongs on to the online search.
		if (count <= 0) {
			LogUtil.w("AsynVoiceDragonTask",
					"getNativeSong:count illegal!");

			return null;
		}
		String selection = MusicDataModel.getMusicSelection();
		// Values are bound as arguments so that quotes in names cannot break the query
		List<String> selectionArgs = new ArrayList<String>();
		if (!"SEARCH_RANDOM".equals(type)) {
			if ("SEARCH_SONG".equals(type)) {
				if (!(TextUtils.isEmpty(songName))) {
					selection = selection + " AND title=?";
					selectionArgs.add(songName);
				}
				if (!(TextUtils.isEmpty(artistName))) {
					selection = selection + " AND artist=?";
					selectionArgs.add(artistName);
				}
			} else if ("SEARCH_ARTIST".equals(type)) {
				selection = selection + " AND artist=?";
				selectionArgs.add(String.valueOf(artistName));
			} else if ("SEARCH_ALBUM".equals(type)) {
				selection = selection + " AND album=?";
				selectionArgs.add(String.valueOf(album));
			}
		}

		// The fragment matches anywhere in the title: "love" is bound as "%love%".
		if (!(TextUtils.isEmpty(url)) && !TextUtils.isEmpty(selection)) {
			selection = selection + " AND (title LIKE ? )";
			selectionArgs.add('%' + url + '%');
		}

		// params stays null when nothing was bound, matching a selection that gained no ?
		// placeholders here.
		if (!selectionArgs.isEmpty()) {
			params = selectionArgs.toArray(new String[selectionArgs.size()]);
		}

		// The row limit rides on the sort order: a count of 20 gives "title_key LIMIT 0,20".
		String order = "title_key" + " LIMIT 0," + count;

		Cursor cursor = MusicDataModel.queryMusic(this.context, null,
				selection, params, order,
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Audio.Media.INTERNAL_CONTENT_URI);

		if (cursor != null) {
			int idColumn = cursor.getColumnIndex("_id");
			int titleColumn = cursor.getColumnIndex("title");
			int artistColumn = cursor.getColumnIndex("artist");
			int albumColumn = cursor.getColumnIndex("album");
			int durationColumn = cursor.getColumnIndex("duration");
			int dataColumn = cursor.getColumnIndex("_data");

			// Column indexes are looked up once; each row becomes one TrackInfo, in cursor order.
			while (cursor.moveToNext()) {
				TrackInfo track = new TrackInfo();
				track.setId(cursor.getString(idColumn));
				track.setTitle(cursor.getString(titleColumn));
				track.setArtist(cursor.getString(artistColumn));
				track.setAlbum(cursor.getString(albumColumn));
				track.setDuration(cursor.getInt(durationColumn));
				track.setUrl(cursor.getString(dataColumn));

				localSongs.add(track);
			}

			// A null cursor leaves the list empty, which also triggers the online search.
			cursor.close();
			Object object = null;
		}

		return localSongs;
	}

	/**
	 * Runs on the UI thread; a cancelled task or a missing listener ends here with no callback.
	 */
	protected void deliverResults(List results) {
		super.onPostExecute(results);

		if ((this.listener == null) || (isCancelled())) {
			return;
		}
		// An empty or null list is still passed along, with error -102000 (-102013 after a failed
		// online search); a non-empty one goes with code 0.
		if ((results == null) || (results.size() <= 0)) {
			this.listener.onListResult(results, ErrorCodeMapper.getError(this.searchError));
		} else
			this.listener.onListResult(results, ErrorCodeMapper.getError(0));
	}

	public void setListener(ListResultCallback listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResults((List) result);
	}

	/**
	 * The params array is copied into a String[], so execute may receive either a String[] or
	 * separate String arguments.
	 */
	protected Object doInBackground(Object[] params) {
		// Arrays.copyOf throws ArrayStoreException if any argument is not a String.
		return searchSongs(params == null ? null
				: Arrays.copyOf(params, params.length, String[].class));
	}
	
}
