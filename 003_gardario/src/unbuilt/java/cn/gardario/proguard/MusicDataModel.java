/*
 * Searches local music and lists the audio on the device. Each search call on searchApi packs its
 * arguments into a SearchRequest and posts it to handler with a what code. handleMessage turns
 * that code into a type string and calls runSearch, which starts a MusicSearchTask with the
 * context given to initAudio and waits up to TimeoutConfig.timeout milliseconds, reporting
 * failures to the request's listener. searchTask holds the most recent task so pause and stop can
 * detach its listener and cancel it. getAudioMedia separately reads title, artist and album from
 * the media store on both external and internal volumes.
 */
package cn.gardario.proguard;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.TimeoutConfig;
import cn.gardario.vui.interfaces.AudioService;
import cn.gardario.vui.interfaces.DataModelCenterListener;
import cn.gardario.vui.interfaces.ListResultCallback;
import cn.gardario.vui.interfaces.PoiSearchOperate;
import cn.gardario.vui.interfaces.ServiceOperate;
import cn.gardario.vui.modes.AudioMedia;
import cn.gardario.vui.modes.MediaInfo;
import cn.gardario.vui.util.MathUtil;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 音乐搜索功能
 */
public class MusicDataModel implements AudioService {
	private Context context = null;
	private MusicSearchTask searchTask = null;
	private DataModelCenterListener listener = null;

	// 音乐查询字段
	private static final String[] projection = new String[] { MediaStore.Audio.Media.TITLE, // 标题
			MediaStore.Audio.Media._ID, // 标识
			MediaStore.Audio.Media.DATA, // 地址
			MediaStore.Audio.Media.ALBUM, // 专辑名
			MediaStore.Audio.Media.ALBUM_ID, // 专辑ID
			MediaStore.Audio.Media.ARTIST, // 歌手
			MediaStore.Audio.Media.DURATION // 时长
	};

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this model, so
	 * every search runs on that thread and not on the caller's.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			SearchRequest req = (SearchRequest) msg.obj;
			String type = null;
			// What codes 0 to 3 map to the type strings handed to MusicSearchTask; searchApi posts
			// only 0, 1 and 2, and any other code leaves type null.
			switch (msg.what) {
			case 0:
				type = "SEARCH_RANDOM";
				break;
			case 1:
				type = "SEARCH_SONG";
				break;
			case 2:
				type = "SEARCH_ARTIST";
				break;
			case 3:
				type = "SEARCH_ALBUM";
				break;
			}
			runSearch(type, req.title, req.artist, req.album, req.keyword,
					req.limit, req.listener);
		}
	};

	@Override
	public void init() {
		LogUtil.d("MusicDataModel", "music startTime:"+MathUtil.getNowTime());
		/**
		 * 这里要初始化请求timeout时间与接口调用内容
		 */
		TimeoutConfig.load(); // 初始化请求timeout时间
		if (null != listener) {
			listener.onInitStart();
		}
		if (null != listener) {
			listener.onInitFinish();
		}
		LogUtil.d("MusicDataModel", "music endTime:"+MathUtil.getNowTime());
	}

	@Override
	public void release() {
	}

	@Override
	public void setCallback(DataModelCenterListener callback) {
		this.listener = callback;
	}

	@Override
	public ServiceOperate getOperate() {
		return this.searchApi;
	}

	@Override
	public void pause() {
		// Cancels first so the old task loses its listener before the reference is dropped; after
		// this, stop has nothing to cancel until a new search creates a task.
		cancelSearch();
		if (searchTask != null) {
			searchTask = null;
		}
	}

	@Override
	public void resume() {
	}

	@Override
	public void stop() {
		cancelSearch();
	}

	/**
	 * Carries one search's arguments from a searchApi method through the Message to handleMessage.
	 */
	private class SearchRequest {
		int limit;
		String title;
		String artist;
		String album;
		String keyword;
		ListResultCallback listener;
	}

	/**
	 * Each search method only builds a request and posts it, so it returns before the search runs.
	 * searchPoi sends what 0 with empty strings, searchPoiByCategory sends what 1 with the given
	 * title, artist and keyword, and searchPoiNearby sends what 2 with its keyword placed in
	 * artist.
	 */
	private PoiSearchOperate searchApi = new PoiSearchOperate() {

		@Override
		public void searchPoi(int limit, ListResultCallback listener) {
			SearchRequest req = new SearchRequest();
			req.keyword = "";
			req.title = "";
			req.artist = "";
			req.limit = limit;
			req.listener = listener;
			Message msg = new Message();
			msg.what = 0;
			msg.obj = req;
			handler.sendMessage(msg);
		}

		@Override
		public void searchPoiByCategory(String title, String artist,
				String keyword, int limit, ListResultCallback listener) {
			SearchRequest req = new SearchRequest();
			req.keyword = keyword;
			req.title = title;
			req.artist = artist;
			req.limit = limit;
			req.listener = listener;
			Message msg = new Message();
			msg.what = 1;
			msg.obj = req;
			handler.sendMessage(msg);
		}

		@Override
		public void searchPoiNearby(String keyword, int limit,
				ListResultCallback listener) {
			SearchRequest req = new SearchRequest();
			req.keyword = "";
			req.title = "";
			req.artist = keyword;
			req.limit = limit;
			req.listener = listener;
			Message msg = new Message();
			msg.what = 2;
			msg.obj = req;
			handler.sendMessage(msg);
		}
		
		@Override
		public void cancelSearch() {
			MusicDataModel.this.cancelSearch();
		}

	};

	private void runSearch(String type, String title, String artist,
			String album, String keyword, int limit,
			ListResultCallback listener) {
		// Replaces searchTask on every search, so cancelSearch can reach only the latest task.
		searchTask = new MusicSearchTask(context);
		searchTask.setListener(listener);
		try {
			// get blocks the handler's thread until the task finishes or TimeoutConfig.timeout
			// milliseconds pass; the limit is turned into text to travel with the other String
			// arguments.
			searchTask.execute(type, title, artist, album, keyword,
					String.valueOf(limit)).get(TimeoutConfig.timeout,
					TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			if (null != listener) {
				listener.onListResult(null, ErrorCodeMapper.getError(-102014));
			}
		} catch (ExecutionException e) {
			e.printStackTrace();
			if (null != listener) {
				listener.onListResult(null, ErrorCodeMapper.getError(-102014));
			}
		} catch (TimeoutException e) {
			if (null != listener) {
				listener.onListResult(null, ErrorCodeMapper.getError(-102005));
			}
		}
	}

	private void cancelSearch() {
		if (searchTask != null) {
			// Clearing the listener before cancel(true) means the cancelled task no longer holds
			// the caller's callback.
			searchTask.setListener((ListResultCallback) null);
			searchTask.cancel(true);
		}
	}

	public void initAudio(Context context) {
		this.context = context;
	}

	/**
	 * Runs the same query against each given URI and joins the results with MergeCursor, so rows
	 * from the first URI come first and sortOrder applies only within each URI's rows. Returns
	 * null when no URI is passed.
	 */
	public static Cursor queryMusic(Context context, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, Uri... mediaUri) {
		if (mediaUri == null || mediaUri.length == 0) {
			return null;
		}
		
		ContentResolver cr = context.getContentResolver();
		int len = mediaUri.length;
		Cursor[] cursorArr = new Cursor[len];
		for (int i = 0; i < len; i++) {
			Cursor cur = cr.query(mediaUri[i], projection, selection, 
					selectionArgs, sortOrder);
			cursorArr[i] = cur;
		}
		
		return new MergeCursor(cursorArr);
	}

	public static String getMusicSelection() {
		// 查询语句：检索出时长大于1分钟的音乐文件
		return " duration>60000 AND is_music>0 ";
	}

	@Override
	public AudioMedia getAudioMedia() {
		AudioMedia lists = new AudioMedia();
		
		// Queries external storage, then internal, with the music filter and no sort order, so
		// external tracks come first in the returned list.
		Cursor cursor = MusicDataModel.queryMusic(context, projection, 
				getMusicSelection(), null, null, 
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
		if (cursor != null) {
			while (cursor.moveToNext()) {

				// The indexes resolve against the projection passed to queryMusic; a column
				// missing from it would make getString fail.
				int nameIndex = cursor
						.getColumnIndex(MediaStore.Audio.Media.TITLE);
				int artistIndex = cursor
						.getColumnIndex(MediaStore.Audio.Media.ARTIST);
				int albumIndex = cursor
						.getColumnIndex(MediaStore.Audio.Media.ALBUM);

				String title = cursor.getString(nameIndex);
				String artist = cursor.getString(artistIndex);
				String album = cursor.getString(albumIndex);

				lists.addMediaInfo(new MediaInfo(title, artist, album));
			}
			cursor.close();
		}
		return lists;
	}
	

}
