/*
 * Strips the __extras__ extra from a launch intent in place.
 */
package io.dcloud.common.constant;

import android.content.Intent;

public class IntentConst {
	/** Removes the start arguments that a page handed to the app. */
	public static void removeArgs(Intent intent, String appid) {
		intent.removeExtra("__extras__");
	}
}
