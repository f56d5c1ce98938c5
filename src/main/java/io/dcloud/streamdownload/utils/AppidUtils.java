/*
 * Derives every per-app path by appending the appid to BaseInfo.sBaseFsAppsPath, and removes an
 * app's entries from the shared "pdr" preferences.
 */
package io.dcloud.streamdownload.utils;

import android.content.SharedPreferences;

import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.BaseInfo;

/** Paths of an app's files under the data root. */
public class AppidUtils {
	/** apps/<appid>, with no trailing slash. */
	public static String getAppFilePathByAppid(String appid) {
		// This is plain concatenation, so sBaseFsAppsPath must end with a separator: "/data/apps/"
		// plus "news" gives "/data/apps/news".
		return BaseInfo.sBaseFsAppsPath + appid;
	}

	public static String getWWWFilePathByAppid(String appid) {
		return getAppFilePathByAppid(appid) + "/www";
	}

	/** A path of the app's www folder, given relative to it (or absolute, kept). */
	public static String getFilePath(String path, String appid) {
		// For example, "img/a.png" for app news becomes <apps path>news/www/img/a.png, while
		// "/sdcard/a.png" comes back unchanged.
		if (path.startsWith("/")) {
			return path;
		}
		return getWWWFilePathByAppid(appid) + "/" + path;
	}

	/** Forgets what the launcher recorded about the app (smart update, test prompt). */
	public static void clearData(String appid) {
		SharedPreferences sp = PlatformUtil.getOrCreateBundle("pdr");
		SharedPreferences.Editor editor = sp.edit();
		// All matching keys go into one editor, and commit writes them synchronously in a single
		// step.
		for (String key : sp.getAll().keySet()) {
			if (key.startsWith(appid + "_") || key.equals("test_runing" + appid)) {
				editor.remove(key);
			}
		}
		editor.commit();
	}
}
