/*
 * The AIDL binder queues single files, whole packages or app streams on the shared
 * DownloadManager, each with a listener that turns the result into a broadcast. App streams are
 * held per appid in streams, which is guarded by its own lock, so a new stream or removeAppTask
 * can cancel the one it replaces. Statistics calls go straight to StreamAppStatistics.
 */
package io.dcloud.streamdownload;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StreamAppStatistics;
import io.dcloud.streamdownload.utils.ZipUtils;

/**
 * Downloads files and apps for the launcher and tells it by broadcast (action: package name +
 * AppStreamUtils.CONTRACT_BROADCAST_ACTION; extras flag, status 1 done / 2 failed, type, appid,
 * filepath, url, code). Started with mode "silent" and an appid, it streams that app without
 * telling the launcher to start it.
 */
public class DownloadService extends Service {
	private final HashMap<String, AppStreamManager> streams = new HashMap<String, AppStreamManager>();

	private final IDownloadService.Stub binder = new IDownloadService.Stub() {
		public void addSimpleFileTask(String url, int priority, String filePath, final String flag) {
			DownloadManager.getInstance().addTask(new DownloadTask(DownloadService.this, url, filePath, priority, null, false,
					new DownloadListener() {
						public void onDownloadFinished(String url, String filePath, String appId, int result, int code) {
							// Type 0 marks a plain file; any result other than 1, including not
							// found, reports status 2.
							broadcast(flag, result == 1 ? 1 : 2, 0, appId, filePath, url, code, false);
						}
					}));
		}

		public void addWgtFileTask(String appid, String url, int priority, final String flag) {
			final String wgt = AppidUtils.getAppFilePathByAppid(appid) + "/" + appid + ".wgt";
			// An old package is removed first so the download doesn't find one already there.
			new File(wgt).delete();
			DownloadManager.getInstance().addTask(new DownloadTask(DownloadService.this, url, wgt, priority, appid, false,
					new DownloadListener() {
						public void onDownloadFinished(String url, String filePath, String appId, int result, int code) {
							// The package is unpacked only after a successful download, and done
							// also needs the config file to be present afterwards.
							boolean done = result == 1 && unpack(appId, new File(wgt));
							broadcast(flag, done ? 1 : 2, 4, appId, filePath, url, code, false);
							if (done) {
								// Statistics are committed only for a package that unpacked with
								// its config file.
								StreamAppStatistics.commitStatistics(DownloadService.this, appId, 1, 0, "");
							}
						}
					}));
		}

		// A stream started through the binder is never silent.
		public void scheduleAppTask(String appid, String launchType, String source) {
			stream(appid, launchType, source, false);
		}

		public void downloadPages(String appid) {
			AppStreamManager manager = new AppStreamManager(DownloadService.this, appid, false);
			synchronized (streams) {
				// Registering the manager lets removeAppTask cancel it later.
				streams.put(appid, manager);
			}
			manager.downloadMissing();
		}

		public void removeAppTask(String appid) {
			synchronized (streams) {
				AppStreamManager manager = streams.remove(appid);
				if (manager != null) {
					// Cancelling makes the manager ignore callbacks from tasks still running,
					// which DownloadManager lets finish.
					manager.cancel();
				}
			}
			DownloadManager.getInstance().removeAppTasks(appid);
		}

		public void commitPointData(String appid, String statusKey, String secondKey, int type, String status, String extra) {
			StreamAppStatistics.commitStatusStatistics(DownloadService.this, appid, statusKey, secondKey, type, status, extra);
		}

		public void commitPointData0(String appid, int type, int data, String extra) {
			StreamAppStatistics.commitStatistics(DownloadService.this, appid, type, data, extra);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		AndroidResources.initAndroidResources(this);
		// Paths are set up only when the root path isn't set yet.
		if (DeviceInfo.sBaseFsRootPath == null) {
			DeviceInfo.initPath(this);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "silent".equals(intent.getStringExtra("mode")) && intent.getStringExtra("appid") != null) {
			stream(intent.getStringExtra("appid"), BaseInfo.getLaunchType(intent), DataInterface.getStreamappFrom(intent), true);
		}
		// The system won't restart the service with a new command if it is killed.
		return START_NOT_STICKY;
	}

	private void stream(String appid, String launchType, String source, boolean silent) {
		AppStreamManager manager = new AppStreamManager(this, appid, silent);
		synchronized (streams) {
			// Only one stream per app runs: the previous manager is cancelled so that its late
			// callbacks send nothing.
			AppStreamManager old = streams.put(appid, manager);
			if (old != null) {
				old.cancel();
			}
		}
		manager.start(DataInterface.getStreamUrl(this, appid, launchType, source));
	}

	/** Unpacks a whole package into the app's www and marks the app complete. */
	private boolean unpack(String appid, File wgt) {
		try {
			ZipUtils.unzip(wgt, AppidUtils.getWWWFilePathByAppid(appid) + "/");
			// The completed marker is written as soon as the unzip succeeds; the return value then
			// depends only on the config file.
			AppStreamUtils.createCompletedFile(appid);
			return new File(AppidUtils.getWWWFilePathByAppid(appid) + "/" + BaseInfo.sConfigXML).exists();
		} catch (IOException e) {
			return false;
		} finally {
			// The package is deleted whether unpacking succeeded, failed or threw.
			wgt.delete();
		}
	}

	/** Tells the launcher; a silent download tells no one. */
	void broadcast(String flag, int status, int type, String appid, String filePath, String url, int code, boolean silent) {
		// Silent streams still download and write files; only the broadcasts are dropped.
		if (silent) {
			return;
		}
		Intent intent = new Intent(getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION);
		intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_FLAG, flag);
		intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_STATUS, status);
		intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_TYPE, type);
		intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_APPID, appid);
		intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_FILE, filePath);
		intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_URL, url);
		intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_CODE, code);
		sendBroadcast(intent);
	}
}
