/*
 * Supplies the download service class, and the runtime's activity handler, which is the activity
 * itself when it implements IActivityHandler.
 */
package io.src.dcloud.adapter;

import android.app.Activity;

import io.dcloud.common.DHInterface.IActivityHandler;
import io.dcloud.streamdownload.DownloadService;

public class DCloudAdapterUtil {
	public static Class<?> getDownloadServiceClass() {
		return DownloadService.class;
	}

	/** The runtime's handler of the activity: the activity itself where it is one, else null. */
	public static IActivityHandler getIActivityHandler(Activity activity) {
		return activity instanceof IActivityHandler ? (IActivityHandler) activity : null;
	}
}
