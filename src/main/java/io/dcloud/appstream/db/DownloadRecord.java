/*
 * A plain holder of one row of DownloadDatabase, with no checks. downloaded and total are ints, so
 * sizes stay within the int range.
 */
package io.dcloud.appstream.db;

/** The resume record of a download: its temp file, bytes written and total size (-1 unknown). */
public class DownloadRecord {
	private String filePath;
	private int downloaded;
	private int total;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(int downloaded) {
		this.downloaded = downloaded;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
