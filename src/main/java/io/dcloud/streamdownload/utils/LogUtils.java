/*
 * Writes debug messages to the runtime Logger under the tag download_manager.
 */
package io.dcloud.streamdownload.utils;

import io.dcloud.common.adapter.util.Logger;

public class LogUtils {
	public static void log(String msg) {
		Logger.d("download_manager", msg);
	}
}
