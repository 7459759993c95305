/*
 * Keeps an in-memory list of launchable apps, loaded from the app table of a local database or by
 * scanning the package manager, and answers name lookups against it. init fills the list from
 * stored rows and then starts a background rescan; when no rows are stored, it schedules a first
 * scan through the init wizard or an AsyncTask. A scan fills appInfoListSyc. After a first scan,
 * or when a rescan differs from the live list, the live list becomes a copy of that scan and the
 * model enqueues itself on the DatabaseOperationCenter. execute2 rewrites the app table from the
 * live list. Searches first try an exact label match that ignores letter case, then fall back to a
 * PinyinSearcher built from each label's pinyin.
 */
package cn.gardario.proguard;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import cn.gardario.common.DataTool;
import cn.gardario.common.PinyinConverter;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.TimeoutConfig;
import cn.gardario.vui.interfaces.AppSessionSource;
import cn.gardario.vui.interfaces.DataModelCenterListener;
import cn.gardario.vui.interfaces.ListService;
import cn.gardario.vui.interfaces.ServiceOperate;
import cn.gardario.vui.modes.AppInfo;
import cn.gardario.vui.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

public class AppDataModel implements DatabaseTask, ListService {
    private Context context = null;
    private DatabaseOperationCenter dataListener = null;
    private DataModelCenterListener updateListener = null;
    private Thread initThread = null;
    private Thread syncThread = null;
    /**
     * The live list that searches read and that readers lock on; saveDatas and initSyncApps
     * replace it with a new object rather than editing it, so a lock taken on the old object does
     * not guard the new one.
     */
    private ArrayList appInfoList = new ArrayList();
    /**
     * Collects one package manager scan; loadInstalledApps only appends to it, so every caller
     * clears it first.
     */
    private ArrayList appInfoListSyc = new ArrayList();
    /**
     * Null until buildPinyinMatcher runs with a non-empty list; search skips the pinyin step while
     * it is null.
     */
    private PinyinSearcher pinyinMatcher = null;
	private AppSessionSource searchHandler =  new AppSessionSource() {
		@Override
		public ArrayList search(String string) {
			ArrayList matchApps = new ArrayList();
			if (string != null && string.length() > 0) {
				// The query gets the same DataTool conversion that labels loaded from the database
				// get, so both sides are compared in one form.
				String ntnString = DataTool.wordToNumberString(string);
				matchApps = matchApps(ntnString);
				// The pinyin fallback runs only when the exact match found nothing; each fuzzy hit
				// is looked up again through matchApps, so the result still holds stored AppInfo
				// objects.
				if (matchApps.size() <= 0 && appInfoList != null && appInfoList.size() > 0) {
					if (pinyinMatcher != null) {
                        List matchedResults = pinyinMatcher.search(ntnString);
                        if (matchedResults != null && matchedResults.size() > 0) {
                            for (int i = 0; i < matchedResults.size(); i++) {
                            	ScoredWord sWord = (ScoredWord) matchedResults.get(i);
                                // The threshold test is strict: a hit whose score equals
                                // TimeoutConfig.MATCH_SCORE_THRESHOLD is dropped, as is a hit with
                                // empty text.
                                if (sWord != null && sWord.text.length() > 0 && sWord.score > TimeoutConfig.MATCH_SCORE_THRESHOLD) {
                                	LogUtil.i("AppDataModel", "拼音匹配到的应用名:" + sWord.text + "..." + "置信度为:" + sWord.score);
                                	ArrayList results = matchApps(sWord.text);
                                    if (results.size() > 0) {
                                    	matchApps.addAll(results);
                                    }
                                }
                            }
                        }

                    }
				}
			}
			return matchApps;
		}

		@Override
		public ArrayList getFunctionApps(String intentName) {
			PackageManager pm = context.getPackageManager();
			Intent intent = null;
			ArrayList list = new ArrayList();
			if ("FUNC_AUDIO_CAPTURE".equals(intentName)) {
				intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
			} else if ("FUNC_IMAGE_CAPTURE".equals(intentName)) {
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			} else if ("FUNC_IMAGE_VIEW".equals(intentName)) {
				intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
			} else if ("FUNC_MUSIC_PLAY".equals(intentName)) {
				intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setType("audio/*");
			} else if ("FUNC_OPEN_CONTACT".equals(intentName)) {
				intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setData(ContactsContract.Contacts.CONTENT_URI);
			} else if ("FUNC_OPEN_MAIL".equals(intentName)) {
				intent = new Intent(android.content.Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:"));
			} else if ("FUNC_OPEN_WEB".equals(intentName)) {
				intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://wap.baidu.com"));
			} else if ("FUNC_SETTING".equals(intentName)) {
				intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
			} else if ("FUNC_VIDEO_CAPTURE".equals(intentName)) {
				intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			} else if ("FUNC_OPEN_MAP".equals(intentName)) {
				intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setData(Uri.parse("geo:0,0"));
			} else if ("FUNC_SEARCH".equals(intentName)) {
				intent = new Intent(Intent.ACTION_WEB_SEARCH);
				intent.putExtra(SearchManager.QUERY, "searchString");
			} else if ("FUNC_OPEN_CALENDAR".equals(intentName)) {
				intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setType("time/epoch");
			} else if ("FUNC_OPEN_RADIO".equals(intentName)) {

			}
			if (intent != null) {
				List<ResolveInfo> applications = pm.queryIntentActivities(intent, 0);
				if (applications != null && applications.size() > 0) {
					for (int i = 0; i < applications.size(); i++) {
						String appLabel = applications.get(i).loadLabel(pm).toString();
						if (appInfoList != null && appInfoList.size() > 0) {
					    	synchronized(appInfoList){
					    		for (int j = 0; j < appInfoList.size(); j++) {
					    			AppInfo appInfo = (AppInfo) appInfoList.get(j);
									if (appInfo.mAppLabel != null && appInfo.mAppLabel.length() > 0) {
										// Only the CJK ideographs of the stored label are
										// compared; the stored label itself is kept.
										if (appInfo.mAppLabel.replaceAll("[^\u4e00-\u9fa5]", "").equals(appLabel)) {
											list.add(appInfo);
										}
									}
								} 
					    	}
						}
					}
				}
			}
			return list;
		}
    };

	@Override
	public void initialize(Context context, DatabaseOperationCenter listener) {
		this.context = context;
		this.dataListener = listener;
	}
	
	@Override
	public void init() {
		LogUtil.d("AppDataModel", "app init startTime:" + MathUtil.getNowTime());
		if(updateListener != null){
			updateListener.onDataLoading();
		}
		ReadableDatabase db = new ReadableDatabase(context);
		// Null arguments query every stored app row.
		Cursor cursor = db.queryApps(null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			// Stored rows are loaded only while the live list is empty, so a repeated init keeps
			// the current list but still rebuilds the matcher and starts a rescan.
			if (appInfoList.size() <= 0) {
				appInfoList.clear();
				while (cursor.moveToNext()) {
					// Columns 1 to 4 hold package, label, pinyin and activity; column 0 is not
					// read.
					String appLabel = cursor.getString(2);
					String appLabelPinyin = cursor.getString(3);
					String appPackage = cursor.getString(1);
					String appActivity = cursor.getString(4);
					appLabel = DataTool.wordToNumberString(appLabel);
					AppInfo appInfo = new AppInfo(appLabel, appLabelPinyin, appPackage, appActivity);
					appInfoList.add(appInfo);
				}
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}

			}
			buildPinyinMatcher();
			syncApps();
		} else {
			// With no stored rows, the first scan is registered with the init wizard when one
			// exists, and otherwise runs on an AsyncTask.
			cn.gardario.common.wizard.InitWizardCenter iwc=cn.gardario.common.wizard.InitWizardCenter.getInitWizardCenter(context);
			if(iwc!=null){
				iwc.addOperate("AppDataModel", 10, new cn.gardario.common.wizard.IInitWizardOperate() {
					
					@Override
					public void initialization() {
						
						initSyncApps();
					}
				});
			}else{
				new InitTask().execute();
			}
			if(cursor != null){
				cursor.close();
				cursor = null;
			}
		}
		db.close();
		db = null;
		LogUtil.d("AppDataModel", "app init endTime:" + MathUtil.getNowTime());
	}

	@Override
	public void release() {
		LogUtil.d("AppDataModel", "app update startTime:" + MathUtil.getNowTime());
		if (appInfoList.size() <= 0) {
			appInfoList.clear();
			ReadableDatabase rdb = new ReadableDatabase(context);
			Cursor cursor = rdb.queryApps(null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String appLabel = cursor.getString(2);
					String appLabelPinyin = cursor.getString(3);
					String appPackage = cursor.getString(1);
					String appActivity = cursor.getString(4);
					appLabel = DataTool.wordToNumberString(appLabel);
					AppInfo appInfo = new AppInfo(appLabel, appLabelPinyin, appPackage, appActivity);
					appInfoList.add(appInfo);
				}
				cursor.close();
				cursor = null;
			}
			rdb.close();
			rdb = null;
		}
		buildPinyinMatcher();
		syncApps();
		LogUtil.d("AppDataModel", "app update endTime:" + MathUtil.getNowTime());
	}
	
	/**
	 * Builds a new matcher from the live list under its lock; with an empty list the previous
	 * matcher is kept. onDataDone is sent in every case.
	 */
	private void buildPinyinMatcher() {
		LogUtil.d("AppDataModel", "onDataDone");
		if (appInfoList != null && appInfoList.size() > 0) {
			LogUtil.d("AppDataModel", "init PinyinMatcher data size:" + appInfoList.size());
			pinyinMatcher = new PinyinSearcher();
			if (appInfoList != null && appInfoList.size() > 0) {
	        	synchronized(appInfoList){
	        		for (int i = 0; i < appInfoList.size(); i++) {
	    	        	AppInfo record = (AppInfo) appInfoList.get(i);
	    	        	String spell = record.mAppLabelPinyin;
	    	        	if(spell == null)
	    	        		spell = "";
	    	        	// strip the tone digits that follow each pinyin syllable
	    	        	spell = spell.replaceAll("([a-zA-Z]+)[0-4]", "$1");
	    	        	// For example, a stored pinyin zhong1guo2 is added as zhongguo next to its
	    	        	// label.
	    	        	pinyinMatcher.addWord(record.mAppLabel,spell);
	    			}
	        	}
	        }
		}
		if(updateListener != null){
			updateListener.onDataDone();
		}
	}

	@Override
	public void setCallback(DataModelCenterListener callback) {
		this.updateListener=callback;
	}
	@Override
	public ServiceOperate getOperate() {
		return searchHandler;
	}
	@Override
	public ArrayList getList() {
		ArrayList list = new ArrayList();
        if (appInfoList != null && appInfoList.size() > 0) {
        	synchronized(appInfoList){
        		for (int i = 0; i < appInfoList.size(); i++) {
        			AppInfo appInfo = (AppInfo)appInfoList.get(i);
        			list.add(appInfo.mAppLabel);
        		}
        	}
        }
        return list;
	}
	
	@Override
	public void pause() {
		
	}

	@Override
	public void resume() {
		
	}

	@Override
	public void stop() {
		
	}
	
	@Override
	public void execute2(ContactDatabase db) {
		if(db!=null){
			db.clearApps();

			db.beginTransaction();
			try {
				if (appInfoList != null && appInfoList.size() > 0) {
					LogUtil.d("AppDataModel", "update app size:" + appInfoList.size());
			       	synchronized(appInfoList){
						for (int i = 0; i < appInfoList.size(); i++) {
							db.insertApp((AppInfo)appInfoList.get(i));
						}
			       	}
				}
			} finally {
				db.endTransaction();
			}
			
		}
	}
	/**
	 * Runs the first scan off the calling thread when no init wizard is available.
	 */
	private class InitTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... args) {
			initSyncApps();
			return null;
		}
	}
	/**
	 * First-time load: the scan becomes the live list and the matcher at once, and the started
	 * thread always saves it, with no comparison against stored data. If a thread from an earlier
	 * call is still alive, no new one is started.
	 */
	private void initSyncApps(){
		LogUtil.d("AppDataModel", "initSycApps");
		appInfoListSyc.clear();
		appInfoList.clear();
		loadInstalledApps();
		// appInfoList gets a copy of the scan, so a later clear of appInfoListSyc in SyncRunnable
		// leaves the live list as it is.
		appInfoList = new ArrayList(appInfoListSyc);

		buildPinyinMatcher();
		if (initThread == null || (!initThread.isAlive())) {
			initThread = new Thread(new InitRunnable());
			initThread.setPriority(10);
			initThread.setName("AppDataModel_init");
			initThread.start();
		}
	}

	/**
	 * At most one rescan thread runs at a time; a call made while the previous one is alive does
	 * nothing, so that request's rescan is skipped.
	 */
	private void syncApps() {
		LogUtil.d("AppDataModel", "SycApps");
		if (syncThread == null || (!syncThread.isAlive())) {
			syncThread = new Thread(new SyncRunnable());
			syncThread.setPriority(10);
			syncThread.setName("AppDataModel");
			syncThread.start();
		}
	}
	private class InitRunnable implements Runnable {
		public void run(){
			saveDatas();
		}
	}
	
	private class SyncRunnable implements Runnable {
		/**
		 * Recomputed on every run; the initial true value is overwritten before it is read.
		 */
		private boolean changed = true;

		public void run(){
			appInfoListSyc.clear();
			loadInstalledApps();
			LogUtil.d("AppDataModel", "SyncRunnable mAppInfoList.size()=" + appInfoList.size() + ",mAppInfoList_Syc.size()" + appInfoListSyc.size());
			// the installed apps (label, package and class of each, in order) are compared to
			// detect a change
			if (appInfoList.toString().equals(appInfoListSyc.toString())) {
				changed = false;
			} else {
				changed = true;
			}
			// An unchanged scan leaves both the live list and the database as they are.
			if (changed) {
				saveDatas();
			}
		}
	}
	
	/**
	 * Queries activities with the MAIN action and LAUNCHER category, so an app with two launcher
	 * activities yields two entries. Labels are kept as the package manager shows them, without
	 * the DataTool conversion used for database rows. The first spelling from PinyinConverter is
	 * kept, or an empty string when it returns null.
	 */
	private void loadInstalledApps() {
		long startTime = System.currentTimeMillis();
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
			
		List<ResolveInfo> applications = pm.queryIntentActivities(intent, 0);
		if (applications != null && applications.size() > 0) {
			for (int i = 0; i < applications.size(); i++) {
				ResolveInfo info = applications.get(i);
				String appLabel = info.loadLabel(pm).toString();
				String[] pinyinResults = PinyinConverter.getWordSpell1(appLabel);
				String appLabelPinyin = pinyinResults == null?"" : pinyinResults[0];
				AppInfo appInfo = new AppInfo(appLabel,appLabelPinyin,info.activityInfo.packageName, info.activityInfo.name);
				appInfoListSyc.add(appInfo);
			}
		}
		
		long endTime = System.currentTimeMillis();
		LogUtil.d("AppDataModel", "Get installed app:" + (endTime - startTime));
	}

	/**
	 * Without a DatabaseOperationCenter, the live list is still replaced but nothing is written.
	 */
	private void saveDatas() {
		LogUtil.d("AppDataModel", "SaveDatas");
		// Swaps the live list to a copy of the fresh scan before enqueueing, so execute2 writes the
		// new scan to the database.
		appInfoList = new ArrayList(appInfoListSyc);
		if (dataListener != null) {
			dataListener.enqueue(AppDataModel.this);
		}
	}

    /**
     * Returns at most one app, because the loop breaks at the first label that equals the key when
     * letter case is ignored. Each label is first stripped, in place, of everything except CJK
     * ideographs, Latin letters and digits, so the stored AppInfo keeps the shortened label for
     * later searches, getList and database writes. For example, a label Note Pad becomes NotePad
     * and matches the key notepad, since both read NOTEPAD; a key that contains a space can never
     * match.
     */
    private ArrayList matchApps(String searchKey) {
        ArrayList matchedAppInfo = new ArrayList();
        ArrayList hiddenInfos = new ArrayList();
        if (appInfoList != null && appInfoList.size() > 0) {
        	synchronized(appInfoList){
        		for (int i = 0; i < appInfoList.size(); i++) {
        			AppInfo appInfo = (AppInfo) appInfoList.get(i);
        			if (appInfo.mAppLabel != null && appInfo.mAppLabel.length() > 0) {
        				LogUtil.i("AppDataModel", "before handle "+appInfo.mAppLabel);
        				appInfo.mAppLabel = appInfo.mAppLabel.replaceAll("[^\u4e00-\u9fa5a-zA-Z0-9]", "");
        				
        				int labelLen = appInfo.mAppLabel.length();
        				int searchLen = searchKey.length();
        				// Labels whose length differs from the key's are rejected before any
        				// per-character comparison.
        				if (labelLen == searchLen) {
							// case-insensitive comparison of label and search key
							StringBuilder labelBuilder = new StringBuilder();
							StringBuilder searchBuilder = new StringBuilder();
							for (int j = 0; j < searchLen; j++) {
								char label = appInfo.mAppLabel.charAt(j);
								char search = searchKey.charAt(j);
                                if (Character.isLowerCase(label)) {
                                	label = Character.toUpperCase(label);
                                }
                                labelBuilder.append(label);
                                if (Character.isLowerCase(search)) {
                                	search = Character.toUpperCase(search);
                                }
                                searchBuilder.append(search);
							}
							if (labelBuilder.toString().equals(searchBuilder.toString())) {
								matchedAppInfo.add(appInfo);
								break;
							}
						}
					}
				} 
        		if ((matchedAppInfo == null || matchedAppInfo.size() <= 0) && hiddenInfos != null && hiddenInfos.size() > 0) {
                    matchedAppInfo = hiddenInfos;
                }
                return matchedAppInfo;
        	}
        }
        return matchedAppInfo;
    }
}
