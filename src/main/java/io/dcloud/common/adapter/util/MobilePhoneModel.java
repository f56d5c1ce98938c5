/*
 * isSpecialPhone lower-cases Build.MANUFACTURER and reports whether it contains any of the names
 * in SPECIAL.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/** Phones whose launchers make shortcuts only once the user allows it in the settings. */
public class MobilePhoneModel {
	private static final String[] SPECIAL = {"xiaomi", "huawei", "honor", "oppo", "vivo", "meizu"};

	public static boolean isSpecialPhone(Context context) {
		// Locale.ROOT keeps the lower-casing independent of the device language, and
		// String.valueOf guards a null manufacturer; the match is by substring.
		String maker = String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.ROOT);
		for (String s : SPECIAL) {
			if (maker.contains(s)) {
				return true;
			}
		}
		return false;
	}
}
