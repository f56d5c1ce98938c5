package io.dcloud.streamdownload;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DownloadService extends Service {
	private final IDownloadService.Stub binder = new IDownloadService.Stub() {
		public void addSimpleFileTask(String url, int priority, String filePath, String flag) {
		}

		public void addWgtFileTask(String appid, String url, int priority, String flag) {
		}

		public void scheduleAppTask(String appid, String launchType, String source) {
		}

		public void downloadPages(String appid) {
		}

		public void removeAppTask(String appid) {
		}

		public void commitPointData(String appid, String statusKey, String secondKey, int type, String status, String extra) {
		}

		public void commitPointData0(String appid, int type, int data, String extra) {
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
