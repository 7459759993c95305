/*
 * Sends place searches to one of three search tasks, or to listeners supplied from outside. poiApi
 * is the operation object. When initPoiSearch has stored a key or GPS listener, the matching
 * search is handed to that listener. Otherwise MapConfig.provider picks searchGaode, searchBaidu
 * or searchDianping, and unknown values fall back to the caller's provider argument. Each search
 * builds its request, starts a task and blocks up to TimeoutConfig.timeout milliseconds on it,
 * reporting timeouts to the IPoiListener with an error code. The task fields hold the latest task
 * of each kind for cancelTasks, pause and stop.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.text.TextUtils;

import cn.gardario.common.DataTool;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.MapConfig;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.preference.TimeoutConfig;
import cn.gardario.vui.custom.IPoiSearchByGPSListener;
import cn.gardario.vui.custom.IPoiSearchByKeyListener;
import cn.gardario.vui.interfaces.DataModelCenterListener;
import cn.gardario.vui.interfaces.IPoiListener;
import cn.gardario.vui.interfaces.PoiSearchExtOperate;
import cn.gardario.vui.interfaces.PoiSearchService;
import cn.gardario.vui.interfaces.ServiceOperate;
import cn.gardario.vui.util.MathUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * poi
 * 
 */
public class PoiDataModel implements PoiSearchService {
	/**
	 * Set only by the constructor; initPoiSearch takes a context argument but does not replace
	 * this one.
	 */
	private Context context;
    private DataModelCenterListener callback = null;
	private YelpPoiSearchTask dianpingTask = null;  //点评
	private BaiduPoiSearchTask baiduTask = null;    //百度地图
	private GaodePoiSearchTask gaodeTask = null;
	/**
	 * Set by initPoiSearch; when non-null, searchPoiExtended goes to gpsListener and
	 * searchPoiDetailed goes to keyListener, and no built-in provider runs.
	 */
	private IPoiSearchByGPSListener gpsListener = null;
	private IPoiSearchByKeyListener keyListener = null;

	public PoiDataModel(Context context) {
		this.context = context;
	}

	/**
	 * 初始化内容在这里实现
	 */
	@Override
	public void init() {
		LogUtil.d("PoiDataModel", "poi startTime:" + MathUtil.getNowTime());
		/**
		 * 这里要初始化请求timeout时间与接口调用内容
		 */
        TimeoutConfig.load(); //初始化请求timeout时间

        // No work sits between the two callbacks, so a listener sees start and finish immediately
        // after TimeoutConfig.load.
        if(null != callback){
        	callback.onInitStart();
        }
        if(null != callback){
        	callback.onInitFinish();
        }
		LogUtil.d("PoiDataModel", "poi endTime:" + MathUtil.getNowTime());
	}

	@Override
	public void release() {
		
	}

	@Override
	public void setCallback(DataModelCenterListener callback) {
		this.callback = callback;
	}

	@Override
	public ServiceOperate getOperate() {
		return this.poiApi;
	}

	@Override
	public void pause() {
		// cancelTasks acts on dianpingTask and baiduTask; the three fields are then cleared so the
		// next search starts with fresh tasks.
		cancelTasks();
		if (dianpingTask != null) {
			dianpingTask = null;
		}
		if (baiduTask != null) {
			baiduTask = null;
		}
		if (gaodeTask != null) {
			gaodeTask = null;
		}
	}

	@Override
	public void resume() {
		
	}

	@Override
	public void stop() {
		cancelTasks();
	}

	/**
	 * 大众点评搜索
	 * 
	 * @param latitude
	 *            纬度
	 * @param longitude
	 *            经度
	 * @param cityLocal
	 *            搜索城市
	 * @param locationLocal
	 *            搜索区域
	 * @param keyword
	 *            搜索关键词
	 * @param orderLocal
	 *            搜索结果排序
	 * @param limitLocal
	 *            返回数据条数
	 * @param radiusLocal
	 *            搜索半径
	 */
	private void searchDianping(String latitude, String longitude,
			String cityLocal, String locationLocal, String keyword,
			String orderLocal, int limitLocal, int radiusLocal,
			IPoiListener listener) {
		// 评分
		int sortLocal = 1;
		// Maps the shared sort names to this API's numeric sort values: default 1, rating 2,
		// distance 7; any other value keeps 1.
		if ("SORT_DEFAULT".equals(orderLocal)) {
			sortLocal = 1;
		} else if ("SORT_RATING".equals(orderLocal)) {
			sortLocal = 2;
		} else if ("SORT_DISTANCE".equals(orderLocal)) {
			sortLocal = 7;
		}
		// The app key and secret from MapConfig pass through PrivatePreference.DeEncrypt on each
		// call; RequestSigner then turns params into the signed URL.
		RequestSigner requestSigner = new RequestSigner(
				"http://api.dianping.com/v1/business/find_businesses",
				PrivatePreference.DeEncrypt(MapConfig.dianpingAppKey),
                PrivatePreference.DeEncrypt(MapConfig.dianpingSecret));
		Map<String, String> params = new HashMap<String, String>();
		// Coordinates are used only when both are non-null, non-empty and not the string "0";
		// searchPoiDetailed always passes "", so it always takes the city branch.
		if (null != latitude && !latitude.equals("") && !latitude.equals("0")
				&& null != longitude && !longitude.equals("")
				&& !longitude.equals("0")) {// gps方式查询
			params.put("latitude", latitude);
			params.put("longitude", longitude);
		} else {// 行政区域方式查询
			// A trailing 市 is stripped, e.g. "上海市" becomes "上海"; city is added to params even when
			// it is empty.
			if (!TextUtils.isEmpty(cityLocal) && cityLocal.endsWith("市")) {
				cityLocal = cityLocal.substring(0,
						cityLocal.lastIndexOf("市"));
			}
			params.put("city", cityLocal);
			if (!TextUtils.isEmpty(locationLocal)) {
				params.put("region", locationLocal);
			}
		}
		// limit and radius are sent only when positive, so 0 or less leaves them out of the
		// request.
		if (0 < limitLocal) {
			params.put("limit", String.valueOf(limitLocal));
		}
		if (0 < radiusLocal) {
			params.put("radius", String.valueOf(radiusLocal));
		}
		params.put("keyword", keyword);
		params.put("sort", String.valueOf(sortLocal));
		String url = requestSigner.buildSignedUrl(params);
		dianpingTask = new YelpPoiSearchTask();
		try {
			// This listener call on timeout happens before setListener below, so the listener gets
			// -102006 directly from here; interruption and execution failures are only printed.
			dianpingTask.execute(url).get(TimeoutConfig.timeout,
					TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			if (null != listener) {
				listener.onPoiSearchResult(null, ErrorCodeMapper.getError(-102006));
			}
		}
		dianpingTask.setListener(listener);
	}

	/**
	 * 高德地图poi搜索
	 * 
	 * @param latitude
	 * @param longitude
	 * @param cityLocal
	 * @param locationLocal
	 * @param keyword
	 * @param listener
	 */
	private void searchGaode(String latitude, String longitude,
			String cityLocal, String locationLocal, String keyword,
			String sort, int limit, int radius, IPoiListener listener) {
		LogUtil.i("PoiDataModel", "-searchPoiFromGaode-");
		// The listener is attached before execute, unlike the other two searches; sort and limit
		// are not passed on, and searchType stays empty.
		gaodeTask = new GaodePoiSearchTask(context);
		gaodeTask.setListener(listener);
		String searchType="";
		try {
			// Task arguments go by position: search type, latitude, longitude, city, region,
			// keyword and radius as text, e.g. radius 500 becomes "500".
			gaodeTask
					.execute(searchType, latitude, longitude, cityLocal,
							locationLocal, keyword, radius + "")
					.get(TimeoutConfig.timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			if (null != listener) {
				listener.onPoiSearchResult(null, ErrorCodeMapper.getError(-102007));
			}
		}
	}

	/**
	 * 百度地图poi搜索(百度poi搜索web api)
	 * 
	 * @param latitude
	 * @param longitude
	 * @param cityLocal
	 * @param locationLocal
	 * @param keyword
	 * @param listener
	 */
	private void searchBaidu(String latitude, String longitude,
			String cityLocal, String locationLocal, String keyword,
			String sort, int limit, int radius, IPoiListener listener) {
		// Maps the shared sort names onto the filter's sort field; unknown values keep "default".
		String sorts = "default";
		if ("SORT_DEFAULT".equals(sort)) {
			sorts = "default";
		} else if ("SORT_RATING".equals(sort)) {
			sorts = "overall_rating";
		} else if ("SORT_DISTANCE".equals(sort)) {
			sorts = "distance";
		}
		String data = "";
		// Filter value for the query, e.g. SORT_DISTANCE gives "life|distance||||"; it is
		// URL-encoded when placed in the template.
		String qureyParam = "life|" + sorts + "||||";
		String url;
		
		String mURLSearchByLocation="http://api.map.baidu.com/place/v2/search?ak={0}&location={1}&radius={2}&query={3}&filter={4}&output=json&page_size=10&page_num=0&scope=2";
		String mURLSearchByRegion = "http://api.map.baidu.com/place/v2/search?ak={0}&region={1}&query={2}&filter={3}&output=json&page_size=10&page_num=0&scope=2";
		// Location mode applies the same coordinate test as searchDianping and joins the two
		// values as "lat,lng" for the location template.
		if (null != latitude && !latitude.equals("") && !latitude.equals("0")
				&& null != longitude && !longitude.equals("")
				&& !longitude.equals("0")) {// gps方式查询
			String location = String.valueOf(latitude) + ","
					+ String.valueOf(longitude);
			// Arguments line up with the template's placeholders {0} to {4}; a null keyword
			// becomes an empty query instead of an encoded one.
			url = DataTool.formatString(
					mURLSearchByLocation,
					PrivatePreference.DeEncrypt(MapConfig.baiduKey),
					location, String.valueOf(radius), (keyword == null) ? "" : URLEncoder.encode(keyword),
					URLEncoder.encode(qureyParam));
		} else { //行政区域方式查询
			// Region mode cannot run without a city, so the listener gets -102007 at once and no
			// task is started.
			if (TextUtils.isEmpty(cityLocal)){
				listener.onPoiSearchResult(null, ErrorCodeMapper.getError(-102007));
				return;
			}
			if (cityLocal.endsWith("市")) {
				cityLocal = cityLocal.substring(0, cityLocal.lastIndexOf("市"));
			}
			url = DataTool.formatString(
					mURLSearchByRegion,PrivatePreference.DeEncrypt(MapConfig.baiduKey), URLEncoder.encode(cityLocal),
					(keyword == null) ? "" : URLEncoder.encode( keyword), URLEncoder.encode(qureyParam));
		}
		baiduTask = new BaiduPoiSearchTask();
		try {
			// Latitude, longitude and city go to the task along with the URL; as in
			// searchDianping, setListener runs only after get returns or throws.
			baiduTask.execute(url, latitude, longitude, cityLocal).get(
					TimeoutConfig.timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			if (null != listener) {
				listener.onPoiSearchResult(null, ErrorCodeMapper.getError(-102007));
			}
		}
		baiduTask.setListener(listener);
	}

	/**
	 * 取消poi搜索
	 */
	private void cancelTasks() {
		if (dianpingTask != null) {
			dianpingTask.setListener((IPoiListener) null);
			dianpingTask.cancel(true);
		}
		if (baiduTask != null) {
			baiduTask.setListener((IPoiListener) null);
			baiduTask.cancel(true);
		}
	}


	private PoiSearchExtOperate poiApi = new PoiSearchExtOperate() {

		@Override
		public void searchPoiDetailed(String city,
				String locationLocal,String keyword, String sort, int limit, int radius,
				String provider, IPoiListener listener) {
			// A keyListener replaces provider selection entirely. Otherwise a null provider,
			// "DEFAULT", "GAODE" and "AMAP" go to searchGaode, and "BAIDU" and "DIANPING" go to
			// their own methods. Any other value falls back to the provider argument, where
			// "DIANPING" picks searchDianping and anything else picks searchBaidu.
			if(null == keyListener){
				if (null == MapConfig.provider
						|| MapConfig.provider.equals("DEFAULT")) {
					// No coordinates exist on this path, so empty strings push each search into
					// its city or region mode.
					searchGaode("","", city,
							locationLocal, keyword, sort, limit, radius,
							listener);
				} else if (MapConfig.provider.equals("BAIDU")) {
					searchBaidu("","",city, locationLocal, keyword, sort,
							limit, radius, listener);
				} else if (MapConfig.provider.equals("DIANPING")) {
					searchDianping("","",city, locationLocal, keyword, sort,
							limit, radius, listener);
				}else if (MapConfig.provider.equals("GAODE")||MapConfig.provider.equals("AMAP")) {
					searchGaode("","",city, locationLocal, keyword, sort,
							limit, radius, listener);
				} else {
					if ("DIANPING".equals(provider)) {
						searchDianping("","",city, locationLocal, keyword, sort,
								limit, radius, listener);
					} else {
						searchBaidu("","",city, locationLocal, keyword, sort,
								limit, radius, listener);
					}
				}
			}else{
				keyListener.searchPoiByKey(city, locationLocal, keyword, sort, limit, radius, listener);
			}

		}

		@Override
		public void cancelPoiSearch() {
			PoiDataModel.this.cancelTasks();
		}

		@Override
		public void searchPoiExtended(String latitude, String longitude,String city,
				String keyword, String sort, int limit, int radius, String provider,
				IPoiListener listener) {
			// Same selection order as searchPoiDetailed, with gpsListener as the override. city
			// reaches only searchGaode, and searchBaidu gets an empty city, so empty or "0"
			// coordinates make it report -102007 at once.
			if(null == gpsListener){
				if (null == MapConfig.provider
						|| MapConfig.provider.equals("DEFAULT")) {
					searchGaode(latitude, longitude, city, "", keyword, sort, limit,
							radius, listener);
				} else if (MapConfig.provider.equals("BAIDU")) {
					searchBaidu(latitude, longitude,"","", keyword, sort, limit, radius,
							listener);
				} else if (MapConfig.provider.equals("DIANPING")) {
					searchDianping(latitude, longitude, "", "", keyword, sort,
							limit, radius, listener);
				} else if (MapConfig.provider.equals("GAODE")||MapConfig.provider.equals("AMAP")) {
					searchGaode(latitude, longitude, city, "", keyword, sort, limit,
							radius, listener);
				}else {
					if ("DIANPING".equals(provider)) {
						searchDianping(latitude, longitude, "", "", keyword, sort,
								limit, radius, listener);
					} else {
						searchBaidu(latitude, longitude, "", "", keyword, sort, limit,
								radius, listener);
					}
				}
			}else{
				gpsListener.searchPoiByGps(latitude, longitude, keyword, sort, limit, radius, listener);
			}

		}

	};

	@Override
	public void initPoiSearch(Context context,IPoiSearchByGPSListener gpsListener,IPoiSearchByKeyListener keyListener) {
		// Only the two listeners are kept; the context argument is not stored.
		this.gpsListener = gpsListener;
		this.keyListener = keyListener;
	}
	
}
