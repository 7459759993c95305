/*
 * Holds one launchable app as four public strings set by the constructor. toString renders
 * label(package/class), e.g. "Clock(pkg/pkg.Main)", for logging.
 */
package cn.gardario.vui.modes;

/**
 * An installed app that can be launched by name.
 */
public class AppInfo {

	public String mAppLabel;
	public String mAppLabelPinyin;
	public String mPackageName;
	public String mClassName;

	public AppInfo(String appLabel, String appLabelPinyin, String packageName, String className) {
		mAppLabel = appLabel;
		mAppLabelPinyin = appLabelPinyin;
		mPackageName = packageName;
		mClassName = className;
	}

	@Override
	public String toString() {
		return mAppLabel + "(" + mPackageName + "/" + mClassName + ")";
	}
}
