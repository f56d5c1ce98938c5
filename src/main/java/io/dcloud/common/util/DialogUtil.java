/*
 * Returns an AlertDialog.Builder bound to the context with the platform's DeviceDefault light
 * alert theme, so dialogs follow the device's look.
 */
package io.dcloud.common.util;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtil {
	/** A dialog builder in the device's light dialog theme. */
	public static AlertDialog.Builder initDialogTheme(Context context) {
		return new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
	}
}
