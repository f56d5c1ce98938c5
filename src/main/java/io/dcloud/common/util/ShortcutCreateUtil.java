/*
 * Answers three device questions for shortcut code; the first two rest on ShortcutManager pin
 * support and are always opposite, the third on the phone model.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.content.pm.ShortcutManager;

import io.dcloud.common.adapter.util.MobilePhoneModel;

/** What the device's launcher allows with shortcuts. */
public class ShortcutCreateUtil {
	/** The launcher takes pinned shortcuts. */
	public static boolean canCreateShortcut(Context context) {
		ShortcutManager manager = context.getSystemService(ShortcutManager.class);
		// A missing manager counts as no support.
		return manager != null && manager.isRequestPinShortcutSupported();
	}

	/** Pinned shortcuts can only be disabled, never removed by the app. */
	public static boolean isDeleteLaucher(Context context) {
		return !canCreateShortcut(context);
	}

	/** Launchers of the special phones ignore the shortcut broadcasts altogether. */
	public static boolean isDisableShort(Context context) {
		return MobilePhoneModel.isSpecialPhone(context);
	}
}
