package io.dcloud.streamdownload;

import android.app.Activity;

public class AppStreamUpdateManager {
	public interface OnCheckUpdateListener {
		void onCheckUpdate(String answer, String from);
	}

	public interface OnUpdateFileDownloadListener {
		void onUpdateFileDownload();
	}

	public static void requestCheckUpdate(Activity activity, String appid, String version, String launcher,
			OnCheckUpdateListener listener, String from) {
	}

	public static void downloadUpdateFile(Activity activity, String appid, String[] urls, String[] paths,
			String oldVersion, String newVersion, int type, OnUpdateFileDownloadListener listener) {
	}

	public static boolean needImplementUpdate(String appid) {
		return false;
	}

	public static void implementUpdate(String appid) {
	}
}
