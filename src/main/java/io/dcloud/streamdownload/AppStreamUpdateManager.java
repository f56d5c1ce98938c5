/*
 * requestCheckUpdate and downloadUpdateFile run their network work on the shared ThreadPool and
 * call their listener back on the activity's UI thread. Downloaded packages wait in the app folder
 * until needImplementUpdate sees one and implementUpdate unpacks it into www and then deletes it.
 */
package io.dcloud.streamdownload;

import android.app.Activity;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.streamdownload.utils.ZipUtils;

/**
 * The smart update of a running app: asks the server for a newer version, downloads its package
 * (apps/<appid>/update.wgt or update.wgtu) and applies a downloaded package to the app's www.
 */
public class AppStreamUpdateManager {
	public interface OnCheckUpdateListener {
		void onCheckUpdate(String answer, String from);
	}

	public interface OnUpdateFileDownloadListener {
		void onUpdateFileDownload();
	}

	/** Asks off the main thread; the listener gets the server's raw answer (null without one) on it. */
	public static void requestCheckUpdate(final Activity activity, final String appid, final String version, final String launcher,
			final OnCheckUpdateListener listener, final String from) {
		ThreadPool.self().addThreadTask(new Runnable() {
			public void run() {
				byte[] answer = NetTool.httpGet(DataInterface.getSmartUpdateUrl(appid, version, launcher, from));
				// A missing answer is passed on as null; otherwise the bytes are read as UTF-8.
				final String cb = answer == null ? null : new String(answer, StandardCharsets.UTF_8);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						listener.onCheckUpdate(cb, from);
					}
				});
			}
		});
	}

	/**
	 * Downloads urls[i] to paths[i] (an empty url is skipped), then tells the listener on the main
	 * thread. A file appears at its path only once wholly downloaded.
	 */
	public static void downloadUpdateFile(final Activity activity, String appid, final String[] urls, final String[] paths,
			String oldVersion, String newVersion, int type, final OnUpdateFileDownloadListener listener) {
		ThreadPool.self().addThreadTask(new Runnable() {
			public void run() {
				for (int i = 0; i < urls.length; i++) {
					// A failed fetch (null) is skipped the same way as an empty url.
					byte[] data = TextUtils.isEmpty(urls[i]) ? null : NetTool.httpGet(urls[i]);
					if (data != null) {
						// Writing under the .download name first and renaming afterwards means
						// needImplementUpdate never sees a half-written package.
						File file = new File(paths[i]), part = new File(paths[i] + ".download");
						file.getParentFile().mkdirs();
						try (FileOutputStream out = new FileOutputStream(part)) {
							out.write(data);
						} catch (IOException e) {
							e.printStackTrace();
							// On a write error the rename is skipped, the target path stays as it
							// was, and the loop goes on.
							continue;
						}
						part.renameTo(file);
					}
				}
				// The listener is called once after the loop, whether or not any file arrived.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						listener.onUpdateFileDownload();
					}
				});
			}
		});
	}

	/** True while a downloaded package waits to be applied. */
	public static boolean needImplementUpdate(String appid) {
		String dir = AppidUtils.getAppFilePathByAppid(appid);
		return new File(dir, "update.wgt").exists() || new File(dir, "update.wgtu").exists();
	}

	/**
	 * update.wgt (the whole app) replaces the app's www; update.wgtu (the changed files) is unpacked
	 * over it. The package is removed afterwards.
	 */
	public static void implementUpdate(String appid) {
		String dir = AppidUtils.getAppFilePathByAppid(appid), www = AppidUtils.getWWWFilePathByAppid(appid) + "/";
		File wgt = new File(dir, "update.wgt"), wgtu = new File(dir, "update.wgtu");
		try {
			// update.wgt wins when both packages exist; removing www first leaves no files from
			// the old version behind.
			if (wgt.exists()) {
				StorageUtils.delete(new File(www));
				ZipUtils.unzip(wgt, www);
			} else if (wgtu.exists()) {
				ZipUtils.unzip(wgtu, www);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		wgt.delete();
		wgtu.delete();
	}
}
