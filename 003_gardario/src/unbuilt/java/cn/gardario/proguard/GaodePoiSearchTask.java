/*
 * Wraps GaodePoiSearcher in an AsyncTask whose real result arrives later through a callback.
 * doInBackground only stores seven parameters, builds the searcher and posts a message. The
 * handler then starts the search on the thread that created the task. The background method
 * returns null, and the waiting flag keeps that first delivery from reaching the listener until
 * the searcher's callback clears it.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import cn.gardario.vui.interfaces.IPoiListener;
import cn.gardario.vui.interfaces.ListCallback;
import cn.gardario.vui.modes.PoiInfo;

import java.util.List;

public class GaodePoiSearchTask extends AsyncTask<String, Integer, List<PoiInfo>> {

	private IPoiListener listener;
	private Context context;
	private String keyword;
	private String latitude;
	private String longitude;
	private String city;
	private String type;
	private String radius;
	private String region;
	/**
	 * Stays true until the searcher reports, so the null passed to onPostExecute by the background
	 * step is dropped.
	 */
	private boolean waiting = true;
	private GaodePoiSearcher searcher = null;
	
	/**
	 * Created together with the task, so its messages run on the looper of the thread that
	 * constructs the task.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			searcher.searchPois(keyword, type, latitude, longitude, city, radius, region);
		};
	};
	
	@Override
	protected List<PoiInfo> doInBackground(String... params) {
		return runSearch(params);
	}

	public GaodePoiSearchTask(Context context){
		this.context = context;
	}

	protected List<PoiInfo> runSearch(String... params) {
		if (params != null && params.length > 0) {
			// When any parameters are given, all seven indexes from 0 to 6 must be present.
			keyword = params[0];
			latitude = params[1];
			longitude = params[2];
			city = params[3];
			region = params[4];
			type = params[5];
			radius = params[6];
			searcher = new GaodePoiSearcher(context, new ListCallback() {

				@Override
				public void onListLoaded(List<PoiInfo> poiInfoList) {
					waiting = false;
					deliverResult(poiInfoList);
				}

			});
			handler.sendEmptyMessage(0);
		}
		return null;
	}
	
	protected void deliverResult(List<PoiInfo> list) {
		super.onPostExecute(list);
		if (waiting) {
			return;
		}
		
		// A null list from the searcher is reported at once with code -102000.
		if(null == list){
			listener.onPoiSearchResult(list, ErrorCodeMapper.getError(-102000));
			return;
		}
		
		if (listener == null || this.isCancelled()) {
			return;
		}

		if (list != null && list.size() > 0) {
			listener.onPoiSearchResult(list, ErrorCodeMapper.getError(0));
		} else {
			listener.onPoiSearchResult(list, ErrorCodeMapper.getError(-102000));
		}
	}

	public void setListener(IPoiListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(List<PoiInfo> result) {
		deliverResult(result);
	}

	

}
