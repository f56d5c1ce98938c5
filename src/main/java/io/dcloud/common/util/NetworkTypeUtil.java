/*
 * Reports the device's current network type by handing the call straight to the stream-download
 * NetworkUtils.
 */
package io.dcloud.common.util;

import android.content.Context;

import io.dcloud.streamdownload.utils.NetworkUtils;

public class NetworkTypeUtil {
	/** 0 none, 1 Wi-Fi, 2 to 4 mobile generations, 6 other. */
	public static int getNetworkType(Context context) {
		return NetworkUtils.getNetworkType(context);
	}
}
