/*
 * Keeps the in-memory list of launchable apps and answers searches over it. initialize publishes
 * any rows cached in the database at once and then starts a background scan of launcher
 * activities. The scan stages its results in pendingApps_, publishes them through applyApps, and
 * queues the model so that execute rewrites the app table. AppChangeReceiver and AppChangeWorker
 * apply later installs and removals to both the list and the table. Every read and write of apps_
 * is synchronized on apps_ itself. setup must be called before initialize, and release2 waits for
 * a running scan before clearing state.
 */
package cn.gardario.proguard;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;

import cn.gardario.common.DataTool;
import cn.gardario.common.PinyinConverter;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PreferenceConfig;
import cn.gardario.vui.database.operation.DatabaseHelper;
import cn.gardario.vui.database.operation.DatabaseOperate;
import cn.gardario.vui.database.operation.DatabaseOperateCenter;
import cn.gardario.vui.interfaces.ActionCallback;
import cn.gardario.vui.interfaces.ItemQuery;
import cn.gardario.vui.interfaces.ItemSource;
import cn.gardario.vui.interfaces.ServiceBase;
import cn.gardario.vui.modes.AppInfo;
import cn.gardario.vui.util.MathUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// 应用数据模型
public class AppDataModel implements DatabaseOperate, ItemSource {

    /**
     * Used for the package manager and for receiver registration; release2 sets it to null.
     */
    private Context context_ = null;

    /**
     * Package-private so that AppChangeWorker can reach the database. release2 sets it to null,
     * which is why the worker and notifyDataDone check it.
     */
    DatabaseOperateCenter dataStore_ = null;

    /**
     * Receives onSuccess from initialize and onFailure from notifyDataDone.
     */
    private ActionCallback dataListener_ = null;

    /**
     * Kept so that startSyncThread never runs two scans at once and so that release2 can join the
     * scan.
     */
    private Thread syncThread_ = null;

    /**
     * Created in initialize, filled by applyApps, and consulted only when no exact label match is
     * found.
     */
    private PinyinIndex pinyinIndex_ = null;

    /**
     * 已经安装的App信息
     */
    private ArrayList apps_ = new ArrayList<Object>();

    /**
     * Staging list written by loadAppsFromCursor or loadInstalledApps, copied into apps_ by
     * applyApps and then cleared. It is not locked: the initializing thread finishes with it
     * before it starts the scan thread that writes it next.
     */
    private ArrayList pendingApps_ = new ArrayList<Object>();

    /**
     * Returned by getService. Both queries read apps_ under its lock.
     */
    private ItemQuery searcher_ = new ItemQuery() {

        /**
         * 根据关键字查找应用
         *
         * @param keyword 关键字
         */
        @Override
        public ArrayList queryByKeyword(String keyword) {

            ArrayList resultList = new ArrayList<Object>();
            // A null or empty keyword returns an empty list.
            if (keyword != null && keyword.length() > 0) {

                // 数字转换为阿拉伯数字
                String appStr_1 = DataTool.wordToNumberString(keyword);

                // 搜索完全匹配的应用名称
                resultList = findMatchingApps(appStr_1);

                // 完全匹配的结果不存在,则进行拼音匹配
                if (resultList.size() <= 0 && apps_ != null && apps_.size() > 0
                        && pinyinIndex_ != null) {

                    // Reached only when the exact match found nothing, the list is not empty and
                    // the index exists.
                    List matches = null;

                    // 拼音匹配应用名称
                    matches = pinyinIndex_.match(appStr_1);

                    if (matches != null && matches.size() > 0) {
                        for (int i = 0; i < matches.size(); i++) {
                            PinyinMatch tmp = (PinyinMatch) matches.get(i);
                            // Only hits scoring above PreferenceConfig.minPinyinConfidence count.
                            // Each hit's text goes through the exact match again, so a hit yields
                            // an app only when it equals a stripped label. Results from several
                            // hits are appended in hit order.
                            if (tmp != null && tmp.text.length() > 0
                                    && tmp.score > PreferenceConfig.minPinyinConfidence) {
                                LogUtil.i("AppDataModel", "拼音匹配到的应用名:"
                                        + tmp.text + "...置信度为:" + tmp.score);
                                ArrayList<Object> tmpList = findMatchingApps(tmp.text);
                                if (tmpList.size() > 0) {
                                    resultList.addAll(tmpList);
                                }
                            }
                        }
                    }
                }
            }

            return resultList;
        }

        /**
         * 根据功能标识查找能处理该功能的应用
         *
         * @param pinyin 功能标识
         * @return result
         */
        public ArrayList queryByPinyin(String pinyin) {
            // Maps a function tag to an Intent. A tag with no Intent here leaves iNeed null and
            // returns an empty list.
            PackageManager pm = context_.getPackageManager();

            Intent iNeed = null;
            ArrayList resultList = new ArrayList<Object>();

            if ("FUNC_AUDIO_CAPTURE".equals(pinyin)) {
                iNeed = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            } else if ("FUNC_IMAGE_CAPTURE".equals(pinyin)) {
                iNeed = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            } else if ("FUNC_IMAGE_VIEW".equals(pinyin)) {
                iNeed = new Intent(Intent.ACTION_PICK);
                iNeed.setType("image/*");
            } else if ("FUNC_MUSIC_PLAY".equals(pinyin)) {
                iNeed = new Intent(android.content.Intent.ACTION_VIEW);
                iNeed.setType("audio/*");
            } else if ("FUNC_OPEN_CONTACT".equals(pinyin)) {
                iNeed = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
            } else if ("FUNC_OPEN_MAIL".equals(pinyin)) {
                iNeed = new Intent(Intent.ACTION_SENDTO);
                iNeed.setData(Uri.parse("mailto:"));
            } else if ("FUNC_OPEN_WEB".equals(pinyin)) {
                iNeed = new Intent(Intent.ACTION_VIEW);
                iNeed.setData(Uri.parse("http://wap.baidu.com"));
            } else if ("FUNC_SETTING".equals(pinyin)) {
                iNeed = new Intent(Settings.ACTION_SETTINGS);
            } else if ("FUNC_VIDEO_CAPTURE".equals(pinyin)) {
                iNeed = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            } else if ("FUNC_OPEN_MAP".equals(pinyin)) {
                iNeed = new Intent(Intent.ACTION_VIEW);
                iNeed.setData(Uri.parse("geo:0,0"));
            } else if ("FUNC_SEARCH".equals(pinyin)) {
                iNeed = new Intent(Intent.ACTION_WEB_SEARCH);
                iNeed.putExtra(SearchManager.QUERY, "searchString");
            } else if ("FUNC_OPEN_CALENDAR".equals(pinyin)) {
                iNeed = new Intent(Intent.ACTION_VIEW);
                iNeed.setType("time/epoch");
            } else if ("FUNC_OPEN_RADIO".equals(pinyin)) {
            }

            String label = null;
            if (iNeed != null) {
                // Every activity that can handle the Intent is compared by label with the CJK-only
                // form of each stored label. For example, a stored label "Ab相机" compares as "相机",
                // so it matches only a handler labelled exactly "相机".
                List<ResolveInfo> list = pm.queryIntentActivities(iNeed, 0);
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        label = list.get(i).loadLabel(pm).toString();
                        if (apps_ != null && apps_.size() > 0) {
                            synchronized (apps_) {
                                for (int j = 0; j < apps_.size(); j++) {
                                    AppInfo thisApp = (AppInfo) apps_.get(j);
                                    if (thisApp.mAppLabel != null
                                            && thisApp.mAppLabel.length() > 0) {
                                        // Only CJK characters of the stored label are compared;
                                        // the stored label itself is kept.
                                        if (thisApp.mAppLabel
                                                .replaceAll("[^\u4E00-\u9FA5]", "").equals(label)) {
                                            resultList.add(thisApp);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return resultList;
        }
    };

    /**
     * Holds this model so its worker can reach dataStore_ and apps_. It is registered in
     * initialize and unregistered in release2.
     */
    private BroadcastReceiver appChangeReceiver = new AppChangeReceiver(this);

    /**
     * 设置上下文和数据存储
     *
     * @param context 上下文
     */
    @Override
    public void setup(Context context, DatabaseOperateCenter dataStore) {
        // Only stores the two references. initialize dereferences both, so this call must come
        // first.
        context_ = context;
        this.dataStore_ = dataStore;
    }

    /**
     * 注册应用安装、卸载的监听
     */
    private void registerReceiver() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a "package:" URI, and a filter with actions but no data scheme
        // would not match them.
        filter.addDataScheme("package");
        context_.registerReceiver(appChangeReceiver, filter);

    }

    /**
     * 反注册应用安装、卸载的监听广播
     */
    private void unregisterReceiver() {
        // context_ is null when setup never ran, and appChangeReceiver is null after release2.
        if (context_ != null && appChangeReceiver != null) {
            context_.unregisterReceiver(appChangeReceiver);
        }
    }

    /**
     * 初始化
     */
    @Override
    public void initialize() {

        LogUtil.d("AppDataModel", "app init startTime: " + MathUtil.getNowTime());

        // 监听应用的安装卸载
        registerReceiver();

        // Must exist before applyApps runs below, because applyApps adds entries to it.
        pinyinIndex_ = new PinyinIndex();

        // The listener is told before any data is loaded.
        if (this.dataListener_ != null) {
            this.dataListener_.onSuccess();
        }

        // 从数据库中取出App相关信息
        Cursor result = dataStore_.getDatabase().queryApps(null, null, null);
        // With cached rows, the cached list is published and notifyDataDone runs at once, and the
        // scan still refreshes it afterwards. With no rows, only the scan fills the list. In both
        // cases the cursor is closed here, after loadAppsFromCursor has read it.
        if (result != null && result.getCount() > 0) {
            // cursor转换为appInfo列表进行处理
            loadAppsFromCursor(result);
            applyApps();
            notifyDataDone();
            startSyncThread();
        } else {
            startSyncThread();
        }
        if (result != null) {
            result.close();
            result = null;
        }

        LogUtil.d("AppDataModel", "app init endTime: " + MathUtil.getNowTime());

    }

    public void release() {

    }

    /**
     * 从cursor读取app信息
     */
    private void loadAppsFromCursor(Cursor result) {
        if (result != null) {
            // Cleared so that the rows replace any list staged earlier.
            pendingApps_.clear();
            AppInfo appInfo = null;

            while (result.moveToNext()) {
                // 应用名称
                String appName = DataTool.wordToNumberString(result.getString(2));
                // 拼音
                String appNamePinyin = result.getString(3);
                // 包名
                String packageName = result.getString(1);
                // Activity
                String className = result.getString(4);
                appInfo = new AppInfo(appName, appNamePinyin, packageName, className);
                LogUtil.d("AppDataModel", "appLabel --- " + appName);
                // Labels containing the words for navigation or map are dropped here. They are
                // also dropped in loadInstalledApps, applyApps, addAppInfo and execute, so such
                // apps never enter apps_.
                if (!appName.contains("导航") && !appName.contains("地图")) {
                    LogUtil.d("AppDataModel", "insert in appLabel ---" + appName);
                    pendingApps_.add(appInfo);
                }
            }
        }
    }

    /**
     * Replaces the contents of apps_ with pendingApps_ under the lock and adds each label with its
     * pinyin to pinyinIndex_. Afterwards the staging list is empty.
     */
    private void applyApps() {
        LogUtil.d("AppDataModel", "applyAppSync");
        // 同步的具体操作
        synchronized (apps_) {
            if (apps_ != null) {
                apps_.clear();

                Iterator appIter = pendingApps_.iterator();
                while (appIter.hasNext()) {
                    AppInfo appInfo = (AppInfo) appIter.next();
                    if (!appInfo.mAppLabel.contains("导航") && !appInfo.mAppLabel.contains("地图")) {
                        apps_.add(appInfo);
                    }
                }

                AppInfo thisApp = null;
                for (int i = 0; i < apps_.size(); i++) {
                    thisApp = (AppInfo) apps_.get(i);
                    String pinyin = thisApp.mAppLabelPinyin;
                    // Removes one digit 0 to 4 that follows a run of letters, so "ab1cd2" becomes
                    // "abcd". A null pinyin is indexed as an empty string.
                    pinyin = (pinyin == null) ? "" : pinyin.replaceAll("([a-zA-Z]+)[0-4]", "$1");
                    pinyinIndex_.addEntry(thisApp.mAppLabel, pinyin);
                }
                LogUtil.d("AppDataModel", "    size:" + apps_.size());
            }
        }
        if (pendingApps_ != null) {
            pendingApps_.clear();
        }
    }

    /**
     * Called on an AppChangeWorker thread, hence the lock.
     */
    void addAppInfo(AppInfo appInfo) {
        LogUtil.d("AppDataModel", "addAppInfo: appInfo " + appInfo);
        // 同步的具体操作
        synchronized (apps_) {
            if (apps_ != null && !appInfo.mAppLabel.contains("导航") && !appInfo.mAppLabel.contains("地图")) {
                apps_.add(appInfo);
            }
        }
    }

    /**
     * An empty or null package name is ignored.
     */
    void removeAppInfo(String packageName) {
        LogUtil.d("AppDataModel", "deleteAppInfo: packageName " + packageName);
        if (!TextUtils.isEmpty(packageName)) {
            // 同步的具体操作
            synchronized (apps_) {
                if (apps_ != null) {
                    AppInfo beDeletedApp = null;
                    // Only the first entry with this package is removed, so other launcher
                    // activities of the same package stay. If none matches, remove(null) leaves
                    // the list unchanged.
                    Iterator appIter = apps_.iterator();
                    while (appIter.hasNext()) {
                        AppInfo appInfo = (AppInfo) appIter.next();
                        if (packageName.equals(appInfo.mPackageName)) {
                            beDeletedApp = appInfo;
                            break;
                        }
                    }
                    apps_.remove(beDeletedApp);
                }
            }
        }
    }

    /**
     * Clears the "APP" sync mark that SyncTask sets, then reports to the listener through
     * onFailure. It runs after the cached load, after each scan, and after each package change.
     */
    final void notifyDataDone() {
        LogUtil.d("AppDataModel", "onDataDone");
        if (dataStore_ != null) {
            dataStore_.removeSyncTask("APP");
        }
        if (dataListener_ != null) {
            dataListener_.onFailure();
        }
    }

    @Override
    public void setCallback(ActionCallback callback) {
        this.dataListener_ = callback;
    }

    @Override
    public ServiceBase getService() {
        return searcher_;
    }

    /**
     * @return 所有应用名称
     */
    @SuppressWarnings("unchecked")
    public ArrayList getItems() {

        // Labels are copied under the lock, so the caller gets a snapshot that later changes do
        // not affect.
        ArrayList buff = new ArrayList<Object>();
        if (apps_ != null && apps_.size() > 0) {
            synchronized (apps_) {
                for (int i = 0; i < apps_.size(); i++) {
                    buff.add(((AppInfo) apps_.get(i)).mAppLabel);
                }
            }
        }
        return buff;
    }

    /**
     * 反注册广播接收者，释放资源
     */
    @Override
    public void release2() {

        // A running app scan is joined before anything is cleared. unregisterReceiver runs before
        // context_ is set to null because it needs context_.
        LogUtil.d("AppDataModel", "release");
        // A running app scan still uses the context and the lists, so it ends first.
        if (syncThread_ != null) {
            try {
                syncThread_.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        dataStore_ = null;
        searcher_ = null;
        dataListener_ = null;
        unregisterReceiver();
        context_ = null;
        appChangeReceiver = null;

        synchronized (apps_) {
            if (apps_ != null) {
                apps_.clear();
                apps_ = null;
            }
        }
        if (pendingApps_ != null) {
            pendingApps_.clear();
            pendingApps_ = null;
        }

        // The index's resources are released, but the reference is kept.
        if (pinyinIndex_ != null) {
            pinyinIndex_.release();
        }

    }

    @Override
    public void stop() {

    }

    /**
     * Rewrites the app table from apps_. Every row is deleted first, before the transaction
     * begins, and then each list entry is inserted inside it. endTransaction2 sits in finally, so
     * the transaction closes even if an insert throws.
     */
    @Override
    public void execute(DatabaseHelper database) {
        if (database != null) {
            database.deleteAllApps();
            database.beginTransaction2();

            try {
                synchronized (apps_) {
                    if (apps_ != null) {
                        AppInfo appInfo = null;
                        LogUtil.d("AppDataModel", "update app size: " + apps_.size());
                        for (int i = 0; i < apps_.size(); i++) {
                            appInfo = (AppInfo) apps_.get(i);
                            if (!appInfo.mAppLabel.contains("导航") && !appInfo.mAppLabel.contains("地图")) {
                                database.insertApp(appInfo);
                            }
                        }
                    }
                }
            } finally {
                database.endTransaction2();
            }
        }
    }

    private void startSyncThread() {
        LogUtil.d("AppDataModel", "syncApps");
        // A new scan starts only when none has run or the last one has finished; a call during a
        // scan does nothing.
        if (syncThread_ == null || !syncThread_.isAlive()) {
            syncThread_ = new Thread(new SyncTask());
            syncThread_.setPriority(Thread.MIN_PRIORITY);
            syncThread_.setName("AppDataModel");
            syncThread_.start();
        }
    }

    private class SyncTask implements Runnable {

        private boolean saveAfterSync = true;

        /**
         * "APP" is marked as a pending sync task before the scan; notifyDataDone removes the mark
         * after saveAndNotify publishes the result.
         */
        public void run() {
            if (dataStore_ != null) {
                dataStore_.addSyncTask("APP");
            }
            loadInstalledApps();
            if (saveAfterSync) {
                saveAndNotify();
            }
        }
    }

    /**
     * Runs on the scan thread. It lists every MAIN activity in the launcher category and stages
     * each one with its label, first pinyin spelling (or an empty string), package and class.
     * pendingApps_ is cleared first, so an empty query leaves an empty staging list.
     */
    private void loadInstalledApps() {
        // 获取当前系统时间
        long startTime = System.currentTimeMillis();
        // 查询所有已经安装的应用程序   
        PackageManager pm = context_.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        AppInfo appInfo = null;
        ResolveInfo app = null;

        pendingApps_.clear();

        if (apps != null && apps.size() > 0) {

            for (int i = 0; i < apps.size(); i++) {
                app = apps.get(i);
                String appName = app.loadLabel(pm).toString();
                String pinyin = "";
                String[] pinyins = PinyinConverter.getWordSpell1(appName);
                if (pinyins != null && pinyins.length != 0) {
                    pinyin = pinyins[0];
                }
                appInfo = new AppInfo(appName, pinyin, app.activityInfo.packageName,
                        app.activityInfo.name);
                if (!appInfo.mAppLabel.contains("导航") && !appInfo.mAppLabel.contains("地图")) {
                    LogUtil.d("AppDataModel", "insert in appLabel ---" + appName);
                    pendingApps_.add(appInfo);
                }
            }
        }
        long endTime = System.currentTimeMillis();
        LogUtil.d("AppDataModel", "Get installed app:" + (endTime - startTime));

    }

    /**
     * Publishes the scan, clears the sync mark, then queues this model through addOperate, which
     * is how execute later receives a database.
     */
    private void saveAndNotify() {
        LogUtil.d("AppDataModel", "saveDatas");
        applyApps();
        notifyDataDone();
        if (dataStore_ != null) {
            dataStore_.addOperate(this);
        }
    }

    /**
     * 在应用列表中，根据应用名查询完全匹配的应用
     *
     * @param appName 应用名
     * @return 完全匹配的应用名的应用列表
     */
    private ArrayList findMatchingApps(String appName) {
        // 应用列表
        ArrayList tmpList = new ArrayList<Object>();
        // Returns the app whose stripped label equals appName, ignoring letter case. It returns at
        // most one app, or an empty list.
        ArrayList resultList = new ArrayList<Object>();

        // 应用存在
        if (apps_ != null && apps_.size() > 0) {
            synchronized (apps_) {
                for (int i = 0; i < apps_.size(); i++) {
                    AppInfo thisApp = (AppInfo) apps_.get(i);
                    if (thisApp.mAppLabel != null && thisApp.mAppLabel.length() > 0) {

                        LogUtil.i("AppDataModel", "before handle " + thisApp.mAppLabel);
                        // 去掉所有非中文、字母和数字的字符
                        thisApp.mAppLabel = thisApp.mAppLabel.replaceAll("[^\u4E00-\u9FA5a-zA-Z0-9]", "");
                        // The stripped label was written back into thisApp, so after any search
                        // the stored label keeps only CJK characters, ASCII letters and digits,
                        // and later searches, getItems and execute see that form. Lengths must
                        // match before characters are compared.
                        int thisAppLabelLength = thisApp.mAppLabel.length();
                        int appNameLength = appName.length();
                        // 长度必须相等
                        if (thisAppLabelLength == appNameLength) {
                            // 英文大小写转换   
                            StringBuilder strBuilder1 = new StringBuilder();
                            StringBuilder strBuilder2 = new StringBuilder();

                            // Lowercase characters on both sides are uppercased, so the label
                            // "Ab1" and the keyword "aB1" both become "AB1" and match.
                            for (int j = 0; j < appNameLength; j++) {
                                char labelChar = thisApp.mAppLabel.charAt(j);
                                char nameChar = appName.charAt(j);

                                if (Character.isLowerCase(labelChar))
                                    labelChar = Character.toUpperCase(labelChar);
                                strBuilder1.append(labelChar);

                                if (Character.isLowerCase(nameChar))
                                    nameChar = Character.toUpperCase(nameChar);
                                strBuilder2.append(nameChar);

                            }
                            if (strBuilder1.toString().equals(strBuilder2.toString())) {
                                resultList.add(thisApp);
                                // The loop stops at the first match, so a second app with the same
                                // label is never returned.
                                break;
                            }
                        }
                    }
                }

                // 完全匹配的应用信息
                if ((resultList == null || resultList.size() <= 0) && tmpList != null && tmpList.size() > 0) {
                    resultList = tmpList;
                }
                return resultList;
            }
        }

        return resultList;

    }

}
