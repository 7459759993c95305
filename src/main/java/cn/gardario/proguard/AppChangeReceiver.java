/*
 * Receives package install and removal broadcasts, takes the package name from the intent data,
 * and hands the change to a low-priority AppChangeWorker thread so the database and the app list
 * are not updated on the receiver's thread.
 */
package cn.gardario.proguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.gardario.common.util.LogUtil;

class AppChangeReceiver extends BroadcastReceiver {

	final AppDataModel appDataModel;

	AppChangeReceiver(AppDataModel appDataModel) {
		super();
		this.appDataModel = appDataModel;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.d("AppDataModel", "onReceive:" + intent);
		if (intent == null || intent.getData() == null) {
			return;
		}
		String packageName = intent.getData().toString();

		// Package broadcasts carry a URI such as "package:a.b", so dropping the first 8 characters
		// (the length of "package:") leaves "a.b".
		if (!packageName.startsWith("package:")) {
			return;
		}

		// 截取包名
		packageName = packageName.substring(8);
		String action = intent.getAction();

		// 在新线程中处理应用的安装卸载
		AppChangeWorker appChangeWorker = new AppChangeWorker(this, action, context,
				packageName);
		appChangeWorker.setPriority(Thread.MIN_PRIORITY);
		appChangeWorker.setName("AppDataModel_App_Changed");
		appChangeWorker.start();

	}

}
