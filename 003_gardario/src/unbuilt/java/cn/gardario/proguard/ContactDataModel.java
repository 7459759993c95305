/*
 * Loads the device's contacts and phone numbers from the Android contacts provider into memory,
 * keeps them searchable by name and number, and hands itself to a DatabaseOperationCenter so that
 * the data can be written into a ContactDatabase through execute2. Loading is double-buffered:
 * loadContactsFromProvider and loadPhoneNumbers fill the sync* fields, then onSyncFinished
 * publishes them by reference assignment to the live fields, rebuilds the pinyin searcher in
 * onDataDone, notifies the callback and enqueues this object. init picks one of two paths: a
 * background SyncContactsTask when the app's own database already holds contacts, or a synchronous
 * load followed by a SaveDataTask thread otherwise. Name searches go through contactSearcher,
 * which turns pinyin matches into exact name or nickname lookups and attaches phone numbers with
 * attribution. attach must run before init or release, because the loaders read the stored
 * context.
 */
package cn.gardario.proguard;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import cn.gardario.common.NumberAttribution;
import cn.gardario.common.NumberFormat;
import cn.gardario.common.PinyinConverter;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.ContactConfig;
import cn.gardario.preference.TimeoutConfig;
import cn.gardario.vui.interfaces.ContactSearcher;
import cn.gardario.vui.interfaces.DataModelCenterListener;
import cn.gardario.vui.interfaces.ItemService;
import cn.gardario.vui.interfaces.ServiceOperate;
import cn.gardario.vui.modes.ContactInfo;
import cn.gardario.vui.modes.PhoneNumberInfo;
import cn.gardario.vui.util.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves two roles: a DatabaseTask whose execute2 persists the live collections, and an
 * ItemService whose getOperate returns the searcher and whose getItems returns every searchable
 * name.
 */
public class ContactDataModel implements DatabaseTask,ItemService {
    /**
     * Column order matters: loadContactsFromProvider reads index 0 as the id, 1 as the display
     * name, 2 as the photo id and 3 as the has-phone flag, so reordering this array changes what
     * each getInt or getString returns.
     */
    private static final String[] CONTACT_PROJECTION = new String[]{ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID,
            ContactsContract.Contacts.HAS_PHONE_NUMBER};
    private static final String[] CONTACT_BASIC_PROJECTION = new String[]{
            ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_ID};

    // Phone query projection
    private static final String[] PHONE_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
            ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY};

    private Context context = null;
    /**
     * Each thread is recreated only when the previous one is null or no longer alive, so at most
     * one init save and one sync run at a time from this object.
     */
    private Thread initThread = null;
    private Thread syncThread = null;
    /**
     * Receives this model through enqueue at the end of every onSyncFinished; when it is null, the
     * save step is only logged.
     */
    private DatabaseOperationCenter listener = null;
    private DataModelCenterListener callback = null;

    /**
     * contacts holds ContactInfo objects in cursor order, and contactIndexByKey maps
     * buildContactKey(id, type) to a position in that list; the index is only valid for the list
     * it was built with, which is why both are always published together.
     */
    private ArrayList contacts = new ArrayList();
    private HashMap contactIndexByKey = new HashMap();
    /**
     * Counts contacts whose HAS_PHONE_NUMBER is 1 among those added to contacts.
     */
    private int phoneContactCount = 0;
    private int emptyContactCount = 0;
    /**
     * Maps the same buildContactKey value to an ArrayList of PhoneNumberInfo; keys are boxed Long
     * values.
     */
    private HashMap phoneNumbersByKey = new HashMap();
    private ArrayList nonPhoneContacts = new ArrayList();

    /**
     * The sync buffers that the loaders append into. They become the live fields by reference
     * assignment, so after a publish each sync field and its live counterpart point at the same
     * object until SyncContactsTask replaces the sync side.
     */
    private ArrayList syncContacts = new ArrayList();
    private HashMap syncContactIndexByKey = new HashMap();
    private int syncPhoneContactCount = 0;
    private int syncEmptyContactCount = 0;
    private HashMap syncPhoneNumbersByKey = new HashMap();
    private ArrayList syncNonPhoneContacts = new ArrayList();

    /**
     * Stays null until onDataDone sees a non-empty contacts list. While it is null, both pinyin
     * passes in the searcher are skipped and searches return an empty list.
     */
    private PinyinSearcher pinyinMatcher = null;

    /**
     * Returned by getOperate. Its name search reads the live fields, so it sees whichever
     * collections were published last.
     */
    private ContactSearcher contactSearcher = new ContactSearcher() {

        // Runs in two passes. The first takes the limited pinyin matches, resolves each word that
        // scores well enough to contacts by exact name or nickname, and deduplicates them. Only
        // when that finds nothing does it fall back to the broader search(), appending without
        // deduplication. Every returned contact gets its phone list rebuilt from phoneNumbersByKey
        // with attribution set.
        @Override
        public ArrayList findContactsByName(String content) {

            LogUtil.i("ContactDataModel", "start searchContactsByName name=" + content
                    + ">>>>>startTime=" + MathUtil.getNowTime());
            ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();
            // The LinkedHashSet drops a contact reached through two different matched words, going
            // by ContactInfo's equals and hashCode, while keeping first-match order for the
            // result.
            Set<ContactInfo> sets = new LinkedHashSet<ContactInfo>();

            LogUtil.i("ContactDataModel", "--searchContactsByName--"
                    + contacts.size() + "  " + (pinyinMatcher == null) );
            // A search before onDataDone has built the matcher, or with no contacts loaded, skips
            // this pass and also the fallback below, and returns an empty list.
            if (contacts != null && contacts.size() > 0 && pinyinMatcher != null) {
                List<ScoredWord> relationWords = pinyinMatcher.searchLimited(content, -1);
                if(relationWords != null && relationWords.size()>0){
                    for(int i = 0 ;i<relationWords.size();i++){
                        ScoredWord  scoredWord =  relationWords.get(i);
                        // The score must be strictly greater than the threshold. With a threshold
                        // of 0.8, a word scoring exactly 0.8 is ignored.
                        if(scoredWord != null && scoredWord.text.length() > 0 && scoredWord.score > TimeoutConfig.pinyinScoreThreshold){
                            LogUtil.i("ContactDataModel", "拼音匹配到的人名:" + scoredWord.text+"...置信度为:"+scoredWord.score);
                            // Qualified with ContactDataModel.this to reach the outer private
                            // exact-match method rather than recursing into this interface method
                            // of the same name.
                            ArrayList<ContactInfo> resultTemp2 = ContactDataModel.this.findContactsByName(scoredWord.text);
                            if(resultTemp2.size() > 0){
                                sets.addAll(resultTemp2);
                            }
                        }
                    }
                }
            }

            // Copies the set into the list in insertion order, so the first pinyin word's contacts
            // come first.
            if(sets !=null && sets.size() > 0){
                for(ContactInfo info:sets){
                    result.add(info);
                }
            }


            if (result != null && result.size() > 0) {
                ArrayList<PhoneNumberInfo> resultPhones = new ArrayList<PhoneNumberInfo>();
                for(int i = 0 ; i < result.size();i++){
                    ContactInfo contactInfo = (ContactInfo) result.get(i);
                    // Returns null for a contact that has no numbers in the map, in which case the
                    // contact is left with no phones after cleanPhone.
                    ArrayList<PhoneNumberInfo>  phoneList = getPhoneNumbersByKey(
                            contactInfo.getContactId(), contactInfo.getContactType());
                    // The ContactInfo objects are the live ones held in contacts, so clearing
                    // before adding keeps repeated searches from piling the same numbers onto a
                    // shared object.
                    contactInfo.cleanPhone();
                    if(phoneList != null && phoneList.size() > 0){
                        for(int j = 0 ;j < phoneList.size();j++){
                            PhoneNumberInfo phoneNumberInfo =  phoneList.get(j);
                            // Sets the attribution on the PhoneNumberInfo stored in
                            // phoneNumbersByKey itself, so later readers of the map see it too.
                            phoneNumberInfo
                                    .setAttribution(NumberAttribution.getAttributionAndVendor(phoneNumberInfo.getNumber()));
                            contactInfo.addPhone(phoneNumberInfo);
                        }
                    }
                }
            } else {
                // Reached only when the limited pass produced no contacts.
                if (contacts != null && contacts.size() > 0 && pinyinMatcher != null) {
                    LogUtil.i("ContactDataModel", "start findWordsFuzzyMatched>>>>>startTime=" + MathUtil.getNowTime());
                    List<ScoredWord> words = pinyinMatcher.search(content);
                    LogUtil.i("ContactDataModel", "end findWordsFuzzyMatched>>>>>endTime=" + MathUtil.getNowTime());
                    if (words != null && words.size() > 0) {
                        for(int i = 0 ;i<words.size();i++){
                            ScoredWord  scoredWord = words.get(i);
                            if(scoredWord != null && scoredWord.text.length() > 0 && scoredWord.score > TimeoutConfig.pinyinScoreThreshold){
                                LogUtil.i("ContactDataModel", "拼音匹配到的人名:" + scoredWord.text+"...置信度为:"+scoredWord.score);
                                ArrayList<ContactInfo> resultTemp2 = ContactDataModel.this.findContactsByName(scoredWord.text);
                                if(resultTemp2.size() > 0){
                                    // Unlike the first pass there is no set here, so a contact
                                    // matched through two words is added to result twice and has
                                    // its phones rebuilt each time.
                                    result.addAll(resultTemp2);
                                    for(int k = 0 ;k<resultTemp2.size();k++){
                                        ContactInfo contactInfo =  resultTemp2.get(k);
                                        ArrayList<PhoneNumberInfo> phoneNumberList =  getPhoneNumbersByKey(
                                                contactInfo.getContactId(), contactInfo.getContactType());
                                        contactInfo.cleanPhone();
                                        // The null check sits in the loop condition, so a contact
                                        // with no number list gets no phones added.
                                        for(int l = 0; phoneNumberList != null && l<phoneNumberList.size();l++){
                                            PhoneNumberInfo  number = (PhoneNumberInfo) phoneNumberList.get(l);
                                            number.setAttribution(NumberAttribution.getAttributionAndVendor(number.getNumber()));
                                            contactInfo.addPhone(number);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            LogUtil.i("ContactDataModel", "end searchContactsByName name=" + content
                    + ">>>>>endTime=" + MathUtil.getNowTime());

            return result;
        }

        // Delegates to the outer scan over phoneNumbersByKey, which matches on the cleaned number.
        @Override
        public ContactInfo findContactByPhone(String phone) {
            return ContactDataModel.this.findContactByPhone(phone);
        }

    };

    /**
     * Must be called before init or release. The loaders call context.getContentResolver() on this
     * field, and onSyncFinished enqueues into listener.
     */
    public void attach(Context context, DatabaseOperationCenter listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Removes the stored contacts of types 1 and 2 and the cached contacts first. It then inserts
     * every live contact and every phone number list inside a transaction whose end is guaranteed
     * by the finally block. A null database does nothing.
     */
    public void execute2(ContactDatabase database) {
        LogUtil.i("ContactDataModel", "--saveData-dbHelper-");
        if (database != null) {
            // 删除类型为1和2的联系人
            database.clearContactsByType(1);
            database.clearContactsByType(2);
            // 清除手机缓存通讯录
            database.clearContacts();

            // 添加数据
            database.beginTransaction();
            try {

                if (contacts != null && contacts.size() > 0) {
                    // Locks the list object the field refers to at this moment. A later publish
                    // assigns a new list to the field rather than changing this one.
                    synchronized (contacts) {
                        for (int i = 0; i < contacts.size(); i++) {
                            database.insertContact((ContactInfo) contacts.get(i));
                        }
                    }
                }

                if (phoneNumbersByKey != null) {
                    synchronized (phoneNumbersByKey) {
                        // The cast matches how loadPhoneNumbers stores its keys: buildContactKey
                        // returns long, which autoboxes to Long.
                        for (Long key : (Set<Long>) phoneNumbersByKey.keySet()) {
                            if (phoneNumbersByKey.get(key) != null
                                    && ((ArrayList) phoneNumbersByKey.get(key)).size() > 0) {
                                if (phoneNumbersByKey.get(key) != null
                                        && ((ArrayList) phoneNumbersByKey.get(key)).size() > 0) {
                                    for (int j = 0; j < ((ArrayList) phoneNumbersByKey.get(key))
                                            .size(); j++) {
                                        database.insertPhoneNumber((PhoneNumberInfo) ((ArrayList) phoneNumbersByKey
                                                .get(key)).get(j));
                                    }
                                }

                            }
                        }
                    }
                }
             }finally{
            database.endTransaction();
         }
        }
    }

    /**
     * Fires onLoadStart and then checks the app's own database. If it already holds contacts, the
     * live list is emptied and a background sync is started, so this returns before any data is
     * loaded. Otherwise initSyncContacts loads the provider data on the calling thread. In both
     * cases onLoadDone comes later from onDataDone on a worker thread.
     */
    public void init() {
        LogUtil.d("ContactDataModel", "contact startTime:" + MathUtil.getNowTime());
        if (callback != null) {
            callback.onLoadStart();// 通知开始加载通讯录数据
        }

        long id1 = System.currentTimeMillis();
        LogUtil.i("ContactDataModel", "--start to load app db--" + id1);
         //加载本地数据库
        ReadableDatabase   dbHelper = new ReadableDatabase(context);
        // Passes true when not every contact is shown, asking only for stored contacts that have a
        // phone number.
        Cursor cursor = dbHelper.queryContactsWithPhone(!ContactConfig.isShowAllContacts());
        if (cursor != null && cursor.getCount() > 0) {
            // Until the background sync publishes, searches see an empty list and return no
            // contacts.
            contacts.clear();
            phoneContactCount = 0;
            emptyContactCount = 0;
            new NickNameBuilder();
            LogUtil.i("ContactDataModel", "service start to sync contact");
            startSyncThread();

        } else {
            initSyncContacts();

        }
        // The cursor and helper are closed on both branches. Nothing here reads from the cursor
        // beyond its count.
        if(cursor !=null){
            cursor.close();
            cursor = null;
        }
        dbHelper.close();// 释放数据库资源
        dbHelper = null;
        LogUtil.d("ContactDataModel", "contact endTime:" + MathUtil.getNowTime());

    }

    /**
     * Starts the same background reload as init's first branch. If a sync thread is still alive,
     * the call only logs.
     */
    public void release() {

        LogUtil.d("ContactDataModel", "contact update startTime:" + MathUtil.getNowTime());
        startSyncThread();

        LogUtil.d("ContactDataModel", "contact update endTime:" + MathUtil.getNowTime());
    }

    /**
     * Rebuilds the matcher from scratch on each call. It adds each contact's display name with its
     * tone-stripped quanpin, and each nickname with its own first spelling. If contacts is empty,
     * the previous matcher is kept. onLoadDone fires in both cases.
     */
    private void onDataDone() {
        LogUtil.d("ContactDataModel", "onDataDone");
         if (contacts != null && contacts.size() > 0) {
             LogUtil.d("ContactDataModel", "init PinyinMatcher data size:" + contacts.size());
             pinyinMatcher = new PinyinSearcher();
             for (int i = 0; i < contacts.size(); i++) {
                 ContactInfo contact = (ContactInfo) contacts.get(i);
                 String pinyin = contact.getQuanpin();
                 if (null == pinyin) {
                     pinyin = "";
                 }
                 // 去除数字声调
                 pinyin = pinyin.replaceAll("([a-zA-Z]+)[0-4]", "$1");
                 pinyinMatcher.addWord(contact.getDisplayName(), pinyin);
                 ArrayList<String> nickNames = contact.getNickName();
                 for (int j = 0; nickNames != null && j < nickNames.size(); j++) {
                     String nickName = (String)nickNames.get(j);
                     String[] spells = PinyinConverter.getNameSpell1(nickName);
                     if (spells != null) {
                         // Only the first spelling returned by getNameSpell1 is indexed, so other
                         // readings of the nickname are not searchable.
                         String spellTemp = spells[0];
                         if (null == spellTemp) {
                             spellTemp = "";
                         }
                         spellTemp = spellTemp.replaceAll("([a-zA-Z]+)[0-4]", "$1");
                         pinyinMatcher.addWord(nickName,spellTemp);
                     }
                 }
             }
         }
        if (callback != null) {
            callback.onLoadDone();
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void setCallback(DataModelCenterListener callback) {
        this.callback = callback;
    }

    public void stop() {
    }

    /**
     * Exposes the anonymous searcher, which always reads the current live fields.
     */
    public ServiceOperate getOperate() {
        return contactSearcher;
    }

    /**
     * Built fresh on every call from the live contacts.
     */
    public ArrayList getItems() {
        return collectSearchNames();
    }

    /**
     * Loads the provider data on the calling thread. Unlike SyncContactsTask.run, it does not
     * replace the sync buffers first, so it appends to whatever they already hold; on a new
     * instance they start empty. The save and the matcher build then happen on initThread.
     */
    private void initSyncContacts() {
        LogUtil.d("ContactDataModel", "initSycContacts");
        this.loadContactsFromProvider();
        this.loadPhoneNumbers();

        prepareSync();
        // Publishes the freshly loaded buffers as the live collections by swapping references, not
        // by copying. After this point contacts and syncContacts are the same list until a later
        // SyncContactsTask replaces the sync buffers with new ones.
        contacts = syncContacts;
        contactIndexByKey = syncContactIndexByKey;
        phoneContactCount = syncPhoneContactCount;
        emptyContactCount = syncEmptyContactCount;
        phoneNumbersByKey = syncPhoneNumbersByKey;
        nonPhoneContacts = syncNonPhoneContacts;
        // The SaveDataTask calls onSyncFinished, which reassigns the same references again and
        // then builds the matcher and enqueues the save.
        if (null == initThread || !initThread.isAlive()) {
            initThread = new Thread(new SaveDataTask());
            initThread.setPriority(Thread.MAX_PRIORITY);
            initThread.setName("ContactDataModel_init");
            initThread.start();
        }
    }

    /**
     * The guard keeps a second call from starting another loader while one is running, so release
     * or init during a sync adds nothing.
     */
    private void startSyncThread() {


        LogUtil.d("ContactDataModel", "SycContacts");
        if (null == syncThread || !syncThread.isAlive()) {
            syncThread = new Thread(new SyncContactsTask());
            syncThread.setPriority(Thread.MAX_PRIORITY);
            syncThread.setName("ContactDataModel");
            syncThread.start();
        }

    }

    /**
     * Runs on the worker thread. Publishing must come before onDataDone, because onDataDone builds
     * the matcher from the live contacts, and before enqueue, so that execute2 writes the new
     * data.
     */
    private void onSyncFinished() {
        LogUtil.d("ContactDataModel", "SaveDatas");
        contacts = syncContacts;
        contactIndexByKey = syncContactIndexByKey;
        phoneContactCount = syncPhoneContactCount;
        emptyContactCount = syncEmptyContactCount;
        phoneNumbersByKey = syncPhoneNumbersByKey;
        nonPhoneContacts = syncNonPhoneContacts;
        onDataDone();
        if (listener != null) {
            listener.enqueue(this);
        } else {
            LogUtil.i("ContactDataModel", "--SaveDatas---" + (listener == null));
        }
    }

    private void prepareSync() {
    }

    /**
     * Queries contacts whose display name is non-null and non-empty, and, when not showing all
     * contacts, also requires HAS_PHONE_NUMBER=1. Each row becomes a ContactInfo of type 1 with
     * nicknames and quanpin. It is then sorted into syncContacts with an index entry, or into
     * syncNonPhoneContacts.
     */
    private void loadContactsFromProvider() {
        final Context context = this.context;

        String selection;
        if (ContactConfig.isShowAllContacts()) {
            selection = ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL AND "
                    + ContactsContract.Contacts.DISPLAY_NAME + " != '' ";

        } else {
            selection = ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL AND "
                    + ContactsContract.Contacts.DISPLAY_NAME + " != ''" + " AND "
                    + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";
        }
        long id1 = System.currentTimeMillis();
        final ContentResolver resolver = context.getContentResolver();

        final Cursor cursor = ContactsQuery.query(context, resolver, ContactsContract.Contacts.CONTENT_URI,
                CONTACT_PROJECTION, selection, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                ContactInfo contact;
                int hasPhoneNumber;
                NickNameBuilder nameBuilder = new NickNameBuilder();

                while (cursor.moveToNext()) {
                    // _id DISPLAY_NAME PHOTO_ID HAS_PHONE_NUMBER
                    contact = new ContactInfo();
                    // Indices follow CONTACT_PROJECTION: 0 id, 1 display name, 2 photo id, 3
                    // has-phone flag.
                    contact.setContactId(cursor.getInt(0));
                    contact.setContactType(1);
                    String DISPLAY_NAME = cursor.getString(1);
                    hasPhoneNumber = cursor.getInt(3);
                    contact.setDisplayName(DISPLAY_NAME);
                    ArrayList<String> nickNameList = nameBuilder.buildNickNames(new String[]{DISPLAY_NAME});
                    contact.setNickNameList(nickNameList);

                    contact.setPhotoId(cursor.getInt(2));
                    contact.setHasPhoneNumber(hasPhoneNumber);

                    String[] spellTemp = PinyinConverter.getNameSpell1(DISPLAY_NAME);
                    // A contact whose name yields no spelling keeps a null quanpin, which
                    // onDataDone turns into an empty string.
                    if (spellTemp != null) {
                        contact.setQuanpin(spellTemp[0]);
                    }

                    StringBuilder buffer = new StringBuilder();
                    for (int i = 0; nickNameList != null && i < nickNameList.size(); i++) {
                        buffer.append(nickNameList.get(i) + " ");
                    }

                    // Stores the combined key narrowed to int. For contact id 42 of type 1, the
                    // key is 42 * 10 + 1 = 421.
                    contact.setId((int) buildContactKey(contact.getContactId(),
                            contact.getContactType()));

                    // In show-all mode every contact is indexed and only the phone count depends
                    // on the flag. Otherwise only contacts with a number are indexed, and the rest
                    // go to the non-phone list.
                    if (ContactConfig.isShowAllContacts()) {
                        syncContacts.add(contact);
                        // The index is the position just filled. The third contact added gets
                        // index 2, and it stays valid because the list is only ever appended to.
                        int index = syncContacts.size() - 1;
                        syncContactIndexByKey.put(
                                buildContactKey(contact.getContactId(), contact.getContactType()),
                                index);
                        if (contact.hasPhoneNumber() == 1) {
                            syncPhoneContactCount++;
                        }
                    } else {
                        if (contact.hasPhoneNumber() == 1) {
                            syncContacts.add(contact);
                            int index = syncContacts.size() - 1;
                            syncContactIndexByKey.put(
                                    buildContactKey(contact.getContactId(), contact.getContactType()),
                                    index);
                            syncPhoneContactCount++;

                        } else {
                            syncNonPhoneContacts.add(contact);
                        }
                    }
                }
            }
            cursor.close();
        }
    }

    /**
     * Reads every phone row without a filter and groups the rows by contact key. Numbers whose
     * contact is absent from syncContacts are still stored under their key. Column indices follow
     * PHONE_PROJECTION: 0 contact id, 1 number, 2 type, 3 label, 4 primary, 5 super primary.
     */
    private void loadPhoneNumbers() {
        final Context context = this.context;
        final Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION, null, null,
                null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                PhoneNumberInfo pNumberInfo;

                while (cursor.moveToNext()) {
                    // CONTACT_ID DATA1(手机号) DATA2 DATA3 PRIMARY_VALUE
                    // SUPERPRIMARY_VALUE
                    pNumberInfo = new PhoneNumberInfo();
                    pNumberInfo.setContactId(cursor.getInt(0));
                    pNumberInfo.setContactType(1);
                    pNumberInfo.setLabel(cursor.getString(3));
                    pNumberInfo.setNumber(cursor.getString(1));
                    // findContactByPhone compares callers' cleaned numbers against this raw form,
                    // not against the displayed number.
                    pNumberInfo.setRawNumber(NumberFormat.getCleanPhoneNumber(pNumberInfo
                            .getNumber()));
                    pNumberInfo.setType(cursor.getInt(2));
                    pNumberInfo.setPrimaryValue(cursor.getInt(4));
                    pNumberInfo.setSuperPrimaryValue(cursor.getInt(5));

                    long cid = buildContactKey(pNumberInfo.getContactId(),
                            pNumberInfo.getContactType());

                    // Numbers of one contact keep their cursor order within the list.
                    if (syncPhoneNumbersByKey.containsKey(cid)) {
                        ((ArrayList) syncPhoneNumbersByKey.get(cid)).add(pNumberInfo);
                    } else {
                        ArrayList list = new ArrayList();
                        list.add(pNumberInfo);
                        syncPhoneNumbersByKey.put(cid, list);
                    }
                }
            }
            cursor.close();
        }
    }

    /**
     * Reloads everything from the provider in the background and, by default, publishes and saves
     * the result.
     */
    private class SyncContactsTask implements Runnable {

        /**
         * When false, run leaves the loaded data in the sync buffers without publishing it.
         * Nothing in this class sets it to false.
         */
        private boolean saveAfterSync = true;

        @Override
        public void run() {
            // The sync buffers are replaced with new, empty ones first because the loaders below
            // only append to them and the old ones may already be the live collections; without
            // this, a repeated sync would duplicate every contact and phone number.
            syncContacts = new ArrayList();
            syncContactIndexByKey = new HashMap();

            syncPhoneContactCount = 0;
            syncEmptyContactCount = 0;

            syncPhoneNumbersByKey = new HashMap();
            syncNonPhoneContacts = new ArrayList();

            long id = System.currentTimeMillis();
            LogUtil.i("ContactDataModel", "--start to load all db--" + id);
            loadContactsFromProvider();
            loadPhoneNumbers();
            long id2 = System.currentTimeMillis();
            LogUtil.i("ContactDataModel", "--end to load all db--" + (id2 - id));

            prepareSync();
            // Compares the live and freshly loaded sizes before the swap, which helps when tracing
            // sync results.
            LogUtil.d("ContactDataModel", "SyncRunnable mContacts.size()=" + contacts.size()
                    + ",mContacts_Syc.size()" + syncContacts.size());
            if (saveAfterSync) {
                onSyncFinished();

            }
        }

    }

    /**
     * Publishes buffers that initSyncContacts has already filled. It does no loading of its own.
     */
    private class SaveDataTask implements Runnable {

        public void run() {
            onSyncFinished();
        }

    }

    /**
     * Matches only by exact string equality against the display name and the nickname lists. When
     * any nickname matches, the nickname hits replace the display-name hits entirely. For example,
     * a name equal to one contact's display name and to two other contacts' nicknames returns only
     * those two. The loader's NOTNULL and non-empty selection keeps displayName non-null here.
     */
    private ArrayList findContactsByName(String name) {
        ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();
        ArrayList<ContactInfo> nickNameList =new ArrayList<ContactInfo>();
        if (contacts != null && contacts.size() > 0) {
            synchronized (contacts) {
                for (int i = 0; i < contacts.size(); i++) {
                    ContactInfo contact = (ContactInfo) contacts.get(i);
                    String displayName = contact.getDisplayName();
                    ArrayList<String> nickName = contact.getNickName();
                    if (displayName.equals(name)) {
                        result.add(contact);
                    }
                    if (nickName != null && nickName.size() > 0) {
                        if (nickName.contains(name)) {
                            nickNameList.add(contact);
                        }
                    }
                }
            }
        }
        LogUtil.i("ContactDataModel", "-result size-"+result.size() + " -nickNameList-"+nickNameList.size());
        //优先返回昵称包含关键字的结果集
        if(nickNameList.size() > 0){
            result = nickNameList;
        }
        return result;
    }
    /*
     * 搜索名字集合
     */
    private ArrayList  collectSearchNames(){
        // Lists each contact's display name followed by its nicknames. Names shared by several
        // contacts are not deduplicated.
        ArrayList  <String>  result = new ArrayList <String>();
        if(contacts != null && contacts.size() >0  ){
            for (int i = 0; i < contacts.size(); i++) {
                ContactInfo contact = (ContactInfo) contacts.get(i);
                result.add(contact.getDisplayName());
                if(contact.getNickName() !=null && contact.getNickName().size() >0){
                    result.addAll(contact.getNickName());
                }else{
                    LogUtil.e("ContactDataModel","---the contact nickname is null---");
                }
            }
        }else{
            LogUtil.e("ContactDataModel", "---mContacts != null---" + (contacts != null) +" size: "+ contacts.size());
        }
        return result;
    }

    /**
     * Returns null when the contact has no numbers, and callers check for that.
     */
    private ArrayList getPhoneNumbersByKey(long contactId, int contactType) {
        return (ArrayList) phoneNumbersByKey.get(buildContactKey(contactId, contactType));
    }

    /**
     * Scans every stored number linearly and returns the first contact whose number matches, in
     * HashMap iteration order, or null. A null phone is compared as an empty string. Stored raw
     * numbers have their spaces and hyphens removed before comparison, so "12 34-56" is compared
     * as "123456".
     */
    private ContactInfo findContactByPhone(String phone) {
        String fullPhoneNumber = "";
        if (phone == null) {
            fullPhoneNumber = "";
        } else {
            fullPhoneNumber = NumberFormat.getCleanPhoneNumber(phone);
        }
        synchronized (phoneNumbersByKey) {
            for (Iterator iterator = phoneNumbersByKey.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entryTemp = (Map.Entry) iterator.next();
                long key = (Long) entryTemp.getKey();
                for (int i = 0; i < ((ArrayList) phoneNumbersByKey.get(key)).size(); i++) {
                    PhoneNumberInfo phoneNumberInfo = (PhoneNumberInfo) ((ArrayList) phoneNumbersByKey
                            .get(key)).get(i);
                    if ((phoneNumberInfo.getRawNumber().replaceAll("( )*", "").replaceAll("(-)*", ""))
                            .equals(fullPhoneNumber)) {
                        // Maps the phone back to its contact through the index map. A number
                        // whose contact was left out of contacts gives a null index here and is
                        // skipped.
                        Integer index = (Integer) contactIndexByKey
                                .get(buildContactKey(phoneNumberInfo.getContactId(),
                                        phoneNumberInfo.getContactType()));
                        if (index != null) {
                            return (ContactInfo) contacts.get(index);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Packs an id and a type into one long. Distinct pairs give distinct keys only while the type
     * stays between 0 and 9; every loader here uses type 1. For example, id 7 and type 1 give 71.
     */
    private long buildContactKey(long id, int type) {
        return id * 10 + type;
    }
}
