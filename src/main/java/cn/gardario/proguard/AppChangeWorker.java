/*
 * Applies one package change to both the stored app table and the in-memory list of the
 * AppDataModel that the receiver holds. An added package is recorded only if it has a launch
 * intent. Its resolved launcher activity gives the label, the first pinyin spelling and the class
 * name. A removed package has all its rows deleted and its list entry dropped. After either
 * action, notifyDataDone runs.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import cn.gardario.common.PinyinConverter;
import cn.gardario.vui.database.operation.DatabaseHelper;
import cn.gardario.vui.modes.AppInfo;

class AppChangeWorker extends Thread {

	final AppChangeReceiver receiver;

	final String action;

	final Context context;

	final String packageName;

	AppChangeWorker(AppChangeReceiver receiver, String action, Context context, String packageName) {
		super();
		this.receiver = receiver;
		this.action = action;
		this.context = context;
		this.packageName = packageName;
	}

	@Override
	public void run() {
		// dataStore_ is cleared by AppDataModel.release2, so a worker that starts after release
		// skips all work.
		if (receiver.appDataModel.dataStore_ != null) {

			DatabaseHelper database = receiver.appDataModel.dataStore_
					.getDatabase();
			if (database != null) {

				if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
					PackageManager pkgMgr = context.getPackageManager();
					// 获取该包的启动Intent，没有则不是可启动的应用
					Intent intent = pkgMgr
							.getLaunchIntentForPackage(packageName);
					if (intent != null) {
						// 指定程序的信息
						ResolveInfo app = pkgMgr.resolveActivity(intent, 0);

						String label = app.loadLabel(pkgMgr).toString();

						// When the converter gives no spelling, the pinyin is stored as an empty
						// string rather than null.
						String[] pinyins = PinyinConverter.getWordSpell1(label);
						// 获取应用程序拼音
						String pinyin = "";
						if (pinyins != null && pinyins.length != 0) {
							pinyin = pinyins[0];
						}

						AppInfo appInfo = new AppInfo(label, pinyin,
								app.activityInfo.packageName,
								app.activityInfo.name);

						// The row is written before the list entry. addAppInfo does not touch the
						// pinyin index, so until the next applyApps the new app is found by exact
						// label only.
						database.insertApp(appInfo);

						receiver.appDataModel.addAppInfo(appInfo);
					}

				} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {

					database.deleteAppsByPackage(packageName);

					// 处理应用列表需要知道packageName
					receiver.appDataModel.removeAppInfo(packageName);

				}
				// This runs for any action once a database exists, including actions other than
				// the two handled above.
				receiver.appDataModel.notifyDataDone();
			}
		}
	}

}
