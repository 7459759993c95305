/*
 * Builds and tracks a fixed set of keyed data components and relays their readiness to one
 * DataModelCenterListener. initComponents must run first. It stores the Context and creates each
 * component with a callback that sets that component's bit in updateFlags or initFlags. When
 * contact, app, memo or location support is disabled, it sets both bits for that component at
 * once, so the masks can still reach 255. initAll then registers the package receiver, loads two
 * asset tables and calls init on every component, and the other lifecycle methods fan one
 * BaseService call out to all components. Package changes and throttled contact changes start an
 * UpdateThread that calls release on the app or contact component.
 */
package cn.gardario.proguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import cn.gardario.common.NumberAttribution;
import cn.gardario.common.PinyinConverter;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SupportConfig;
import cn.gardario.preference.SyncConfig;
import cn.gardario.vui.custom.ILocationGPSListener;
import cn.gardario.vui.custom.ILocationSearchByKeyListener;
import cn.gardario.vui.custom.IPoiSearchByGPSListener;
import cn.gardario.vui.custom.IPoiSearchByKeyListener;
import cn.gardario.vui.interfaces.BaseService;
import cn.gardario.vui.interfaces.DataModelCenterListener;
import cn.gardario.vui.interfaces.DataService;
import cn.gardario.vui.interfaces.ServiceOperate;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map.Entry;

public class DataModelCenter implements DataService {
	private static final String TAG = "DataModelCenter";

	private static final String TAG_CONTACT = "CONTACT";
	private static final String TAG_APP = "APP";
	private static final String TAG_MEMO = "MEMO";
	private static final String TAG_LOCATION = "LOCATION";
	private static final String TAG_POI = "POI";
	private static final String TAG_MUSIC = "MUSIC";
	private static final String TAG_STOCK = "STOCK";
	private static final String TAG_WEATHER = "WEATHER";

	/**
	 * Each component owns one distinct bit, and markUpdated ORs it into updateFlags, so a repeated
	 * update from the same component leaves the mask unchanged.
	 */
	private static final long UPDATE_CONTACT = 1L;
	private static final long UPDATE_APP = 2L;
	private static final long UPDATE_MEMO = 4L;
	private static final long UPDATE_LOCATION = 8L;
	private static final long UPDATE_POI = 0x10L;
	private static final long UPDATE_MUSIC = 0x20L;
	private static final long UPDATE_STOCK = 0x40L;
	private static final long UPDATE_WEATHER = 0x80L;
	// all eight component bits set
	private static final long DATA_UPDATE_READY = 255L;

	/**
	 * Uses the same bit layout as the UPDATE_ values but a separate mask, so init completion and
	 * update completion are counted independently.
	 */
	private static final long INIT_CONTACT = 1L;
	private static final long INIT_APP = 2L;
	private static final long INIT_MEMO = 4L;
	private static final long INIT_LOCATION = 8L;
	private static final long INIT_POI = 0x10L;
	private static final long INIT_MUSIC = 0x20L;
	private static final long INIT_STOCK = 0x40L;
	private static final long INIT_WEATHER = 0x80L;
	// all eight component bits set
	private static final long DATA_INIT_READY = 255L;

	/**
	 * Both masks only gain bits, because nothing in this class clears them. Each listener event
	 * fires when the last missing bit arrives, and again on every later mark while the mask stays
	 * full.
	 */
	private long updateFlags = 0;
	private long initFlags = 0;

	/**
	 * Keyed by the TAG_ strings, which getComponent, getComponentData and UpdateThread also use. A
	 * tag that was never put, such as a disabled component, yields null.
	 */
	private HashMap<String, BaseService> components = new HashMap<String, BaseService>();
	private DatabaseOperationCenter dataHelper = null;
	private Context context = null;
	private DataModelCenterListener dataListener = null;
	/**
	 * These four listeners are read once, in initComponents, when the location and POI components
	 * are built, so the setters only affect those components if called before it.
	 */
	private ILocationGPSListener locationGpsListener = null;
	private ILocationSearchByKeyListener locationSearchListener = null;
	private IPoiSearchByGPSListener poiGpsListener = null;
	private IPoiSearchByKeyListener poiKeyListener = null;

	/**
	 * Static, so it is shared by every instance. It is true only around the component call inside
	 * UpdateThread.run, and requestUpdate skips starting a thread while it is true.
	 */
	private static boolean updating = false;

	/**
	 * The data scheme "package" is needed because package added and removed broadcasts carry a
	 * package: URI, and the filter would not match them without it.
	 */
	private void registerPackageReceiver() {
		IntentFilter packageFilter = new IntentFilter();
		packageFilter.addCategory(Intent.CATEGORY_LAUNCHER);
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packageFilter.addDataScheme("package");
		context.registerReceiver(packageReceiver, packageFilter);
	}

	private void unregisterPackageReceiver() {
		// unregisterReceiver throws if the receiver was never registered, for example when initAll
		// returned early on a null context. The catch logs that and lets releaseAll go on to pause
		// the components.
		try {
			LogUtil.i(TAG, "SyncBroadcastReceiver--unregistReceiver");
			context.unregisterReceiver(packageReceiver);
		} catch (Exception e) {
			LogUtil.printStackTrace(e);
		}
	}

	public void initAll() {
		LogUtil.i(TAG, "init");
		// initComponents sets context, so calling initAll before it stops here, with no receiver,
		// no tables and no component init.
		if (context == null) {
			LogUtil.i(TAG, "mContext is null");
			return;
		}

		registerPackageReceiver();

		// Each table load is wrapped separately, so a missing asset only skips that table; the
		// other table and the component init still run.
		try {
			PinyinConverter.init(context.getAssets().open("un2py.mg"));
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			NumberAttribution.init(context.getAssets().open("attribution.mg"));
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (components != null) {
			// Each non-null component gets init in the map's iteration order, which HashMap does
			// not fix.
			synchronized (components) {
				for (Entry<String, BaseService> entry : components.entrySet()) {
					BaseService dataService = entry.getValue();
					if (dataService != null) {
						dataService.init();
					}
				}
			}
		}
	}

	/**
	 * Fans release out to every non-null component; UpdateThread uses the same release call to
	 * refresh a single component.
	 */
	public void startAll() {
		if (components != null) {
			synchronized (components) {
				for (Entry<String, BaseService> entry : components.entrySet()) {
					BaseService dataService = entry.getValue();
					if (dataService != null) {
						dataService.release();
					}
				}
			}
		}
	}

	/**
	 * Fans resume out to every non-null component, under the same lock as the other lifecycle
	 * loops.
	 */
	public void stopAll() {
		if (components != null) {
			synchronized (components) {
				for (Entry<String, BaseService> entry : components.entrySet()) {
					BaseService dataService = entry.getValue();
					if (dataService != null) {
						dataService.resume();
					}
				}
			}
		}
	}

	/**
	 * Fans stop out to every non-null component; releaseAll is the path that also unregisters the
	 * package receiver and calls pause.
	 */
	public void destroyAll() {
		if (components != null) {
			synchronized (components) {
				for (Entry<String, BaseService> entry : components.entrySet()) {
					BaseService dataService = entry.getValue();
					if (dataService != null) {
						dataService.stop();
					}
				}
			}
		}
	}

	/**
	 * A tag matching none of the eight constants adds no bit but still reaches the readiness
	 * check. For example, with every bit but MUSIC (0x20) set, the mask is 0xDF = 223, and
	 * markUpdated(TAG_MUSIC) ORs in 0x20 to reach 255 and fires the listener.
	 */
	private void markUpdated(String comType) {
		if (TAG_CONTACT.equals(comType)) {
			updateFlags |= UPDATE_CONTACT;
		} else if (TAG_APP.equals(comType)) {
			updateFlags |= UPDATE_APP;
		} else if (TAG_MEMO.equals(comType)) {
			updateFlags |= UPDATE_MEMO;
		} else if (TAG_LOCATION.equals(comType)) {
			updateFlags |= UPDATE_LOCATION;
		} else if (TAG_POI.equals(comType)) {
			updateFlags |= UPDATE_POI;
		} else if (TAG_MUSIC.equals(comType)) {
			updateFlags |= UPDATE_MUSIC;
		} else if (TAG_STOCK.equals(comType)) {
			updateFlags |= UPDATE_STOCK;
		} else if (TAG_WEATHER.equals(comType)) {
			updateFlags |= UPDATE_WEATHER;
		}

		// Events raised while no listener is set are not queued. The bits still accumulate, so a
		// later mark on a full mask fires the event.
		if (updateFlags == DATA_UPDATE_READY && dataListener != null) {
			dataListener.onDataUpdated();
		}
	}

	/**
	 * Counts init completion over initFlags the same way markUpdated counts updates, plus a side
	 * effect for contacts.
	 */
	private void markInitDone(String comType) {
		LogUtil.d(TAG, "initDataDone tag:" + comType + "; status:" + initFlags
				+ "," + DATA_INIT_READY);
		if (TAG_CONTACT.equals(comType)) {
			initFlags |= INIT_CONTACT;
			// The contacts observer is registered once contact init reports done, and also in the
			// unsupported branch of initComponents, which calls markInitDone(TAG_CONTACT)
			// directly. Passing true makes changes to descendant contact URIs trigger it as well.
			context.getContentResolver().registerContentObserver(
					Contacts.CONTENT_URI, true, mObserver);
		} else if (TAG_APP.equals(comType)) {
			initFlags |= INIT_APP;
		} else if (TAG_MEMO.equals(comType)) {
			initFlags |= INIT_MEMO;
		} else if (TAG_LOCATION.equals(comType)) {
			initFlags |= INIT_LOCATION;
		} else if (TAG_POI.equals(comType)) {
			initFlags |= INIT_POI;
		} else if (TAG_MUSIC.equals(comType)) {
			initFlags |= INIT_MUSIC;
		} else if (TAG_STOCK.equals(comType)) {
			initFlags |= INIT_STOCK;
		} else if (TAG_WEATHER.equals(comType)) {
			initFlags |= INIT_WEATHER;
		}

		if (initFlags == DATA_INIT_READY && dataListener != null) {
			LogUtil.d(TAG, "INIT_DATA_READY");
			dataListener.onDataInitDone();
		}
	}

	/**
	 * Keeps only the latest listener; markUpdated and markInitDone report to it.
	 */
	public void setDataListener(DataModelCenterListener callback) {
		dataListener = callback;
	}

	public void setGpsListener(ILocationGPSListener listener) {
		locationGpsListener = listener;
	}

	public void setLocationSearchListener(
			ILocationSearchByKeyListener listener) {
		locationSearchListener = listener;
	}

	@Override
	public void setPoiGpsListener(IPoiSearchByGPSListener listener) {
		poiGpsListener = listener;
	}

	@Override
	public void setPoiKeyListener(IPoiSearchByKeyListener listener) {
		poiKeyListener = listener;

	}

	/**
	 * Copies the recognised keys into the static SupportConfig fields that initComponents reads,
	 * so it must run before initComponents to change which components are built. Unknown keys are
	 * ignored, and a null or empty map changes nothing.
	 */
	public void applyConfig(HashMap<String, Integer> config) {
		if (config == null || config.size() <= 0) {
			return;
		}

		synchronized (config) {
			for (Entry<String, Integer> entry : config.entrySet()) {
				if (entry.getKey().equals("application")) {
					SupportConfig.app = entry.getValue();
				} else if (entry.getKey().equals("contact")) {
					SupportConfig.contact = entry.getValue();
				} else if (entry.getKey().equals("location")) {
					SupportConfig.location = entry.getValue();
				} else if (entry.getKey().equals("memo")) {
					SupportConfig.memo = entry.getValue();
				}
			}
		}
	}

	public ServiceOperate getLocationControl() {
		return null;
	}

	/**
	 * Unregisters the package receiver first, then calls pause on each non-null component.
	 */
	public void releaseAll() {
		unregisterPackageReceiver();
		if (components != null) {
			synchronized (components) {
				for (Entry<String, BaseService> entry : components.entrySet()) {
					BaseService dataService = entry.getValue();
					if (dataService != null) {
						dataService.pause();
					}
				}
			}
		}
	}

	/**
	 * Order matters here. context and dataHelper are set first because each supported component is
	 * attached with them, and markInitDone for an unsupported contact component uses context
	 * immediately.
	 */
	public void initComponents(Context context) {
		LogUtil.i(TAG, "initComonent");
		this.context = context;
		dataHelper = new DatabaseOperationCenter(this.context);
		BaseService dataComponent = null;

		LogUtil.i(TAG, "initComonent Contact");
		// Contact, app, memo and location are each gated by SupportConfig. A disabled one is not
		// put in the map, and both of its bits are set at once so the masks can still reach 255.
		if (SupportConfig.contact == SupportConfig.SUPPORTED) {
			LogUtil.i(TAG, "SUPPORTED_CONTACT");
			dataComponent = new ContactDataModel();
			((ContactDataModel) dataComponent).attach(this.context, dataHelper);
			// Each callback is tied to its component's tag, so markUpdated and markInitDone know
			// which bit to set.
			dataComponent.setCallback(new DataModelCenterListener() {
				@Override
				public void onDataUpdated() {
					markUpdated(TAG_CONTACT);
				}

				@Override
				public void onDataInitDone() {
					markInitDone(TAG_CONTACT);
				}
			});
			// put replaces any component stored under the same key by an earlier initComponents
			// call.
			components.put(TAG_CONTACT, dataComponent);
		} else {
			markUpdated(TAG_CONTACT);
			markInitDone(TAG_CONTACT);
		}

		LogUtil.i(TAG, "initComonent App");
		if (SupportConfig.app == SupportConfig.SUPPORTED) {
			LogUtil.i(TAG, "SUPPORTED_APP");
			dataComponent = new AppDataModel();
			((AppDataModel) dataComponent).initialize(this.context, dataHelper);
			dataComponent.setCallback(new DataModelCenterListener() {
				@Override
				public void onDataUpdated() {
					markUpdated(TAG_APP);
				}

				@Override
				public void onDataInitDone() {
					markInitDone(TAG_APP);
				}
			});
			components.put(TAG_APP, dataComponent);
		} else {
			markUpdated(TAG_APP);
			markInitDone(TAG_APP);
		}

		LogUtil.i(TAG, "initComonent Memo");
		if (SupportConfig.memo == SupportConfig.SUPPORTED) {
			dataComponent = new MemoDataModel();

			((MemoDataModel) dataComponent).initMemo(this.context, dataHelper);
			dataComponent.setCallback(new DataModelCenterListener() {
				@Override
				public void onDataUpdated() {
					markUpdated(TAG_MEMO);
				}

				@Override
				public void onDataInitDone() {
					markInitDone(TAG_MEMO);
				}
			});
			components.put(TAG_MEMO, dataComponent);
		} else {
			markUpdated(TAG_MEMO);
			markInitDone(TAG_MEMO);
		}

		LogUtil.i(TAG, "initComonent Location");
		if (SupportConfig.location == SupportConfig.SUPPORTED) {
			dataComponent = new LocationDataModel();
			((LocationDataModel) dataComponent).initLocation(this.context,
					locationGpsListener, locationSearchListener);
			dataComponent.setCallback(new DataModelCenterListener() {
				@Override
				public void onDataUpdated() {
					markUpdated(TAG_LOCATION);
				}

				@Override
				public void onDataInitDone() {
					markInitDone(TAG_LOCATION);
				}
			});
			components.put(TAG_LOCATION, dataComponent);
		} else {
			markUpdated(TAG_LOCATION);
			markInitDone(TAG_LOCATION);
		}

		LogUtil.i(TAG, "initComonent Poi");
		// POI, music, stock and weather are created unconditionally, so both masks reach 255 only
		// after all four report through their callbacks.
		dataComponent = new PoiDataModel(context);
		((PoiDataModel) dataComponent).initPoiSearch(context, poiGpsListener,
				poiKeyListener);
		dataComponent.setCallback(new DataModelCenterListener() {
			@Override
			public void onDataUpdated() {
				markUpdated(TAG_POI);
			}

			@Override
			public void onDataInitDone() {
				markInitDone(TAG_POI);
			}
		});
		components.put(TAG_POI, dataComponent);

		LogUtil.i(TAG, "initComonent Music");

		dataComponent = new MusicDataModel();
		((MusicDataModel) dataComponent).initAudio(context);
		dataComponent.setCallback(new DataModelCenterListener() {
			@Override
			public void onDataUpdated() {
				markUpdated(TAG_MUSIC);
			}

			@Override
			public void onDataInitDone() {
				markInitDone(TAG_MUSIC);
			}
		});
		components.put(TAG_MUSIC, dataComponent);

		LogUtil.i(TAG, "initComonent Stock");
		// Stock and weather get no context and no setup call here, only the callback.
		dataComponent = new StockDataModel();
		dataComponent.setCallback(new DataModelCenterListener() {
			@Override
			public void onDataUpdated() {
				markUpdated(TAG_STOCK);
			}

			@Override
			public void onDataInitDone() {
				markInitDone(TAG_STOCK);
			}
		});
		components.put(TAG_STOCK, dataComponent);

		LogUtil.i(TAG, "initComonent Weather");
		dataComponent = new WeatherDataModel();
		dataComponent.setCallback(new DataModelCenterListener() {
			@Override
			public void onDataUpdated() {
				markUpdated(TAG_WEATHER);
			}

			@Override
			public void onDataInitDone() {
				markInitDone(TAG_WEATHER);
			}
		});
		components.put(TAG_WEATHER, dataComponent);
	}

	/**
	 * Returns null for a tag that was never put, such as a disabled component or an unknown
	 * string.
	 */
	public BaseService getComponent(String comType) {
		if (components.containsKey(comType)) {
			return components.get(comType);
		}
		return null;

	}

	/**
	 * Returns the stored component's getOperate result, or null when no component is stored under
	 * the tag.
	 */
	public ServiceOperate getComponentData(String comType) {
		if (components.containsKey(comType)) {
			return components.get(comType).getOperate();
		}
		return null;
	}

	/**
	 * Refreshes the app component on package add or remove; the action check drops anything else
	 * delivered to this receiver.
	 */
	public BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {

			final String action = intent.getAction();

			if (Intent.ACTION_PACKAGE_ADDED.equals(action)
					|| Intent.ACTION_PACKAGE_REMOVED.equals(action)) {

				Log.i("DataModelCenter", "SyncBroadcastReceiver->onChange");
				// Creates a new thread for each event, since a Thread can be started only once. If
				// an update is already running, requestUpdate skips it and the thread is never
				// started.
				UpdateThread thread = new UpdateThread(TAG_APP);
				thread.setPriority(Thread.MAX_PRIORITY);
				thread.requestUpdate();
			}
		}
	};

	/**
	 * Handler() binds to the Looper of the thread that constructs this object, and onChange is
	 * delivered on that thread.
	 */
	public ContentObserver mObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			// The window uses whole seconds. With factor 5, a change 5.9 s after the last gives 5
			// and is dropped, while one at 6.0 s gives 6 and passes. The first change always
			// passes because lastChangeTime starts at 0.
			long currentTime = System.currentTimeMillis();
			int factor = SyncConfig.getMinSyncInterval();
			LogUtil.i(TAG, "----"
					+ (currentTime - lastChangeTime)
					+ "  "
					+ ((currentTime - lastChangeTime) / 1000)
					+ " "
					+ factor);
			// only trigger a contact update when more than "factor" seconds passed since the last one
			if (lastChangeTime == 0
					|| ((currentTime - lastChangeTime)/1000 > factor)) {
				// The timestamp is renewed only when a change passes, so a steady stream of
				// changes still triggers one update per window.
				lastChangeTime = System.currentTimeMillis();
				LogUtil.i(TAG, "mObserver->onChange : " + selfChange);
				// Posting through handler moves thread creation to handleMessage, on the handler's
				// looper thread.
				Message message = new Message();
				message.what = 0;
				handler.sendMessage(message);
			}

		}
	};

	/**
	 * Time in milliseconds of the last contact change that passed the throttle; 0 means none yet.
	 */
	private long lastChangeTime = 0;
	/**
	 * Handler() binds to the creating thread's Looper. what 0 is the only message handled; any
	 * other value is ignored.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				UpdateThread thread = new UpdateThread(TAG_CONTACT);
				thread.setPriority(Thread.MAX_PRIORITY);
				thread.requestUpdate();
				break;
			}
		}
	};

	/**
	 * Each instance can be started only once, because Thread.start throws if called twice.
	 * The looper is quit once the update is done, so Looper.loop ends the thread after the messages
	 * already queued.
	 */
	class UpdateThread extends Thread {
		/**
		 * The components key to refresh. run looks it up when it starts, so a key with no
		 * component does nothing.
		 */
		String category = "";

		public UpdateThread(String category) {
			this.category = category;
		}

		@Override
		public void run() {

			LogUtil.i(TAG, "UpdateThread run " + category);
			// Looper.prepare throws if called twice on one thread; each UpdateThread is a new
			// thread, so this runs once per thread.
			Looper.prepare();
			// While this is true, requestUpdate on any UpdateThread instance returns without
			// starting its thread.
			updating = true;
			BaseService component = components.get(category);
			if (component != null) {
				component.release();
			}
			updating = false;
			// Thread.run only calls a Runnable passed to the Thread constructor, and none is
			// passed here, so this call does nothing.
			super.run();
			Looper.myLooper().quitSafely();
			Looper.loop();
		}

		/**
		 * Starts the thread only when no update is running; when skipped, this instance is dropped
		 * without being started.
		 */
		public void requestUpdate() {
			if (!updating) {
				LogUtil.i(TAG, "UpdateThread update");
				start();
			}
		}
	}

}
