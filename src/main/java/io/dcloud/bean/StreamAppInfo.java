/*
 * Public fields only, filled from the server's answer by other code. The dates are plain strings.
 */
package io.dcloud.bean;

/** The information the server gives about one stream app. */
public class StreamAppInfo {
	public String appId;
	public String appName;
	public String appIcon;
	public String appSummary;
	public String appVersion;
	public int appSize;
	public int online;
	public int score;
	public int download;
	public String category;
	public String company;
	public String created_date;
	public String description;
	public String email;
	public String last_update_time;
	public String tags;
}
