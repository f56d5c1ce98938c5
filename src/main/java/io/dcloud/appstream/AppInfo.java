/*
 * Holds the launcher's record of one stream app as public fields with no logic. Other code fills
 * and reads them, and the codes noted on installState, listedState and status are the ones that
 * code uses.
 */
package io.dcloud.appstream;

/**
 * One stream app as the launcher knows it: from the server's list, or installed.
 */
public class AppInfo {
	public String appId;
	public String name;
	public String summary;
	public String version;
	public String url;
	/** 3 once installed. */
	public int installState;
	public boolean storeUp;
	public long installTime;
	public long runTimes;
	public String lastRunDate;
	public String sortIndex;
	public String localVersion;
	/** Size in KB. */
	public long size;
	public int iconVersion;
	/** 0 once removed from the installed list. */
	public int listedState;
	/** 2 while downloading, 3 when installed and started. */
	public int status;
	public int startCount;
	public long lastStartTime;
	public boolean hasUpdate;
}
