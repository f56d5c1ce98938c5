/*
 * Holds the application context and the manifest's application meta-data in statics filled by
 * initAndroidResources; getMetaValue answers null until that has run.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The application context and the meta-data of the manifest's application element.
 */
public class AndroidResources {
	public static Context sContext;
	private static Bundle sMetaData;

	public static void initAndroidResources(Context context) {
		// The application context is kept rather than the caller's, so this static reference never
		// holds an activity.
		sContext = context.getApplicationContext();
		try {
			ApplicationInfo info = sContext.getPackageManager().getApplicationInfo(sContext.getPackageName(),
					PackageManager.GET_META_DATA);
			sMetaData = info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			sMetaData = null;
		}
	}

	/** The named meta-data value as text, or null. */
	public static String getMetaValue(String name) {
		if (sMetaData == null || !sMetaData.containsKey(name)) {
			return null;
		}
		// A value of any type comes back as text, so a boolean true reads as "true".
		return String.valueOf(sMetaData.get(name));
	}
}
