/*
 * Reads Settings.Secure.ANDROID_ID on each call and keeps nothing.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.provider.Settings;

/**
 * The device id sent with requests: the Android id, as the IMEI can't be read without a
 * privileged permission.
 */
public class TelephonyUtil {
	public static String getIMEI(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A missing id becomes the empty string, so callers never get null.
		return id == null ? "" : id;
	}
}
