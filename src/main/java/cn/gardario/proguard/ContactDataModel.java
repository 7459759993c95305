/*
 * Keeps an in-memory copy of the contacts and their phone numbers and answers name and number
 * lookups against it. The copy is refreshed on a low-priority background thread. initialize picks
 * the source (the system contacts provider or ContactProvider), registers change observers on its
 * two URIs and starts a sync, and each change notification starts another sync unless one is still
 * running. A sync fills the sync* buffers, copies them into the live contacts list, position index
 * and phone map, and rebuilds the pinyin index. For the system source it also hands this object to
 * dbHelper so execute can write everything to the local database. Searches read the live
 * structures under their own monitors, taking phones before contacts before contactIndex when more
 * than one is held.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import cn.gardario.common.NumberAttribution;
import cn.gardario.common.NumberFormat;
import cn.gardario.common.PinyinConverter;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.ContactPreference;
import cn.gardario.preference.PreferenceConfig;
import cn.gardario.vui.database.operation.ContactProvider;
import cn.gardario.vui.database.operation.ContentQueryHelper;
import cn.gardario.vui.database.operation.DatabaseHelper;
import cn.gardario.vui.database.operation.DatabaseOperate;
import cn.gardario.vui.database.operation.DatabaseOperateCenter;
import cn.gardario.vui.interfaces.ActionCallback;
import cn.gardario.vui.interfaces.ContactQuery;
import cn.gardario.vui.interfaces.ContactSource;
import cn.gardario.vui.interfaces.ServiceBase;
import cn.gardario.vui.modes.ContactInfo;
import cn.gardario.vui.modes.PhoneNumberInfo;
import cn.gardario.vui.util.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The live structures (contacts, contactIndex, phones) are read by searches on caller threads,
 * while the sync* buffers are written only by the sync thread and published through the apply
 * methods.
 */
public class ContactDataModel extends ContentObserverDataModel implements
		DatabaseOperate, ContactSource {
	private static final String TAG = "ContactDataModel";
	/**
	 * Read by position in syncSystemContacts: 0 id, 1 display name, 2 photo id, 3 has-phone flag,
	 * so the order must not change.
	 */
	private final static String[] CONTACT_PROJECTION = new String[] {
			Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID,
			Contacts.HAS_PHONE_NUMBER, };
	/**
	 * Read by position in syncSystemPhoneNumbers: 0 contact id, 1 number, 2 type, 3 label, 4
	 * primary, 5 super primary.
	 */
	private final static String[] PHONE_PROJECTION = new String[] {
			Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL,
			Phone.IS_PRIMARY, Phone.IS_SUPER_PRIMARY, };

	/**
	 * At most one sync runs at a time, because startSync returns early while this thread is alive;
	 * release2 joins it.
	 */
	private Thread syncThread = null;

	private DatabaseOperateCenter dbHelper = null;
	private ActionCallback listener = null;
	/**
	 * Live contact list, guarded by its own monitor; it is refilled in place and only set to null
	 * by release2.
	 */
	private ArrayList contacts = new ArrayList();
	private ArrayList syncContacts = new ArrayList();
	/**
	 * Contacts skipped because they have no number and such contacts are not wanted; they are
	 * collected but never published.
	 */
	private ArrayList syncExcludedContacts = new ArrayList();
	/**
	 * Contact key to position in contacts; it stays valid only while both were filled from the
	 * same sync pass.
	 */
	private HashMap contactIndex = new HashMap();
	private HashMap syncContactIndex = new HashMap();
	/**
	 * Contact key to that contact's PhoneNumberInfo list; lists handed out by getPhones are the
	 * ones stored here.
	 */
	private HashMap phones = new HashMap();
	private HashMap syncPhones = new HashMap();
	private PinyinIndex pinyinMatcher = null;
	private Uri contactUri;
	private Uri phoneUri;
	protected static Object LOCK = new Object();
	/**
	 * Last count passed to onDataChanged; it is only logged.
	 */
	private int changeCount = 0;

	@Override
	public void setup(Context context, DatabaseOperateCenter dbHelper) {
		this.context = context;
		this.dbHelper = dbHelper;
	}

	@Override
	public void initialize() {
		LogUtil.d(TAG, "contact init startTime:" + MathUtil.getNowTime());
		ContactPreference.loadContactType();
		// Any value other than "SYSTEM" or "CUSTOM" leaves the model with no observers, no URIs
		// and no sync.
		if ("SYSTEM".equals(ContactPreference.contactType)) {
			super.startSystemSyncThread();
			contactUri = Contacts.CONTENT_URI;
			phoneUri = Phone.CONTENT_URI;
		} else if ("CUSTOM".equals(ContactPreference.contactType)) {
			super.startCustomSyncThread();
			contactUri = ContactProvider.CONTACT_CONTENT_URI;
			phoneUri = ContactProvider.PHONE_CONTENT_URI;
		} else {
			LogUtil.e(TAG, "Unsupported contact type!");
			return;
		}
		registerContentObserver2(contactUri);
		registerContentObserver2(phoneUri);
		// onSuccess fires before the first sync has finished, so the contact data may still be
		// empty at that point.
		if (listener != null)
			listener.onSuccess();
		startSync();
		LogUtil.d(TAG, "contact init endTime: " + MathUtil.getNowTime());
	}

	public void update() {
		LogUtil.d(TAG, "contact update startTime: " + MathUtil.getNowTime());
		startSync();
		LogUtil.d(TAG, "contact update endTime: " + MathUtil.getNowTime());
	}

	/**
	 * Replaces pinyinMatcher with a fresh index over display names and nicknames. With no contacts
	 * the previous index is left as it was. Afterwards it removes the "CONTACT" sync task added at
	 * the start of the run and calls the listener's onFailure.
	 */
	private void buildPinyinIndex() {
		LogUtil.d(TAG, "onDataDone");
		synchronized (contacts) {
			if (contacts != null && contacts.size() > 0) {
				LogUtil.d(TAG, "init PinyinMatcher data size: "
						+ contacts.size());
				pinyinMatcher = new PinyinIndex();
				for (int i = 0; i < contacts.size(); ++i) {
					ContactInfo info = (ContactInfo) contacts.get(i);
					String displayName = info.getQuanpin();
					if (displayName == null) {
						displayName = "";
					}
					// Drops one tone digit after each letter run, so "li3 si4" becomes "li si"
					// before it is indexed.
					displayName = displayName
							.replaceAll("([a-zA-Z]+)[0-4]", "$1");
					pinyinMatcher.addEntry(info.getDisplayName(), displayName);

					// Each nickname is indexed under its own pinyin, so a match can return
					// nickname text, which findContactsByName then finds in the nickname lists.
					ArrayList nickNameList = info.getNickName();
					for (int j = 0; nickNameList != null
							&& j < nickNameList.size(); j++) {
						String nickName = (String) nickNameList.get(j);
						String[] nickNameQuanpin = PinyinConverter
								.getNameSpell1(nickName);
						if (nickNameQuanpin != null) {
							String pinStr = nickNameQuanpin[0];
							if (pinStr == null) {
								pinStr = "";
							}
							pinStr = pinStr.replaceAll("([a-zA-Z]+)[0-4]", "$1");
							pinyinMatcher.addEntry(nickName, pinStr);
						}
					}
				}
			}
		}

		if (dbHelper != null) {
			dbHelper.removeSyncTask("CONTACT");
		}

		if (listener != null)
			listener.onFailure();
	}

	/**
	 * Search service returned by getService; it resolves a spoken or typed name to contacts and
	 * attaches cleaned, attributed phone numbers to them.
	 */
	private ContactQuery contactSearcher = new ContactQuery() {

		@Override
		public ArrayList findContactsByName(String name) {
			LogUtil.i(TAG, "start searchContactsByName name=" + name
					+ ">>>>>startTime=" + MathUtil.getNowTime());
			ArrayList result = new ArrayList();
			Set nameMatched = new LinkedHashSet();
			synchronized (contacts) {
				LogUtil.i(TAG, "--searchContactsByName--" + contacts.size()
						+ "  " + (pinyinMatcher == null));
				if (contacts != null && contacts.size() > 0
						&& pinyinMatcher != null) {
					List lsPinyinMatch = pinyinMatcher.match(name, false, -1);
					if (lsPinyinMatch != null && lsPinyinMatch.size() > 0) {
						for (int i = 0; i < lsPinyinMatch.size(); i++) {
							PinyinMatch pinyinMatch = (PinyinMatch) lsPinyinMatch
									.get(i);
							if (pinyinMatch != null
									&& pinyinMatch.text.length() > 0
									&& pinyinMatch.score > PreferenceConfig.pinyinConfidenceThreshold) {
								LogUtil.i(TAG, "拼音匹配到的人名:" + pinyinMatch.text
										+ "...置信度为:" + pinyinMatch.score);
								// Each matched text is turned back into contacts by exact lookup;
								// the LinkedHashSet drops a contact reached through several texts
								// and keeps first-seen order.
								ArrayList ll = ContactDataModel.this.findContactsByName(pinyinMatch.text);
								if (ll.size() > 0) {
									nameMatched.addAll(ll);
								}
							}
						}
					}
				}
			}

			if (nameMatched != null && nameMatched.size() > 0) {
				for (Object contact : nameMatched) {
					result.add((ContactInfo) contact);
				}
			}

			if (result != null && result.size() > 0) {
				for (int i = 0; i < result.size(); i++) {
					ContactInfo info = (ContactInfo) result.get(i);
					// getPhones returns the list stored in phones and the ContactInfo comes from
					// contacts, so the edits below change the cached objects themselves.
					ArrayList phones = getPhones(info.getContactId(),
							info.getContactType());
					// cleanPhone runs even when the contact has no stored phones, so such a
					// contact comes back with none attached.
					info.cleanPhone();
					if (phones == null)
						continue;
					for (int j = 0; j < phones.size(); j++) {
						PhoneNumberInfo phone = (PhoneNumberInfo) phones.get(j);
						LogUtil.d(TAG, "----start phone>>>>>startTime="	+ phone.getNumber());
						String numberStr = phone.getNumber().toString();
						// Keeps CJK characters, ASCII letters, digits and dots and re-adds a
						// leading plus, so "+1 (555) 010-2000" becomes "+15550102000".
						if(numberStr.startsWith("+"))
							numberStr = "+" + numberStr.replaceAll("([^\u4e00-\u9fa5a-zA-Z0-9.])", "");
						else
							numberStr = numberStr.replaceAll("([^\u4e00-\u9fa5a-zA-Z0-9.])", "");
						phone.setAttribution(NumberAttribution.getAttributionAndVendor(numberStr));
						phone.setNumber(numberStr);
						info.addPhone(phone);
					}
				}
			} else {
				// Fallback pass, reached only when the first pass gave no result. Each accepted
				// match is appended with addAll and without de-duplication, so a contact can be
				// listed more than once.
				ArrayList pinyinMatched = null; 
				if (contacts != null && contacts.size() > 0
						&& pinyinMatcher != null) {
					LogUtil.i(TAG, "start findWordsFuzzyMatched>>>>>startTime="	+ MathUtil.getNowTime());
					List lsPinyinMatch = pinyinMatcher.match(name);
					LogUtil.i(TAG, "end findWordsFuzzyMatched>>>>>endTime="	+ MathUtil.getNowTime());
					if (lsPinyinMatch != null && lsPinyinMatch.size() > 0) {
						for (int i = 0; i < lsPinyinMatch.size(); i++) {
							PinyinMatch pinyinMatch = (PinyinMatch) lsPinyinMatch
									.get(i);
							if (pinyinMatch != null
									&& pinyinMatch.text.length() > 0
									&& pinyinMatch.score > PreferenceConfig.pinyinConfidenceThreshold) {
								LogUtil.i(TAG, "拼音匹配到的人名:" + pinyinMatch.text
										+ "...置信度为:" + pinyinMatch.score);
								ArrayList ll = ContactDataModel.this.findContactsByName(pinyinMatch.text);
								if (ll.size() > 0) {
									pinyinMatched = ll;
									result.addAll(ll);
									for (int j = 0; j < pinyinMatched.size(); j++) {
										ContactInfo info = (ContactInfo) pinyinMatched.get(j);
										ArrayList phones = getPhones(info.getContactId(),	info.getContactType());
										info.cleanPhone();
										if (phones == null)
											continue;
										for (int k = 0; k < phones.size(); k++) {
											PhoneNumberInfo phone = (PhoneNumberInfo) phones.get(k);
											// Unlike the first pass, a leading plus is not kept
											// here, so "+1 555-0100" becomes "15550100".
											String numberStr = phone.getNumber().replaceAll(
														"([^\u4e00-\u9fa5a-zA-Z0-9.])","");
											phone.setAttribution(NumberAttribution.getAttributionAndVendor(numberStr));
											phone.setNumber(numberStr);
											info.addPhone(phone);
										}
									}
								}
							}
						}
					}
				}

			}

			LogUtil.i(TAG, "end searchContactsByName name=" + name
					+ ">>>>>endTime=" + MathUtil.getNowTime() + ",result size:"
					+ result.size());
			// Never null; the list is empty when nothing scored above the threshold.
			return result;
		}

		@Override
		public ContactInfo findContactByNumber(String number) {
			return findContactByPhone(number);
		}
	};

	@Override
	public void setCallback(ActionCallback listener) {
		this.listener = listener;
	}

	@Override
	public ServiceBase getService() {
		return contactSearcher;
	}

	@Override
	public ArrayList getContacts() {
		return collectNames();
	}

	/**
	 * Waits for a running sync to finish before clearing, so the thread does not write into
	 * emptied buffers. All collections end up null, so the object cannot be used again afterwards.
	 */
	@Override
	public void release2() {
		LogUtil.d(TAG, "release");
		if (syncThread != null) {
			try {
				syncThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			syncThread = null;
		}
		super.release2();
		context = null;
		dbHelper = null;
		listener = null;
		if (pinyinMatcher != null) {
			pinyinMatcher.release();
			pinyinMatcher = null;
		}
		if (contactIndex != null) {
			contactIndex.clear();
			contactIndex = null;
		}
		if (syncContactIndex != null) {
			syncContactIndex.clear();
			syncContactIndex = null;
		}
		synchronized (contacts) {
			if (contacts != null) {
				contacts.clear();
				contacts = null;
			}
		}
		if (syncContacts != null) {
			syncContacts.clear();
			syncContacts = null;
		}
		if (syncExcludedContacts != null) {
			syncExcludedContacts.clear();
			syncExcludedContacts = null;
		}
		synchronized (phones) {
			clearMap(phones);
			phones = null;
		}
		clearMap(syncPhones);
		syncPhones = null;
		contactUri = null;
		phoneUri = null;
		contactSearcher = null;
	}

	@Override
	public void stop() {
	}

	@Override
	public void release() {
	}

	/**
	 * DatabaseOperate callback; saveAllSyncData hands this object to dbHelper.addOperate. It
	 * replaces the stored contacts and phones with the current in-memory data.
	 */
	@Override
	public void execute(DatabaseHelper sqldb) {
		LogUtil.d(TAG, "saveData");
		if (sqldb == null) {
			return;
		}

		// The stored contacts are deleted before the transaction begins, and then every live
		// contact and phone is inserted inside it.
		sqldb.deleteContact2();
		sqldb.beginTransaction2();
		try {
			synchronized (contacts) {
				if (contacts != null && contacts.size() > 0) {
					synchronized (contacts) {
						for (int i = 0; i < contacts.size(); ++i) {
							sqldb.insertContact((ContactInfo) contacts.get(i));
						}
					}
				}
			}

			synchronized (phones) {
				if (phones != null) {
					for (Iterator it = phones.keySet().iterator(); it.hasNext();) {
						long contactKey = ((Long) it.next()).longValue();
						if (phones.get(contactKey) != null
								&& ((ArrayList) phones.get(contactKey)).size() > 0
								&& phones.get(contactKey) != null
								&& ((ArrayList) phones.get(contactKey)).size() > 0) {
							for (int i = 0; i < ((ArrayList) phones
									.get(contactKey)).size(); ++i) {
								sqldb.insertPhone((PhoneNumberInfo) ((ArrayList) phones
										.get(contactKey)).get(i));
							}
						}
					}

				}
			}
		} finally {
			// Runs even if an insert throws, so the transaction is always ended and the inherited
			// syncSystemBusy flag is always cleared.
			sqldb.endTransaction2();
			syncSystemBusy = false;
		}
	}

	/**
	 * A request made while a sync is running is dropped, not queued, so the running pass stands
	 * for it.
	 */
	private void startSync() {
		LogUtil.d(TAG, "sycContacts mOnChangeCount : " + changeCount);
		if (syncThread != null && syncThread.isAlive()) {
			return;
		}

		Runnable thread = null;
		if ("SYSTEM".equals(ContactPreference.contactType)) {
			thread = new SystemSyncTask();
		} else if ("CUSTOM".equals(ContactPreference.contactType)) {
			thread = new CustomSyncTask();
		} else {
			LogUtil.e(TAG, "Unsupported contact type!");
			return;
		}

		syncThread = new Thread(thread);
		// Minimum priority keeps the provider scan from competing with foreground work.
		syncThread.setPriority(Thread.MIN_PRIORITY);
		syncThread.setName(TAG + "_SyncContact_"
				+ ContactPreference.contactType);
		syncThread.start();
	}

	private class SystemSyncTask implements Runnable {
		/**
		 * Never changed, so every system sync publishes its data and queues the database write.
		 */
		private boolean first = true;

		@Override
		public void run() {
			if (dbHelper != null) {
				dbHelper.addSyncTask("CONTACT");
			}

			// The buffers are cleared first because syncExcludedContacts is never emptied by the
			// apply methods, and a sync that stopped early could leave the others filled.
			syncContacts.clear();
			syncContactIndex.clear();
			syncExcludedContacts.clear();
			syncPhones.clear();

			long before = System.currentTimeMillis();
			LogUtil.d(TAG, "start sync contact mOnChangeCount2 : " + changeCount);
			syncSystemContacts();
			syncSystemPhoneNumbers();
			LogUtil.d(TAG, "end sync contact:"
					+ (System.currentTimeMillis() - before) + " ms");

			if (first) {
				saveAllSyncData();
			}
		}
	}

	/**
	 * Reads the custom tables, publishes them and rebuilds the pinyin index, but does not queue a
	 * database write.
	 */
	private class CustomSyncTask implements Runnable {

		@Override
		public void run() {
			if (dbHelper != null) {
				dbHelper.addSyncTask("CONTACT");
			}

			syncContacts.clear();
			syncContactIndex.clear();
			syncPhones.clear();
			syncExcludedContacts.clear();

			long before = System.currentTimeMillis();
			LogUtil.d(TAG, "start sync contact");
			syncCustomContacts();
			syncCustomPhoneNumbers();
			// Same order as saveAllSyncData: index, contacts, phones, then the pinyin index built
			// from the new contacts.
			applyContactIndex();
			applySyncContacts();
			applySyncPhones();
			LogUtil.d(TAG, "end sync contact:"
					+ (System.currentTimeMillis() - before) + " ms");
			buildPinyinIndex();
		}
	}

	/**
	 * Empties every list value before the map, so any caller still holding one of these lists sees
	 * it emptied.
	 */
	private void clearMap(HashMap map) {
		Iterator iterator = map.keySet().iterator();
		while (iterator.hasNext()) {
			ArrayList phones = (ArrayList) map.get(iterator.next());
			if (phones != null) {
				phones.clear();
			}
		}
		map.clear();
	}

	/**
	 * clear and addAll run under the contacts lock, so readers never see a half-filled list, and
	 * positions keep matching the index built from syncContacts.
	 */
	private void applySyncContacts() {
		LogUtil.d(TAG, "applyContactSync");
		synchronized (contacts) {
			LogUtil.d(TAG, "applyContactSync mContacts size : "
					+ contacts.size() + ";mContacts_Syc size : "
					+ syncContacts.size());
			contacts.clear();
			contacts.addAll(syncContacts);
			LogUtil.d(TAG, "applyContactSync size:" + contacts.size());
		}

		syncContacts.clear();
	}

	/**
	 * Moves the list objects from syncPhones into phones without copying them; the old lists in
	 * phones are emptied first.
	 */
	private void applySyncPhones() {
		LogUtil.d(TAG, "applyPhoneSync:phone size=" + syncPhones.size());
		synchronized (phones) {
			clearMap(phones);

			Iterator iterator = syncPhones.keySet().iterator();
			while (iterator.hasNext()) {
				long key = ((Long) iterator.next()).longValue();
				ArrayList value = (ArrayList) syncPhones.get(key);
				phones.put(key, value);
			}
		}

		// Plain clear only drops the map entries. clearMap here would empty the lists that phones
		// now holds.
		syncPhones.clear();
	}

	/**
	 * Copies syncContactIndex into contactIndex under its own lock. It runs before
	 * applySyncContacts, so for a moment the index can point into the old list.
	 */
	private void applyContactIndex() {
		synchronized (contactIndex) {
			contactIndex.clear();
			Iterator iterator = syncContactIndex.keySet().iterator();
			while (iterator.hasNext()) {
				long key = ((Long) iterator.next()).longValue();
				contactIndex.put(key, syncContactIndex.get(key));
			}
		}
		syncContactIndex.clear();
	}

	/**
	 * Publishes one finished system sync: live structures, then the pinyin index, then the
	 * database write queued through dbHelper.
	 */
	private void saveAllSyncData() {
		LogUtil.d(TAG, "saveDatas");
		applyContactIndex();
		applySyncContacts();
		applySyncPhones();
		buildPinyinIndex();
		if (dbHelper != null)
			dbHelper.addOperate(this);
	}

	/**
	 * Reads system contacts into syncContacts and syncContactIndex. Contacts that need a number
	 * but have none go to syncExcludedContacts.
	 */
	private void syncSystemContacts() {
		LogUtil.d(TAG, "sycSystemContact start mOnChangeCount : " + changeCount);
		Cursor cursor = null;

		// Rows with an empty or null display name are always skipped. The has-phone condition is
		// added only when contacts without numbers are not wanted.
		String selection = "";
		if (ContactPreference.isContactWithNoNumber()) {
			selection = Contacts.DISPLAY_NAME + " NOTNULL AND "
					+ Contacts.DISPLAY_NAME + " != '' ";
		} else {
			selection = Contacts.DISPLAY_NAME + " NOTNULL AND "
					+ Contacts.DISPLAY_NAME + " != '' AND "
					+ Contacts.HAS_PHONE_NUMBER + "=1";
		}
		LogUtil.d(TAG, "sycSystemContact select : " + selection);

		cursor = ContentQueryHelper.query(context, context.getContentResolver(),
				Contacts.CONTENT_URI, CONTACT_PROJECTION, selection,
				null, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				LogUtil.d(TAG, "sycSystemContact size : " + cursor.getCount()
						+ ";mOnChangeCount : " + changeCount);

				KeywordBuilder keywordBuilder = new KeywordBuilder();
				while (cursor.moveToNext()) {
					ContactInfo contact = new ContactInfo();

					contact.setContactId(cursor.getLong(0));
					// Every contact and phone from either source gets type 1, so keys differ only
					// by contact id.
					contact.setContactType(1);
					String displayName = cursor.getString(1);

					int hasPhone = cursor.getInt(3);

					contact.setDisplayName(displayName);
					// Keywords generated from the display name serve as nicknames for search and
					// for collectNames.
					ArrayList nickNameList = keywordBuilder
							.generateKeywords(new String[] { displayName });
					contact.setNickNameList(nickNameList);

					contact.setPhotoId(cursor.getInt(2));
					contact.setHasPhoneNumber(hasPhone);

					// Only the first spelling returned is stored as the contact's quanpin.
					String[] quanpins = PinyinConverter.getNameSpell1(displayName);

					if (quanpins != null) {
						String quanpin = quanpins[0];
						contact.setQuanpin(quanpin);
					}
					StringBuilder sb = new StringBuilder();
					for (int i = 0; nickNameList != null
							&& i < nickNameList.size(); i++) {
						sb.append(nickNameList.get(i) + " ");
					}
					// The contact key, for example 421 for id 42, is narrowed to int and stored as
					// the contact's id.
					contact.setId((int) makeContactKey(contact.getContactId(),
							contact.getContactType()));

					if (ContactPreference.isContactWithNoNumber()) {
						syncContacts.add(contact);
						// The position just appended becomes the index value, which
						// applySyncContacts preserves because it copies the list in order.
						int index = syncContacts.size() - 1;
						syncContactIndex.put(makeContactKey(
								contact.getContactId(), contact.getContactType()),
								index);
					} else {
						if (contact.hasPhoneNumber() == 1) {
							syncContacts.add(contact);
							int index = syncContacts.size() - 1;
							syncContactIndex.put(makeContactKey(
									contact.getContactId(), contact.getContactType()),
									index);
						} else {
							syncExcludedContacts.add(contact);
						}
					}
				}
			}

			LogUtil.d(TAG, "sycSystemContact end mContacts_Syc size : "
					+ syncContacts.size() + ";mContactsEx_Syc size : "
					+ syncExcludedContacts.size());
			cursor.close();
			cursor = null;
		}
	}

	/**
	 * Same filtering as syncSystemContacts, but rows come from the local database, read by that
	 * table's column positions: 0 id, 2 name, 3 photo id, 5 has-phone flag.
	 */
	private void syncCustomContacts() {
		LogUtil.d(TAG, "syncCustomContact");
		String selection = "";
		if (ContactPreference.isContactWithNoNumber()) {
			selection = Contacts.DISPLAY_NAME + " NOTNULL AND "
					+ Contacts.DISPLAY_NAME + " != '' ";
		} else {
			selection = Contacts.DISPLAY_NAME + " NOTNULL AND "
					+ Contacts.DISPLAY_NAME + " != '' AND "
					+ Contacts.HAS_PHONE_NUMBER + "=1";
		}
		Cursor contactCursor = null;
		DatabaseHelper helper = null;
		// Without a database nothing is loaded, so the apply steps that follow empty the live
		// data.
		if (dbHelper != null && (helper = dbHelper.getDatabase()) != null) {
			LogUtil.d(TAG, "select : " + selection);
			contactCursor = helper.queryContacts(null, selection, null);
			if (contactCursor != null) {
				LogUtil.d(TAG, "syncCustomContact contactCursor.getCount() : "
						+ contactCursor.getCount());
				if (contactCursor.getCount() > 0) {
					KeywordBuilder keywordBuilder = new KeywordBuilder();
					while (contactCursor.moveToNext()) {
						LogUtil.d(TAG, " contact"
								+ " cursor colummn num: "
								+ contactCursor.getColumnCount()
								+ " contact curssor infos: "
								+ contactCursor.toString());
						ContactInfo contact = new ContactInfo();

						contact.setContactId(contactCursor.getInt(0));
						contact.setContactType(1);
						String displayName = contactCursor.getString(2);

						int hasPhone = contactCursor.getInt(5);

						contact.setDisplayName(displayName);
						ArrayList nickNameList = keywordBuilder
								.generateKeywords(new String[] { displayName });
						contact.setNickNameList(nickNameList);

						contact.setPhotoId(contactCursor.getInt(3));
						contact.setHasPhoneNumber(hasPhone);

						String[] quanpins = PinyinConverter.getNameSpell1(displayName);

						if (quanpins != null) {
							String quanpin = quanpins[0];

							contact.setQuanpin(quanpin);
						}
						StringBuilder sb = new StringBuilder();
						for (int i = 0; nickNameList != null
								&& i < nickNameList.size(); i++) {
							sb.append(nickNameList.get(i) + " ");
						}
						contact.setId((int) makeContactKey(
								contact.getContactId(), contact.getContactType()));

						if (ContactPreference.isContactWithNoNumber()) {
							syncContacts.add(contact);
							int index = syncContacts.size() - 1;
							syncContactIndex.put(makeContactKey(
									contact.getContactId(),
									contact.getContactType()), index);
						} else {
							if (contact.hasPhoneNumber() == 1) {
								syncContacts.add(contact);
								int index = syncContacts.size() - 1;
								syncContactIndex.put(makeContactKey(
										contact.getContactId(),
										contact.getContactType()), index);
							} else {
								syncExcludedContacts.add(contact);
							}
						}
					}
				}
				contactCursor.close();
				contactCursor = null;
			}
		}
	}

	/**
	 * Reads every system phone row, with no filter, and groups them by contact key in syncPhones.
	 * Phones of excluded contacts are kept too, but findContactByPhone skips them because they
	 * have no index entry.
	 */
	private void syncSystemPhoneNumbers() {
		LogUtil.d(TAG, "sycSystemPhoneNumber start");
		Cursor phoneCursor = null;
		phoneCursor = context.getContentResolver().query(Phone.CONTENT_URI,
				PHONE_PROJECTION, null, null, null);
		if (phoneCursor != null) {
			if (phoneCursor.getCount() > 0) {
				LogUtil.d(TAG, "sycSystemPhoneNumber phones size : "
						+ phoneCursor.getCount());
				while (phoneCursor.moveToNext()) {
					PhoneNumberInfo phone = new PhoneNumberInfo();

					phone.setContactId(phoneCursor.getInt(0));
					phone.setContactType(1);
					String label = phoneCursor
							.getString(3);
					phone.setLabel(label);
					String number = phoneCursor.getString(1);
					phone.setNumber(number);
					// The raw number from NumberFormat is what findContactByPhone compares
					// against.
					phone.setRawNumber(NumberFormat.getCleanPhoneNumber(phone
							.getNumber()));
					phone.setType(phoneCursor.getInt(2));
					phone.setPrimaryValue(phoneCursor.getInt(4));
					phone.setSuperPrimaryValue(phoneCursor.getInt(5));

					long key = makeContactKey(phone.getContactId(),
							phone.getContactType());
					// The first phone of a key creates its list, and later phones for the same
					// contact are appended in cursor order.
					if (syncPhones.containsKey(key)) {
						((ArrayList) syncPhones.get(key)).add(phone);
					} else {
						ArrayList value = new ArrayList();
						value.add(phone);
						syncPhones.put(key, value);
					}
				}
			}
			phoneCursor.close();
			phoneCursor = null;
		}
	}

	/**
	 * Loads phones from the local database by column position: 1 contact id, 3 number, 4 type, 5
	 * label, 6 primary, 7 super primary. They are grouped like the system phones.
	 */
	private void syncCustomPhoneNumbers() {
		DatabaseHelper helper = null;
		if (dbHelper != null && (helper = dbHelper.getDatabase()) != null) {
			LogUtil.d(TAG, "sycCustomPhoneNumber");
			Cursor phoneCursor = null;
			phoneCursor = helper.queryPhones(null, null);
			LogUtil.d(TAG, "sycCustomPhoneNumber phones.getCount() : "
					+ phoneCursor.getCount());
			if (phoneCursor != null && phoneCursor.getCount() > 0) {
				while (phoneCursor.moveToNext()) {
					PhoneNumberInfo phone = new PhoneNumberInfo();

					phone.setContactId(phoneCursor.getInt(1));
					phone.setContactType(1);
					phone.setLabel(phoneCursor.getString(5));
					String number = phoneCursor.getString(3);
					phone.setNumber(number);
					phone.setRawNumber(NumberFormat.getCleanPhoneNumber(phone
							.getNumber()));
					phone.setType(phoneCursor.getInt(4));
					phone.setPrimaryValue(phoneCursor.getInt(6));
					phone.setSuperPrimaryValue(phoneCursor.getInt(7));

					long key = makeContactKey(phone.getContactId(),
							phone.getContactType());
					if (syncPhones.containsKey(key)) {
						((ArrayList) syncPhones.get(key)).add(phone);
					} else {
						ArrayList value = new ArrayList();
						value.add(phone);
						syncPhones.put(key, value);
					}
				}
			}
			phoneCursor.close();
			phoneCursor = null;
		}
	}

	/**
	 * Exact lookup: it collects contacts whose display name equals the text and, separately,
	 * contacts whose nickname list contains it. If any nickname matched, only those are returned,
	 * otherwise the display-name matches.
	 */
	private ArrayList findContactsByName(String contactName) {
		
		ArrayList result = new ArrayList();
		ArrayList nickNameList = new ArrayList();
		synchronized (contacts) {
			if (contacts != null && contacts.size() > 0) {
				synchronized (contacts) {
					for (int i = 0; i < contacts.size(); ++i) {
						ContactInfo info = (ContactInfo) contacts.get(i);
						String name = info.getDisplayName();
						ArrayList nickNameL = info.getNickName();
						// The queries only keep rows with a non-empty display name, so name is set
						// here.
						if (name.equals(contactName)){
							result.add(info);
						}
						nickNameL  = info.getNickName();
						if(nickNameL != null && nickNameL.size() > 0){
							if (nickNameL.contains(contactName)){
								nickNameList.add(info);
							}
						}
					}
				}
			}
		}
		LogUtil.i(TAG, "-result size-" + result.size()
				+ " -nickNameList-" +nickNameList.size());
		if (nickNameList.size() > 0)
		{
			return nickNameList;
		}
		return result;
	}

	/**
	 * Returns each contact's display name followed by its nicknames. A name shared by several
	 * contacts appears once per contact.
	 */
	private ArrayList collectNames() {
		ArrayList result = new ArrayList();
		synchronized (contacts) {
			if (contacts != null && contacts.size() > 0) {
				for (int i = 0; i < contacts.size(); ++i) {
					ContactInfo info = (ContactInfo) contacts.get(i);
					result.add(info.getDisplayName());
					if( info.getNickName() != null && info.getNickName().size() > 0){
						result.addAll(info.getNickName());
					}else{
						LogUtil.e(TAG, "---the contact nickname is null---");
					}
				}
			} else {
				LogUtil.e(TAG, "---mContacts != null---"
						+ (contacts != null) + " size: " + contacts.size());
			}
		}

		return result;
	}

	/**
	 * Returns the stored list for the contact, or null when it has none; in that case it logs
	 * every key in the map.
	 */
	private ArrayList getPhones(long contactId, int contactType) {
		ArrayList ls = null;
		LogUtil.d(TAG, "getPhones:contactId " + contactId + ",contactType " + contactType);
		synchronized (phones) {
			ls = (ArrayList) phones.get(makeContactKey(contactId, contactType));
			if (ls != null && ls.size() > 0)
				LogUtil.d(TAG, "\tphones:" + ls);
			else {
				LogUtil.d(TAG, "not found phones! Current phones as follow:");
				for (Iterator it = phones.keySet().iterator(); it.hasNext();) {
					long key = ((Long) it.next()).longValue();
					LogUtil.d(TAG, "\tkey:" + key + ",value:" + phones.get(key));
				}
			}
		}

		return ls;
	}

	/**
	 * Cleans the input and scans every stored phone, removing spaces and dashes from each raw
	 * number before comparing. A null input is compared as "". It returns the contact of the first
	 * match in HashMap iteration order, or null.
	 */
	private ContactInfo findContactByPhone(String phoneNumber) {
		String rawNumber = phoneNumber == null ? "" : NumberFormat.getCleanPhoneNumber(phoneNumber);
		synchronized (phones) {
			for (Iterator it = phones.keySet().iterator(); it.hasNext();) {
				long key = ((Long) it.next()).longValue();
				ArrayList lsPhoneNumbers = (ArrayList) phones.get(key);
				for (Iterator it2 = lsPhoneNumbers.iterator(); it2.hasNext();) {
					PhoneNumberInfo phone = (PhoneNumberInfo) it2.next();
					String str = phone.getRawNumber().replaceAll("( )*", "")
					.replaceAll("(-)*", "");
					if (str.equals(rawNumber)) {
						// Nested under phones in this fixed order. Other methods take these locks
						// only one at a time, so no cycle can form.
						synchronized (contacts) {
							synchronized (contactIndex) {
								// contactIndex maps a contact key to a position in contacts, so
								// both must come from the same sync pass. applyContactIndex and
								// applySyncContacts run one after the other, so for a moment the
								// two can disagree. A phone whose contact was left out (no number,
								// or an empty name) has no index entry and is skipped.
								Integer index = (Integer) contactIndex
										.get(makeContactKey(phone
												.getContactId(),
												phone.getContactType()));
								if (index != null)
									return (ContactInfo) contacts
											.get(index.intValue());
							}
						}
					}
				}
			}

			return null;
		}
	}

	/**
	 * Packs id and type into one long, for example id 42 and type 1 give 421. Types 0 to 9 never
	 * collide with another id.
	 */
	private long makeContactKey(long contactId, int contactType) {
		return contactId * 10 + contactType;
	}

	/**
	 * Observer callback: it records the count for logging and starts a sync, which is skipped if
	 * one is already running.
	 */
	@Override
	protected void onDataChanged(int onChangeCount) {
		LogUtil.d(TAG, "ContactDataModel onChange onChangeCount : "
				+ onChangeCount);
		changeCount = onChangeCount;
		update();
	}

	/**
	 * Same phone lookup as the search service's findContactByNumber.
	 */
	@Override
	public ContactInfo findContact(String number) {
		return findContactByPhone(number);
	}

}
