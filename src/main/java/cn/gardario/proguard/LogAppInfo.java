/*
 * Caches the package name, app label and version name on the first init; later calls return at
 * once. appKey and secretKey are set by LogAgent.init.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class LogAppInfo {
	
	private static boolean initialized = false;

	// app info
	public static String versionName = "";
	public static String packageName = "";
	public static String appLabel = "";
	public static String appKey = "";
	public static String secretKey = "";
	
	public static String getVersionName(Context context) {
		// "" stays the result when the package is not found or has no version name.
		String versionName = "";
    	
    	try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			if (versionName == null) versionName = "";
		} catch (Exception e) {
			e.printStackTrace();
		}

    	return versionName;
    }

	public static void init(Context context) {
		// initialized makes the lookup one-time, so a second context does not refresh the values.
		if (initialized || context == null)
			return;
		
		packageName = context.getPackageName();
		ApplicationInfo appInfo = context.getApplicationInfo();
		if (appInfo != null) {
			appLabel = appInfo.loadLabel(context.getPackageManager()).toString();
		}
		
		versionName = getVersionName(context);
		
		initialized = true;
	}

}
