/*
 * Holds the extra keys and status codes shared by the download service's completion broadcast and
 * whoever receives it. It builds the paths of an app's zip parts, and writes and reads the marker
 * that records a fully downloaded app. It also tears down an installed app. Every path here starts
 * from AppidUtils.getAppFilePathByAppid, so all of them live in the same apps/<appid> folder.
 */
package io.dcloud.streamdownload.utils;

import android.content.Intent;

import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.ShortCutUtil;

/**
 * The download service's broadcast contract, and app states on disk. Reached by name through
 * InvokeExecutorHelper.AppStreamUtils.
 */
public class AppStreamUtils implements IReflectAble {
	/** Appended to the package name to make the broadcast's action. */
	public static final String CONTRACT_BROADCAST_ACTION = ".streamdownload.downloadfinish";
	/**
	 * Extra keys of the completion broadcast; sender and receivers must use the same names, or a
	 * receiver reading the old name gets nothing.
	 */
	public static final String CONTRACT_INTENT_EXTRA_FLAG = "flag";
	public static final String CONTRACT_INTENT_EXTRA_FILE = "filepath";
	public static final String CONTRACT_INTENT_EXTRA_TYPE = "type";
	public static final String CONTRACT_INTENT_EXTRA_STATUS = "status";
	public static final String CONTRACT_INTENT_EXTRA_APPID = "appid";
	public static final String CONTRACT_INTENT_EXTRA_URL = "url";
	public static final String CONTRACT_INTENT_EXTRA_CODE = "code";
	/**
	 * Values carried in the status extra.
	 */
	public static final int CONTRACT_STATUS_SUCCESS = 1;
	public static final int CONTRACT_STATUS_FAIL = 2;

	/**
	 * The separator is added here because the app folder path has no trailing slash; for appid
	 * news this gives the apps path followed by news/index.zip.
	 */
	public static String getIndexZipFilePath(String appid) {
		return AppidUtils.getAppFilePathByAppid(appid) + "/index.zip";
	}

	public static String getPagesZipFilePath(String appid) {
		return AppidUtils.getAppFilePathByAppid(appid) + "/pages.zip";
	}

	/** Marks all the app's parts as downloaded. */
	public static void createCompletedFile(String appid) {
		// The marker sits inside the app folder, so checkAppStatus reports 1 until that folder is
		// removed.
		StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(appid));
	}

	/** 1 when all the app's parts are there, 0 otherwise. */
	public static int checkAppStatus(String appid) {
		return StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid)) ? 1 : 0;
	}

	/**
	 * Removes an installed app: its download task, files, splash, cached icon, home-screen
	 * shortcut and records, and its installed-list entry unless keepListed (a variant switch that
	 * downloads it again); then tells the launcher by the "remove-app_action" broadcast.
	 */
	public static void deleteAppStream(StreamAppMainActivity activity, StreamAppManager manager, String appid,
			String name, boolean keepListed) {
		// The app's download task is removed first, before the files it writes to are touched.
		activity.removeDownloadAppTaskByID(appid);
		// The app's files are removed through whatever renameInstalledApplication returns, not by
		// the appid directly.
		manager.removeInstalledApplication(manager.renameInstalledApplication(appid));
		StreamAppManager.removeAppSplash(appid);
		StorageUtils.removeIconFile(activity, appid);
		ShortCutUtil.removeShortcutFromDeskTop(activity, appid, name, activity.getClass().getName(), null);
		if (!keepListed) {
			manager.deleteInstalledAppID(appid);
		}
		AppidUtils.clearData(appid);
		BaseInfo.sAppIsTests.remove(appid);
		// The broadcast is sent only after every removal step above has run, so a receiver sees
		// the app's state already cleared.
		Intent removed = new Intent("remove-app_action");
		removed.putExtra("appid", appid);
		activity.sendBroadcast(removed);
	}
}
