/*
 * Thin static wrappers over android.util.Log; the one-argument forms use TAG. initLogger does
 * nothing, so logging needs no setup.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.util.Log;

/**
 * The runtime's log, written to Android's log under the given tag or "DCloud".
 */
public class Logger {
	private static final String TAG = "DCloud";

	public static void initLogger(Context context) {
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		// String.valueOf turns a null message into the text "null" instead of passing null to Log.
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void w(String msg, Exception e) {
		Log.w(TAG, msg, e);
	}
}
