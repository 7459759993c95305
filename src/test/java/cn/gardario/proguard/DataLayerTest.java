/*
 * Runs the data layer against fakes in Robolectric: setUp starts a stub HTTP server, points the
 * network preferences at it, and registers a fake system contacts provider and fake launcher apps.
 * startCenter then builds a DataModelCenter, starts it and blocks until both of its callbacks have
 * fired. Most tests fetch a component through getComponentProvider, cast it to the interface they
 * need and check its answers. waitFor ties the two threads together: it pumps the main looper so
 * that callbacks posted there can run. tearDown releases any center left in the field and stops
 * the server, so every test begins with a fresh center.
 */
package cn.gardario.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import cn.gardario.common.FileTool;
import cn.gardario.common.NumberAttribution;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.preference.ServerConfig;
import cn.gardario.stub.AsrRoute;
import cn.gardario.stub.MusicRoute;
import cn.gardario.stub.PoiRoute;
import cn.gardario.stub.SemanticRoute;
import cn.gardario.stub.StockRoute;
import cn.gardario.stub.StubServer;
import cn.gardario.vui.custom.ILocationGPSListener;
import cn.gardario.vui.custom.ILocationSearchByKeyListener;
import cn.gardario.vui.database.operation.ContactProvider;
import cn.gardario.vui.database.operation.DatabaseHelper;
import cn.gardario.vui.database.operation.MediaProvider;
import cn.gardario.vui.interfaces.ActionCallback;
import cn.gardario.vui.interfaces.ContactQuery;
import cn.gardario.vui.interfaces.ILocationListener;
import cn.gardario.vui.interfaces.IPoiListener;
import cn.gardario.vui.interfaces.ItemQuery;
import cn.gardario.vui.interfaces.LocationService;
import cn.gardario.vui.interfaces.MediaSource;
import cn.gardario.vui.interfaces.MemoQuery;
import cn.gardario.vui.interfaces.MemoStore;
import cn.gardario.vui.interfaces.MemoWriter;
import cn.gardario.vui.interfaces.PoiSearchService;
import cn.gardario.vui.interfaces.Reloader;
import cn.gardario.vui.interfaces.TextService;
import cn.gardario.vui.modes.AppInfo;
import cn.gardario.vui.modes.ContactInfo;
import cn.gardario.vui.modes.LocationInfo;
import cn.gardario.vui.modes.MediaStorage;
import cn.gardario.vui.modes.MemoInfo;
import cn.gardario.vui.modes.PhoneNumberInfo;
import cn.gardario.vui.modes.PoiInfo;
import cn.gardario.vui.modes.StockInfo;
import cn.gardario.vui.modes.TrackInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The data layer as DataModelCenter joins it: init of the eight components, then each
 * component's query interface as SessionCenter receives it from getComponentProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	/**
	 * The Robolectric application that every fake provider, package and preference is registered
	 * on.
	 */
	private Application app;
	/**
	 * Serves the POI, music, stock, semantic, recognition and user-data routes, so no test reaches
	 * a real host.
	 */
	private StubServer server;
	/**
	 * Kept in a field so tearDown can release it; a test that releases the center itself sets this
	 * back to null.
	 */
	private DataModelCenter center;
	/**
	 * Set by the center's callback and polled by waitFor; a test that starts a second center must
	 * reset both flags first, or the waits would pass at once.
	 */
	private boolean initDone;
	private boolean dataDone;

	/** The system contacts provider: two contacts, each with one number. */
	public static class SystemContacts extends ContentProvider {
		/**
		 * The provider only answers queries, so creation needs no setup.
		 */
		public boolean onCreate() {
			return true;
		}

		/**
		 * A MatrixCursor takes the caller's projection as its columns, and addRow rejects a row
		 * whose length differs from that column count. Phone queries must therefore ask for six
		 * columns and contact queries for four. The rows come back the same whatever the selection
		 * or sort order is.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			// A path under /data/phones gets the phone rows; any other path, such as the contacts
			// table, gets the two contact rows.
			if (uri.getPath().startsWith("/data/phones")) {
				for (Object[] phone : new Object[][] { { 1L, "138-0000-0001" }, { 2L, "+86 139 0000 0002" } }) {
					// The first value of each phone row is 1 or 2, the same ids the contact rows
					// carry. The name test expects contact 1 to come back with 13800000001, the
					// first number with its dashes dropped.
					c.addRow(new Object[] { phone[0], phone[1], 2, "", 1, 0 });
				}
			} else {
				// Two contacts, one with a two-syllable name and one whose surname has two
				// characters, so a search by the given name alone can be checked.
				c.addRow(new Object[] { 1L, "张三", 0, 1 });
				c.addRow(new Object[] { 2L, "欧阳小明", 0, 1 });
			}
			return c;
		}

		/**
		 * Writes are ignored: insert gives null and delete and update report zero rows, which
		 * keeps the system contacts fixed for the whole test.
		 */
		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/**
	 * The server starts before the preferences are written, because the ports and URLs written
	 * below come from it.
	 */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS);
		// Preferences must be initialised before any setValue call below.
		PrivatePreference.init(app);
		server = StubServer.start().route(PoiRoute.PATH, new PoiRoute())
				.route(MusicRoute.PATH, new MusicRoute()).route(StockRoute.PATH, new StockRoute())
				.route("/semantic", new SemanticRoute())
				.route("/asr", new AsrRoute()).route("/userdata", new AsrRoute());
		// The host, port and URL values are written after ServerConfig.init.
		ServerConfig.init();
		// Both the semantic and the recognition endpoints point at the loopback address and the
		// stub server's port.
		PrivatePreference.setValue("nlu_host", "127.0.0.1");
		PrivatePreference.setValue("nlu_port", String.valueOf(server.getPort()));
		PrivatePreference.setValue("asr_host", "127.0.0.1");
		PrivatePreference.setValue("asr_port", String.valueOf(server.getPort()));
		PrivatePreference.setValue("dianping_url", server.url(PoiRoute.PATH));
		PrivatePreference.setValue("music_url", server.url(MusicRoute.PATH));
		PrivatePreference.setValue("stock_url", server.url(StockRoute.PATH));
		// Registered under the contacts authority, so system contact queries reach SystemContacts
		// instead of an empty provider.
		Robolectric.setupContentProvider(SystemContacts.class, ContactsContract.AUTHORITY);
		addLauncherApp("微信", "com.tencent.mm");
		addLauncherApp("音乐播放器", "com.example.music");
		// The camera app is registered for the launcher intent and also for the image-capture
		// intent; the app query by function depends on that second entry.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
				addLauncherApp("相机", "com.example.camera"));
	}

	@After
	public void tearDown() {
		// Null when no center was started, or when a test already released it and cleared the
		// field.
		if (center != null) {
			center.release2();
		}
		server.stop();
	}

	/**
	 * Builds a ResolveInfo with a package name, an activity named package plus ".Main", and a
	 * non-localised label, then adds it to the shadow package manager's launcher results. The info
	 * is returned so a caller can register the same app for further intents.
	 */
	private ResolveInfo addLauncherApp(String label, String pkg) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Main";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = pkg;
		info.nonLocalizedLabel = label;
		Intent launcher = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
		return info;
	}

	/**
	 * Polls for up to 20 seconds, idling the main looper every 20 ms so that callbacks posted to
	 * it can run. If the condition never holds, the loop exits after the deadline and the final
	 * assert fails with the given description.
	 */
	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue(what, done.getAsBoolean());
	}

	/** As VoiceAssistant does: listeners, initComponents, initialize, wait for init and data done. */
	private DataModelCenter startCenter(ILocationGPSListener gps, ILocationSearchByKeyListener key)
			throws InterruptedException {
		// The listeners must be set before initComponents, which is the order the center's users
		// follow.
		center = new DataModelCenter();
		// onSuccess marks init as done, and this test treats onFailure as the data-done signal;
		// startCenter waits on both in turn.
		center.setCallback(new ActionCallback() {
			public void onSuccess() {
				initDone = true;
			}

			public void onFailure() {
				dataDone = true;
			}
		});
		center.setLocationGpsListener(gps);
		center.setLocationSearchListener(key);
		center.initComponents(app);
		center.initialize();
		waitFor("init done", () -> initDone);
		waitFor("data done", () -> dataDone);
		return center;
	}

	/**
	 * Appends each display name followed by ';'. An empty list gives "", and a single match such
	 * as 张三 gives "张三;", so one assertEquals checks both the count and the order.
	 */
	private static String names(List contacts) {
		StringBuilder sb = new StringBuilder();
		for (Object o : contacts) {
			sb.append(((ContactInfo) o).getDisplayName()).append(';');
		}
		return sb.toString();
	}

	@Test
	public void initFindsSystemContactsByNameAndNumberAndAppsByKeyword() throws Exception {
		addLauncherApp("QQ音乐", "com.tencent.qqmusic");
		startCenter(null, null);
		// All eight component keys must have a provider once init has finished.
		for (String key : new String[] { "CONTACT", "APP", "MEMO", "LOCATION", "POI", "MEDIA", "STOCK", "WEATHER" }) {
			assertNotNull(key, center.getComponentProvider(key));
		}

		ContactQuery contacts = (ContactQuery) center.getComponentProvider("CONTACT");
		// the same name, a homophone (pinyin), a fuzzy sound (s/sh) and the given name alone
		for (String asked : new String[] { "张三", "章三", "张山" }) {
			// Each spelling must find exactly the one contact, and its first phone must have the
			// dashes of the stored number removed.
			ArrayList found = contacts.findContactsByName(asked);
			assertEquals(asked, "张三;", names(found));
			PhoneNumberInfo phone = (PhoneNumberInfo) ((ContactInfo) found.get(0)).getPhones().get(0);
			assertEquals("13800000001", phone.getNumber());
		}
		// The given name alone finds the contact whose surname has two characters.
		assertEquals("欧阳小明;", names(contacts.findContactsByName("小明")));
		// A name that matches nobody gives an empty list rather than null, since names() iterates
		// over the result.
		assertEquals("", names(contacts.findContactsByName("李四")));
		// The lookup uses bare digits while the stored number carries a +86 prefix and spaces, so
		// the match holds across both forms.
		assertEquals("欧阳小明", contacts.findContactByNumber("13900000002").getDisplayName());

		ItemQuery apps = (ItemQuery) center.getComponentProvider("APP");
		// An exact label match returns the package of that launcher app.
		assertEquals("com.tencent.mm", ((AppInfo) apps.queryByKeyword("微信").get(0)).mPackageName);
		// no app is called 维信; its pinyin is wei xin
		assertEquals("com.tencent.mm", ((AppInfo) apps.queryByKeyword("维信").get(0)).mPackageName);
		// A keyword matching no label or pinyin gives an empty list.
		assertTrue(apps.queryByKeyword("地图").isEmpty());
		// by function: the apps that take a photo
		assertEquals("com.example.camera", ((AppInfo) apps.queryByPinyin("FUNC_IMAGE_CAPTURE").get(0)).mPackageName);
		// ... which leaves the labels of the other apps whole
		assertEquals("QQ音乐", ((AppInfo) apps.queryByKeyword("QQ音乐").get(0)).mAppLabel);

		// the package-change receiver drops a removed app
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.tencent.mm")));
		// The removal is handled asynchronously, so the test waits for the app to disappear
		// instead of checking at once.
		waitFor("app removed", () -> apps.queryByKeyword("微信").isEmpty());
		// Exactly one hit: the other apps survive the removal, and the other app whose label
		// shares two characters with this keyword does not match it.
		assertEquals(1, apps.queryByKeyword("音乐播放器").size());
	}

	@Test
	public void eachObservingModelPollsOnlyItsOwnChanges() throws Exception {
		// Two observers on different URIs show that a change notice on one URI reaches only the
		// model registered for it.
		ContentObserverDataModel[] models = new ContentObserverDataModel[2];
		for (int i = 0; i < models.length; i++) {
			models[i] = new ContentObserverDataModel() {
				protected void onDataChanged(int onChangeCount) {
				}
			};
			// Set directly because these models are built outside DataModelCenter, which would
			// otherwise supply the context.
			models[i].context = app;
		}
		models[0].registerContentObserver2(ContactProvider.CONTACT_CONTENT_URI);
		models[1].registerContentObserver2(MediaProvider.MEDIA_AUDIO_CONTENT_URI);
		app.getContentResolver().notifyChange(ContactProvider.CONTACT_CONTENT_URI, null);
		// Observer callbacks are delivered on the main looper, so it must be idled before the
		// counts are read.
		ShadowLooper.idleMainLooper();
		// The media model saw no change, while the contacts model counted the single notification.
		assertEquals(0, models[1].pollOnChangeCount());
		assertEquals(1, models[0].pollOnChangeCount());
	}

	@Test
	public void customContactsAndMediaComeFromProviders() throws Exception {
		// CUSTOM makes the center read contacts and media from the app's own providers rather than
		// the system ones.
		PrivatePreference.setValue("contact_type", "CUSTOM");
		PrivatePreference.setValue("media_type", "CUSTOM");
		ContentResolver resolver = app.getContentResolver();
		ContentValues contact = new ContentValues();
		contact.put("display_name", "王五");
		contact.put("has_phone_number", 1);
		// The returned URI ends in the new row's id, which becomes the contact_id of the phone row
		// below.
		Uri uri = resolver.insert(ContactProvider.CONTACT_CONTENT_URI, contact);
		ContentValues phone = new ContentValues();
		phone.put("contact_id", Long.parseLong(uri.getLastPathSegment()));
		phone.put("number", "13700000003");
		resolver.insert(ContactProvider.PHONE_CONTENT_URI, phone);
		ContentValues audio = new ContentValues();
		audio.put("media_title", "七里香");
		audio.put("media_artist", "周杰伦");
		audio.put("media_album", "七里香专辑");
		resolver.insert(MediaProvider.MEDIA_AUDIO_CONTENT_URI, audio);

		// The rows are inserted before startCenter, so they are present when the center loads its
		// data.
		startCenter(null, null);
		ContactQuery contacts = (ContactQuery) center.getComponentProvider("CONTACT");
		// A homophone of the stored name still finds it.
		assertEquals("王五;", names(contacts.findContactsByName("王武")));
		// A number written with spaces still finds its contact.
		assertEquals("王五", contacts.findContactByNumber("137 0000 0003").getDisplayName());
		// Media storage is reached through getComponent and the MediaSource interface, not through
		// the query provider.
		MediaStorage media = ((MediaSource) center.getComponent("MEDIA")).getMediaStorage();
		assertTrue(media.getMusicTitle().contains("七里香"));
		assertTrue(media.getMusicArtist().contains("周杰伦"));
	}

	@Test
	public void numberOfAContactWithoutNameFindsNoContact() throws Exception {
		PrivatePreference.setValue("contact_type", "CUSTOM");
		ContentResolver resolver = app.getContentResolver();
		ContentValues contact = new ContentValues();
		contact.put("display_name", "");
		contact.put("has_phone_number", 1);
		Uri uri = resolver.insert(ContactProvider.CONTACT_CONTENT_URI, contact);
		ContentValues phone = new ContentValues();
		phone.put("contact_id", Long.parseLong(uri.getLastPathSegment()));
		phone.put("number", "13600000004");
		resolver.insert(ContactProvider.PHONE_CONTENT_URI, phone);

		startCenter(null, null);
		ContactQuery contacts = (ContactQuery) center.getComponentProvider("CONTACT");
		assertNull(contacts.findContactByNumber("13600000004"));
	}

	/**
	 * Exercises the providers directly through the ContentResolver, without a DataModelCenter.
	 */
	@Test
	public void providersQueryInsertUpdateDeleteThroughResolver() {
		ContentResolver resolver = app.getContentResolver();
		ContentValues contact = new ContentValues();
		contact.put("display_name", "赵六");
		Uri uri = resolver.insert(ContactProvider.CONTACT_CONTENT_URI, contact);
		Cursor c = resolver.query(uri, new String[] { "display_name", "pin_yin" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("赵六", c.getString(0));
		// The provider fills pin_yin itself on insert, as lowercase syllables separated by a
		// space.
		assertEquals("zhao liu", c.getString(1));
		c.close();
		ContentValues rename = new ContentValues();
		rename.put("display_name", "赵七");
		// update and delete on the row URI each report one affected row.
		assertEquals(1, resolver.update(uri, rename, null, null));
		assertEquals(1, resolver.delete(uri, null, null));
		// After the delete, a query on the same URI returns an empty cursor rather than null.
		c = resolver.query(uri, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();

		ContentValues audio = new ContentValues();
		audio.put("media_title", "稻香");
		audio.put("media_artist", "周杰伦");
		Uri song = resolver.insert(MediaProvider.MEDIA_AUDIO_CONTENT_URI, audio);
		// A selection with arguments is honoured together with the row URI.
		c = resolver.query(song, new String[] { "media_title" }, "media_artist=?", new String[] { "周杰伦" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("稻香", c.getString(0));
		c.close();
		assertEquals(1, resolver.delete(song, null, null));
	}

	@Test
	public void partialUpdatesKeepTheColumnsTheyLeaveOut() {
		ContentResolver resolver = app.getContentResolver();
		ContentValues contact = new ContentValues();
		contact.put("display_name", "赵六");
		contact.put("contact_type", 2);
		contact.put("photo_id", 7);
		contact.put("has_phone_number", 1);
		Uri uri = resolver.insert(ContactProvider.CONTACT_CONTENT_URI, contact);
		ContentValues rename = new ContentValues();
		rename.put("display_name", "钱七");
		assertEquals(1, resolver.update(uri, rename, null, null));
		Cursor c = resolver.query(uri, new String[] { "contact_type", "photo_id", "has_phone_number", "pin_yin" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(2, c.getInt(0));
		assertEquals(7, c.getInt(1));
		assertEquals(1, c.getInt(2));
		// Renaming recomputes pin_yin from the new name, giving "qian qi".
		assertEquals("qian qi", c.getString(3));
		c.close();

		ContentValues phone = new ContentValues();
		phone.put("contact_id", Long.parseLong(uri.getLastPathSegment()));
		phone.put("number", "13500000005");
		Uri number = resolver.insert(ContactProvider.PHONE_CONTENT_URI, phone);
		ContentValues type = new ContentValues();
		type.put("type", 3);
		// Updating only the type of a phone row keeps its stored raw number.
		assertEquals(1, resolver.update(number, type, null, null));
		c = resolver.query(number, new String[] { "raw_number", "type" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("13500000005", c.getString(0));
		assertEquals(3, c.getInt(1));
		c.close();
	}

	@Test
	public void schemaUpgradeKeepsTheMemos() {
		// an install of the version before: its database holds the memo table
		if (DatabaseHelper.instance != null) {
			DatabaseHelper.instance.close();
		}
		DatabaseHelper.instance = null;
		// The database file is deleted and its directory created, because openOrCreateDatabase
		// needs the parent directory to exist.
		app.deleteDatabase("YunZhiShenginfo.db");
		app.getDatabasePath("YunZhiShenginfo.db").getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("YunZhiShenginfo.db"), null);
		old.execSQL("CREATE TABLE memo(_id INTEGER PRIMARY KEY AUTOINCREMENT,title NTEXT,create_time LONG NOT NULL,"
				+ "due_time LONG NOT NULL,status INTEGER NOT NULL,note NTEXT);");
		old.execSQL("INSERT INTO memo(title,create_time,due_time,status) VALUES('开会',1,2,1)");
		// Version 15 makes the helper run its upgrade path on open, which the test expects to end
		// at version 16.
		old.setVersion(15);
		old.close();
		try {
			// The single inserted row gets id 1 from AUTOINCREMENT, so getMemo(1) reads the
			// pre-upgrade row.
			assertEquals("开会", DatabaseHelper.getInstance(app).getMemo(1).title);
			assertEquals(16, DatabaseHelper.instance.getReadableDatabase().getVersion());
		} finally {
			// The singleton is closed and cleared on every path, so later tests open the regular
			// database.
			DatabaseHelper.instance.close();
			DatabaseHelper.instance = null;
		}
	}

	@Test
	public void memoInsertGetUpdateDeleteCount() throws Exception {
		startCenter(null, null);
		MemoWriter writer = (MemoWriter) center.getComponentProvider("MEMO");
		MemoStore store = (MemoStore) center.getComponent("MEMO");
		long now = System.currentTimeMillis();
		MemoInfo memo = new MemoInfo();
		memo.title = "开会";
		// The due time lies one hour ahead, and the memo is the one counted by
		// countMemosSince(now).
		memo.dueTime = now + 3600000;
		memo.status = 1;
		writer.saveMemo(memo);
		Cursor c = store.queryMemos("title='开会'", null);
		assertTrue(c.moveToFirst());
		// The id is read back through the cursor, because saveMemo gives no id to the caller.
		int id = c.getInt(c.getColumnIndex("_id"));
		c.close();
		assertEquals("开会", store.getMemo(id).title);
		assertEquals(1, store.countMemosSince(now));

		MemoInfo changed = store.getMemo(id);
		changed.title = "开大会";
		// Inserting a memo that already has an id replaces the row with that id instead of adding
		// a second one.
		store.insertMemo(changed);
		assertEquals("开大会", store.getMemo(id).title);
		// deleteMemo marks the memo done (it stays), updateStatus removes it
		store.deleteMemo(id);
		// After deleteMemo the memo is no longer counted, yet getMemo still returns it.
		assertEquals(0, store.countMemosSince(now));
		assertNotNull(store.getMemo(id));
		store.updateStatus(id);
		// After updateStatus, getMemo still returns an object, but its title is null.
		assertNull(store.getMemo(id).title);
	}

	/**
	 * Builds a GPS fix at the given coordinates, stamped with the current time.
	 */
	private Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void locationFromPlatformAndFromAppListeners() throws Exception {
		// SYSTEM makes the location component use the platform LocationManager.
		PrivatePreference.setValue("location_vendor", "SYSTEM");
		final AtomicReference<LocationInfo> located = new AtomicReference<LocationInfo>();
		final AtomicReference<List> searched = new AtomicReference<List>();
		ILocationListener listener = new ILocationListener() {
			public void onLocationChanged(LocationInfo location, ErrorUtil error) {
				located.set(location);
			}

			public void onLocationResult(List address, ErrorUtil error) {
				searched.set(address);
			}
		};
		startCenter(null, null);
		LocationService service = (LocationService) center.getComponentProvider("LOCATION");
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		// The GPS provider is enabled before the request, and the simulated fix is sent after it,
		// so the request's listener is the one that receives it.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		service.requestLocation(listener);
		shadowOf(lm).simulateLocation(fix(39.9, 116.4));
		waitFor("platform fix", () -> located.get() != null);
		assertEquals(39.9, located.get().getLatitude(), 1e-6);
		// The last location keeps the fix that was just delivered.
		assertEquals(116.4, service.getLastLocation().getLongitude(), 1e-6);
		// The first center is released before a second one is started with app listeners; tearDown
		// releases the second.
		center.release2();

		// the app supplies the place of a fix and keyword search
		located.set(null);
		// The app's GPS listener fills in the city and hands the fix on, so the reported city is
		// 北京 even though the coordinates lie elsewhere.
		ILocationGPSListener gps = (info, l) -> {
			info.setCity("北京");
			l.onLocationChanged(info, null);
		};
		// The keyword-search listener answers synchronously, so the search result below can be
		// read without waitFor.
		ILocationSearchByKeyListener key = (city, keyword, l) -> {
			LocationInfo place = new LocationInfo();
			place.setCity(city);
			place.setName(keyword);
			List<LocationInfo> places = new ArrayList<LocationInfo>();
			places.add(place);
			l.onLocationResult(places, null);
		};
		// Both flags must be reset, or the waits in the second startCenter would pass at once.
		initDone = dataDone = false;
		startCenter(gps, key);
		service = (LocationService) center.getComponentProvider("LOCATION");
		service.requestLocation(listener);
		shadowOf(lm).simulateLocation(fix(31.2, 121.5));
		waitFor("fix through the app", () -> located.get() != null);
		assertEquals("北京", located.get().getCity());
		service.searchLocation(listener, "天安门", "北京");
		assertEquals("天安门", ((LocationInfo) searched.get().get(0)).getName());
	}

	@Test
	public void poiSearchByCityAndNearby() throws Exception {
		startCenter(null, null);
		PoiSearchService poi = (PoiSearchService) center.getComponentProvider("POI");
		final AtomicReference<List> result = new AtomicReference<List>();
		IPoiListener listener = (list, error) -> result.set(list);

		// City search, sorted by rating and limited to three results; the stub route answers with
		// 烤鸭 places in 北京.
		poi.searchPoi("北京市", "", "烤鸭", "SORT_RATING", 3, 0, listener);
		waitFor("city search", () -> result.get() != null);
		assertEquals(3, result.get().size());
		PoiInfo first = (PoiInfo) result.get().get(0);
		assertEquals("烤鸭", first.getName());
		assertEquals("北京", first.getCity());
		// A descending rating order puts the first result above the third.
		assertTrue(first.getRating() > ((PoiInfo) result.get().get(2)).getRating());

		result.set(null);
		// Nearby search limited to two results within a radius of 500; the stub's first place is
		// at distance 100.
		poi.searchPoiNearby(39.9, 116.4, "北京", "咖啡", "", "SORT_DISTANCE", 2, 500, listener);
		waitFor("nearby search", () -> result.get() != null);
		assertEquals(2, result.get().size());
		assertEquals(100, ((PoiInfo) result.get().get(0)).getDistance());
	}

	@Test
	public void musicSearchStockQuoteAndWeather() throws Exception {
		startCenter(null, null);
		// The MEDIA provider is cast to MemoQuery, and its searchMemos call performs the music
		// search, limited here to two tracks.
		MemoQuery music = (MemoQuery) center.getComponentProvider("MEDIA");
		final AtomicReference<List> tracks = new AtomicReference<List>();
		music.searchMemos("晴天", "", "", 2, (list, error) -> tracks.set(list));
		waitFor("music search", () -> tracks.get() != null);
		assertEquals(2, tracks.get().size());
		TrackInfo track = (TrackInfo) tracks.get().get(0);
		assertEquals("晴天", track.getTitle());
		assertEquals("歌手1", track.getArtist());

		Reloader stock = (Reloader) center.getComponentProvider("STOCK");
		final AtomicReference<StockInfo> quote = new AtomicReference<StockInfo>();
		final AtomicReference<ErrorUtil> status = new AtomicReference<ErrorUtil>();
		// The wait is on the error argument, so on success the callback must receive a non-null
		// error object along with the quote.
		stock.reload("sh600519", (info, error) -> {
			quote.set(info);
			status.set(error);
		});
		waitFor("stock quote", () -> status.get() != null);
		assertEquals("股票sh600519", quote.get().getName());
		assertEquals("6.19", quote.get().getCurrentPrice());
		assertEquals("http://127.0.0.1/chart/sh600519.gif", quote.get().getChartImgUrl());

		status.set(null);
		// An unknown stock code still calls back, with an error object whose code the test checks.
		stock.reload("nosuchcode", (info, error) -> status.set(error));
		waitFor("no quote", () -> status.get() != null);
		assertEquals(-102000, status.get().code);

		TextService weather = (TextService) center.getComponentProvider("WEATHER");
		final AtomicReference<String> answer = new AtomicReference<String>();
		// The weather reply is raw text that must echo the requested date as focusDate.
		weather.requestText("key", "2026-12-15", (text, error) -> answer.set(text));
		waitFor("weather", () -> answer.get() != null);
		assertTrue(answer.get(), answer.get().contains("\"focusDate\":\"2026-12-15\""));
	}

	@Test
	public void releaseBeforeThePostedInitDoneRuns() {
		center = new DataModelCenter();
		center.setCallback(new ActionCallback() {
			public void onSuccess() {
				initDone = true;
			}

			public void onFailure() {
				dataDone = true;
			}
		});
		center.initComponents(app);
		center.initialize();
		center.release2();
		// Cleared so that tearDown does not release this center a second time.
		center = null;
		// the init-done callback posted during initialize finds the listener gone
		ShadowLooper.idleMainLooper();
		assertFalse(initDone);
	}

	@Test
	public void numberAttributionFromAsset() {
		// The attribution table is loaded from an asset before any lookup.
		NumberAttribution.init(FileTool.getAssetFileStream(app, "attribution.mg"));
		// A number with a +86 prefix and dashes is normalised before lookup; this method gives
		// city, city and carrier.
		assertEquals("北京 北京 移动", NumberAttribution.getAttributionAndVendor("+86 138-0000-1234"));
		// The other method puts the carrier first, followed by province and city.
		assertEquals("中国移动 广东 广州", NumberAttribution.getVendorAndAttribution("13820001234"));
		assertEquals("广东 深圳 移动", NumberAttribution.getAttributionAndVendor("13920001234"));
		// a prefix the table does not hold gives the carrier alone
		assertEquals("联通", NumberAttribution.getAttributionAndVendor("13012345678"));
		// A string too short to be a phone number gives an empty string rather than null.
		assertEquals("", NumberAttribution.getAttributionAndVendor("12345"));
	}
}
