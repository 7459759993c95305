/*
 * Checks whether the current Binder caller holds a platform permission named without its prefix.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;

public class PermissionUtil {
	public static boolean hasPermission(Context context, String permission) {
		// The short name is prefixed here, so callers pass a value like "INTERNET". Outside a
		// Binder call, the pid and uid are this process's own.
		int result = context.checkPermission(
				"android.permission." + permission, Binder.getCallingPid(), Binder.getCallingUid());
		
		if (PackageManager.PERMISSION_GRANTED == result) {
			return true;
		}
		else {
			return false;
		}
	}
}
