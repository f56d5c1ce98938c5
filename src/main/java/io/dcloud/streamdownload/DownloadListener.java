package io.dcloud.streamdownload;

/** Told when a DownloadTask ends. */
public interface DownloadListener {
	/**
	 * @param result 1 done, 2 failed, 3 not found on the server
	 * @param code   the task's own code (0 downloaded, 1 already there, others errors)
	 */
	void onDownloadFinished(String url, String filePath, String appId, int result, int code);
}
