package io.dcloud.sdk.statistics;

import android.util.Log;

/** Stand-in for the statistics SDK that InvokeExecutorHelper reaches by name: events are logged. */
public class QihooInnerStatisticUtil {
	public static void doEvent(String appid, String event) {
		Log.i("QihooInnerStatisticUtil", event + " " + appid);
	}
}
