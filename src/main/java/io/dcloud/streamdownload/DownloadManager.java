package io.dcloud.streamdownload;

public class DownloadManager {
	private static final DownloadManager sInstance = new DownloadManager();

	public static DownloadManager getInstance() {
		return sInstance;
	}

	public void addTask(DownloadTask task) {
	}

	public void removeTask(DownloadTask task) {
	}

	public void processQueue() {
	}
}
