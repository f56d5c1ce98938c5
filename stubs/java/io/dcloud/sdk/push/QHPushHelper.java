package io.dcloud.sdk.push;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the push SDK that InvokeExecutorHelper reaches by name. This build has no push
 * service: registration is refused, and the other calls are only logged.
 */
public class QHPushHelper {
	public static void create(Context context) {
		Log.i("QHPushHelper", "create");
	}

	public static void statisticStreamApp(String appid) {
		Log.i("QHPushHelper", "statisticStreamApp " + appid);
	}

	public static Boolean registerApp(String appid, boolean silent) {
		return Boolean.FALSE;
	}
}
