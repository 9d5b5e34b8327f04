package com.dalvodex.mdee;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The app's name, for texts that name the app (the share text when nothing is playing).
 */
public final class AppInfo {

	private AppInfo() {
	}

	/** The string resource of the app's label (the manifest's android:label). */
	public static int getAppNameResId(Context context) {
		int resId = context.getApplicationInfo().labelRes;
		return resId != 0 ? resId : R.string.app_name;
	}

	/** The app's name from resId, or the package manager's label when resId is none (-1 or 0). */
	public static String getAppName(Context context, int resId) {
		if (resId > 0) {
			return context.getString(resId);
		}
		ApplicationInfo info = context.getApplicationInfo();
		return String.valueOf(context.getPackageManager().getApplicationLabel(info));
	}
}
