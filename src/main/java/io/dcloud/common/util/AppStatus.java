/*
 * Launch status per app, held in a static map guarded by the class lock so any thread may read or
 * write it; an app never set reads as 0.
 */
package io.dcloud.common.util;

import java.util.HashMap;

/**
 * The launch state of each app in this process: 0 none, 2 downloading, 3 running.
 */
public class AppStatus {
	private static final HashMap<String, Integer> sStatus = new HashMap<String, Integer>();

	public static synchronized void setAppStatus(String appid, int status) {
		sStatus.put(appid, status);
	}

	public static synchronized int getAppStatus(String appid) {
		Integer status = sStatus.get(appid);
		return status == null ? 0 : status;
	}
}
