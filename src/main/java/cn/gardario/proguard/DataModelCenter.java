/*
 * Creates and owns the eight data components (contact, app, memo, location, POI, media, stock,
 * weather), keyed by tag strings, and fans lifecycle calls out to them. Each component reports
 * back through its own ActionCallback, which sets that tag's bit in one of two masks. When a mask
 * reaches 0xff, the center posts to its own listener. Listener setters and applySupportSettings
 * must run before initComponents, which reads them. initComponents must run before initialize,
 * because initialize loads assets through the context that initComponents stores.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.os.Handler;

import cn.gardario.common.FileTool;
import cn.gardario.common.NumberAttribution;
import cn.gardario.common.PinyinConverter;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.ComponentSwitch;
import cn.gardario.vui.custom.ILocationGPSListener;
import cn.gardario.vui.custom.ILocationSearchByKeyListener;
import cn.gardario.vui.custom.IPoiSearchByGPSListener;
import cn.gardario.vui.custom.IPoiSearchByKeyListener;
import cn.gardario.vui.database.operation.DatabaseOperateCenter;
import cn.gardario.vui.interfaces.ActionCallback;
import cn.gardario.vui.interfaces.ContactSource;
import cn.gardario.vui.interfaces.ItemSource;
import cn.gardario.vui.interfaces.LocationController;
import cn.gardario.vui.interfaces.MediaSource;
import cn.gardario.vui.interfaces.MemoStore;
import cn.gardario.vui.interfaces.ModuleController;
import cn.gardario.vui.interfaces.PluginController;
import cn.gardario.vui.interfaces.PoiController;
import cn.gardario.vui.interfaces.ServiceBase;
import cn.gardario.vui.interfaces.ServiceHolder;
import cn.gardario.vui.interfaces.SessionController;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * DataModel中心，统一管理各个DataModel
 */
public class DataModelCenter implements SessionController {

	/**
	 * One bit per tag, from CONTACT 0x01 up to WEATHER 0x80; 0xff means all eight have reported.
	 */
	private int initStatus = 0;
	/**
	 * Uses the same bit layout as initStatus, but records the components' onFailure reports.
	 */
	private int dataStatus = 0;
	private Context context = null;
	/**
	 * Created at construction, so posted callbacks run on the constructing thread's looper.
	 */
	private Handler handler = new Handler();
	/**
	 * Maps tag strings such as "CONTACT" to ServiceHolder components. It is cleared and set to
	 * null by release2.
	 */
	private HashMap components = new HashMap();
	private DatabaseOperateCenter dataOperator = null;
	private ActionCallback listener = null;

	private ILocationGPSListener locationGpsListener = null;
	private ILocationSearchByKeyListener locationSearchListener = null;

	private IPoiSearchByGPSListener poiGpsListener = null;
	private IPoiSearchByKeyListener poiKeyListener = null;

	public DataModelCenter() {
		super();
	}

	public void initialize() {
		LogUtil.d("DataModelCenter", "init");
		// Loads both asset tables; context is null unless initComponents has already stored it.
		PinyinConverter.init(FileTool.getAssetFileStream(context, "un2py.mg"));
		NumberAttribution.init(FileTool.getAssetFileStream(context, "attribution.mg"));
		LogUtil.d("DataModelCenter", "init controls");
		// HashMap order is unspecified, so components are initialized in no fixed order and
		// without locking the map, unlike stop and release.
		if (components != null) {
			Set<String> keys = components.keySet();
			for (String key : keys) {
				ServiceHolder control = (ServiceHolder) components.get(key);
				if (control != null) {
					control.initialize();
				}
			}
		}
	}

	public void stop() {
		if (components != null) {
			synchronized (components) {
				Set<String> keys = components.keySet();
				for (String key : keys) {
					ServiceHolder control = (ServiceHolder) components.get(key);
					if (control != null) {
						control.stop();
					}
				}
			}
		}
	}

	public void release() {
		if (components != null) {
			synchronized (components) {
				Set<String> keys = components.keySet();
				for (String key : keys) {
					ServiceHolder control = (ServiceHolder) components.get(key);
					if (control != null) {
						control.release();
					}
				}
			}
		}
	}

	/**
	 * OR-ing makes a repeated report from the same tag change nothing, and an unknown tag sets no
	 * bit. For example, if CONTACT and APP are switched off, initComponents alone raises the mask
	 * to 0x03. Once the mask is 0xff, every later call posts the callback again.
	 */
	private void onInitDone(String tag) {
		LogUtil.d("DataModelCenter", "initDone: tag " + tag + ", mInitStatus " + initStatus);

		if ("CONTACT".equals(tag)) {
			initStatus |= 0x01;
		} else if ("APP".equals(tag)) {
			initStatus |= 0x02;
		} else if ("MEMO".equals(tag)) {
			initStatus |= 0x04;
		} else if ("LOCATION".equals(tag)) {
			initStatus |= 0x08;
		} else if ("POI".equals(tag)) {
			initStatus |= 0x10;
		} else if ("MEDIA".equals(tag)) {
			initStatus |= 0x20;
		} else if ("STOCK".equals(tag)) {
			initStatus |= 0x40;
		} else if ("WEATHER".equals(tag)) {
			initStatus |= 0x80;
		}
		LogUtil.d("DataModelCenter", "mInitStatus: " + initStatus);
		if ((initStatus == 0xff) && listener != null) {
			handler.post(new Runnable() {
				public void run() {
					// The listener is read when the runnable runs, so clearing it in release2
					// silences callbacks that were already posted.
					ActionCallback callback = listener;
					if (callback != null) {
						callback.onSuccess();
					}
				}
			});
		}
	}

	private void onInitDataDone(String tag) {
		LogUtil.d("DataModelCenter", "initDataDone tag: " + tag + ", mDataStatus: " + dataStatus);
		if ("CONTACT".equals(tag)) {
			dataStatus |= 0x01;
		} else if ("APP".equals(tag)) {
			dataStatus |= 0x02;
		} else if ("MEMO".equals(tag)) {
			dataStatus |= 0x04;
		} else if ("LOCATION".equals(tag)) {
			dataStatus |= 0x08;
		} else if ("POI".equals(tag)) {
			dataStatus |= 0x10;
		} else if ("MEDIA".equals(tag)) {
			dataStatus |= 0x20;
		} else if ("STOCK".equals(tag)) {
			dataStatus |= 0x40;
		} else if ("WEATHER".equals(tag)) {
			dataStatus |= 0x80;
		}

		// Stays false when there is no operator, so the callback is never posted in that case.
		boolean syncTaskQueueEmpty = false;
		if (dataOperator != null) {
			syncTaskQueueEmpty = dataOperator.isSyncIdle();
		}
		LogUtil.d("DataModelCenter", "mDataStatus: " + dataStatus + ", syncTaskQueueEmpty: " + syncTaskQueueEmpty);
		// Both conditions must hold in the same call. If the operator is still busy when the last
		// bit arrives, nothing is posted until another onInitDataDone call.
		if ((dataStatus == 0xff) && syncTaskQueueEmpty) {
			if (listener != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						ActionCallback callback = listener;
						if (callback != null) {
							callback.onFailure();
						}
					}
				});
			}
		}
	}

	public void setCallback(ActionCallback callback) {
		this.listener = callback;
	}

	public void setLocationGpsListener(ILocationGPSListener listener) {
		this.locationGpsListener = listener;
	}

	public void setLocationSearchListener(ILocationSearchByKeyListener listener) {
		this.locationSearchListener = listener;
	}

	public void setPoiGpsListener(IPoiSearchByGPSListener listener) {
		this.poiGpsListener = listener;
	}

	public void setPoiKeyListener(IPoiSearchByKeyListener listener) {
		this.poiKeyListener = listener;
	}

	/**
	 * Only the four listed keys are read, and other keys are ignored. Keys are cast to String and
	 * values to Integer, so another type throws ClassCastException. The switches are read in
	 * initComponents, so this must be called before it to have any effect.
	 */
	public void applySupportSettings(HashMap map) {
		if (map != null && map.size() > 0) {
			synchronized (map) {
				Set set = map.entrySet();
				for (Iterator iter = set.iterator(); iter.hasNext();) {
					Map.Entry entry = (Map.Entry) iter.next();
					if (((String) entry.getKey()).equals("application")) {
						ComponentSwitch.APP = (Integer) entry.getValue();
					} else if (((String) entry.getKey()).equals("contact")) {
						ComponentSwitch.CONTACT = (Integer) entry.getValue();
					} else if (((String) entry.getKey()).equals("location")) {
						ComponentSwitch.LOCATION = (Integer) entry.getValue();
					} else if (((String) entry.getKey()).equals("memo")) {
						ComponentSwitch.MEMO = (Integer) entry.getValue();
					}
				}
			}
		}
	}

	/**
	 * The center exposes no service of its own; use getComponentProvider instead.
	 */
	public ServiceBase getService() {
		return null;
	}

	/**
	 * The listener is nulled first. Because onInitDone and onInitDataDone test the listener before
	 * touching the handler, late component reports never reach the nulled handler.
	 */
	public void release2() {
		LogUtil.d("DataModelCenter", "release");
		context = null;
		listener = null;
		handler = null;
		locationGpsListener = null;
		locationSearchListener = null;
		poiGpsListener = null;
		poiKeyListener = null;

		// The operator runs each queued operation under its own lock; holding that lock here keeps
		// an operation from running on a component that is already released.
		DatabaseOperateCenter operator = dataOperator;
		synchronized (operator != null ? operator : this) {
			if (components != null) {
				Set<String> keys = components.keySet();
				for (String key : keys) {
					ServiceHolder control = (ServiceHolder) components.get(key);
					if (control != null) {
						control.release2();
					}
				}
				components.clear();
				components = null;
			}
			if (dataOperator != null) {
				dataOperator.release();
				dataOperator = null;
			}
		}
	}

	/**
	 * With a null context it returns before creating anything, leaving components empty. Otherwise
	 * it creates one operator, which is shared by every component that receives setup.
	 */
	public void initComponents(Context context) {
		LogUtil.d("DataModelCenter", "initComonent");
		if (context == null) {
			LogUtil.e("DataModelCenter", "context is null");
			return;
		}
		this.context = context;
		dataOperator = new DatabaseOperateCenter(this.context);

		LogUtil.d("DataModelCenter", "init contact comonent");
		// A disabled component reports both bits immediately, so the masks can still reach 0xff
		// without it.
		if (ComponentSwitch.CONTACT == ComponentSwitch.SUPPORTED) {
			LogUtil.i("DataModelCenter", "SUPPORTED_CONTACT");
			ContactSource contact = new ContactDataModel();
			contact.setup(this.context, dataOperator);
			contact.setCallback(new ActionCallback() {

				@Override
				public void onSuccess() {
					onInitDone("CONTACT");
				}

				@Override
				public void onFailure() {
					onInitDataDone("CONTACT");
				}
			});
			components.put("CONTACT", contact);
		} else {
			// 类型没有激活，也需要调用initDone
			onInitDone("CONTACT");
			onInitDataDone("CONTACT");
		}

		LogUtil.d("DataModelCenter", "initComonent App");
		if (ComponentSwitch.APP == ComponentSwitch.SUPPORTED) {
			LogUtil.i("DataModelCenter", "SUPPORTED_APP");
			ItemSource apps = new AppDataModel();
			apps.setup(this.context, dataOperator);
			apps.setCallback(new ActionCallback() {

				@Override
				public void onSuccess() {
					onInitDone("APP");
				}

				@Override
				public void onFailure() {
					onInitDataDone("APP");
				}
			});
			components.put("APP", apps);
		} else {
			// 类型没有激活，也需要调用initDone
			onInitDone("APP");
			onInitDataDone("APP");
		}

		LogUtil.d("DataModelCenter", "initComonent Memo");
		if (ComponentSwitch.MEMO == ComponentSwitch.SUPPORTED) {
			MemoStore memo = new MemoDataModel();
			memo.setup(this.context, dataOperator);
			memo.setCallback(new ActionCallback() {

				@Override
				public void onSuccess() {
					onInitDone("MEMO");
				}

				@Override
				public void onFailure() {
					onInitDataDone("MEMO");
				}
			});
			components.put("MEMO", memo);
		} else {
			// 类型没有激活，也需要调用initDone
			onInitDone("MEMO");
			onInitDataDone("MEMO");
		}

		LogUtil.d("DataModelCenter", "initComonent Location");
		if (ComponentSwitch.LOCATION == ComponentSwitch.SUPPORTED) {
			LocationController location = new LocationDataModel();
			// The listener fields are passed by value here, so calling a setter after
			// initComponents does not reach this component.
			location.startLocation(this.context, locationGpsListener, locationSearchListener);
			location.setCallback(new ActionCallback() {

				@Override
				public void onSuccess() {
					onInitDone("LOCATION");
				}

				@Override
				public void onFailure() {
					onInitDataDone("LOCATION");
				}
			});
			components.put("LOCATION", location);
		} else {
			// 类型没有激活，也需要调用initDone
			onInitDone("LOCATION");
			onInitDataDone("LOCATION");
		}

		LogUtil.d("DataModelCenter", "initComonent POI");
		// POI, media, stock and weather are created regardless of ComponentSwitch.
		PoiController poi = new PoiDataModel(this.context);
		poi.startPoiSearch(context, poiGpsListener, poiKeyListener);
		poi.setCallback(new ActionCallback() {

			@Override
			public void onSuccess() {
				onInitDone("POI");
			}

			@Override
			public void onFailure() {
				onInitDataDone("POI");
			}
		});
		components.put("POI", poi);

		LogUtil.d("DataModelCenter", "initComonent Media");
		MediaSource media = new MediaDataModel();
		media.setup(this.context, dataOperator);
		media.setCallback(new ActionCallback() {

			@Override
			public void onSuccess() {
				onInitDone("MEDIA");
			}

			@Override
			public void onFailure() {
				onInitDataDone("MEDIA");
			}
		});
		components.put("MEDIA", media);

		LogUtil.d("DataModelCenter", "initComonent Stock");
		// Stock and weather get neither context nor operator; they only receive the callback.
		ModuleController stock = new StockDataModel();
		stock.setCallback(new ActionCallback() {

			@Override
			public void onSuccess() {
				onInitDone("STOCK");
			}

			@Override
			public void onFailure() {
				onInitDataDone("STOCK");
			}
		});
		components.put("STOCK", stock);

		LogUtil.d("DataModelCenter", "initComonent Weather");
		PluginController weather = new WeatherDataModel();
		weather.setCallback(new ActionCallback() {

			@Override
			public void onSuccess() {
				onInitDone("WEATHER");
			}

			@Override
			public void onFailure() {
				onInitDataDone("WEATHER");
			}
		});
		components.put("WEATHER", weather);
	}

	/**
	 * Returns null for an unknown tag, and for every tag after release2.
	 */
	public ServiceHolder getComponent(String type) {
		if (components != null) {
			if (components.containsKey(type)) {
				return (ServiceHolder) components.get(type);
			}
		}
		return null;
	}

	/**
	 * Returns whatever the component's getService returns, which can itself be null.
	 */
	public ServiceBase getComponentProvider(String type) {
		if (components != null) {
			if (components.containsKey(type)) {
				return (((ServiceHolder) components.get(type)).getService());
			}
		}
		return null;
	}
}
