/*
 * Builds one launch intent per app, then either asks ShortcutManager for a pinned shortcut or,
 * where pinning is unsupported, sends the launcher install broadcast. The "pdr" bundle records
 * each shortcut under its name and flags its appid. Create writes both keys, remove clears both,
 * and hasShortcut reads the name key. Update and remove rebuild the same intent and id so the
 * launcher can match them.
 */
package io.dcloud.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import io.dcloud.common.adapter.util.PlatformUtil;

/**
 * Home-screen shortcuts of stream apps. A shortcut opens className with the app's id; each one
 * made is recorded in the "pdr" bundle so that it is made once.
 */
public class ShortCutUtil {
	/** Set by the SDK build: the activity and extras that its shortcuts open. */
	public static String activityNameSDK = null;
	/**
	 * When set, each pair becomes a string extra after the fixed ones, so a clashing key such as
	 * appid overrides the fixed value.
	 */
	public static HashMap<String, String> extraProSDK = null;

	/**
	 * Prefix of the bundle key that records a shortcut by its display name; the value stored is
	 * the appid.
	 */
	private static final String RECORD = "short_cut_name_";

	/**
	 * Create, update and remove all rebuild this same intent, so they agree on target and extras;
	 * activityNameSDK, when set, takes the place of className.
	 */
	private static Intent launchIntent(Context context, String appid, String className) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(context.getPackageName(), activityNameSDK != null ? activityNameSDK : className);
		intent.putExtra("appid", appid);
		intent.putExtra("from_short_cut_start", true);
		intent.putExtra("short_cut_appid", appid);
		intent.setData(Uri.parse("streamapp://" + appid));
		if (extraProSDK != null) {
			for (Map.Entry<String, String> e : extraProSDK.entrySet()) {
				intent.putExtra(e.getKey(), e.getValue());
			}
		}
		return intent;
	}

	public static boolean hasShortcut(Context context, String name) {
		return PlatformUtil.getOrCreateBundle("pdr").contains(RECORD + name);
	}

	public static boolean createShortcutToDeskTop(Context context, String appid, String name, Bitmap icon,
			String className, JSONObject extra, boolean noRepeat) {
		return createShortcutToDeskTop(context, appid, name, icon, className, extra, noRepeat, false);
	}

	/** Asks the launcher for a pinned shortcut, or sends the install broadcast where pinning is missing. */
	public static boolean createShortcutToDeskTop(Context context, String appid, String name, Bitmap icon,
			String className, JSONObject extra, boolean noRepeat, boolean toast) {
		// With noRepeat, a name already recorded stops the call before any request, and false
		// tells the caller that nothing was attempted.
		if (noRepeat && hasShortcut(context, name)) {
			return false;
		}
		Intent launch = launchIntent(context, appid, className);
		ShortcutManager manager = context.getSystemService(ShortcutManager.class);
		if (manager != null && manager.isRequestPinShortcutSupported()) {
			// The shortcut id is the appid, which updateShortcutFromDeskTop and
			// removeShortcutFromDeskTop use to find the shortcut again.
			ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, appid).setShortLabel(name).setIntent(launch);
			if (icon != null) {
				builder.setIcon(Icon.createWithBitmap(icon));
			}
			// This only asks the launcher; the user may still decline, and no callback is
			// registered to learn the outcome.
			manager.requestPinShortcut(builder.build(), null);
		} else {
			Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			install.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
			install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
			install.putExtra("duplicate", false);
			if (icon != null) {
				install.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
			}
			context.sendBroadcast(install);
		}
		// The record is written as soon as the request or broadcast is sent, so a later noRepeat
		// call returns false for this name.
		SharedPreferences.Editor editor = PlatformUtil.getOrCreateBundle("pdr").edit();
		editor.putString(RECORD + name, appid).putBoolean(appid + "_created_shortcut", true).commit();
		if (toast) {
			runShortCutToast(context);
		}
		return true;
	}

	public static void updateShortcutFromDeskTop(Context context, String appid, String name, Bitmap icon, String className) {
		ShortcutManager manager = context.getSystemService(ShortcutManager.class);
		// Without an icon nothing is updated; updateShortcuts only changes shortcuts the manager
		// already holds under this appid.
		if (manager != null && icon != null) {
			manager.updateShortcuts(Collections.singletonList(new ShortcutInfo.Builder(context, appid).setShortLabel(name)
					.setIcon(Icon.createWithBitmap(icon)).setIntent(launchIntent(context, appid, className)).build()));
		}
	}

	public static void removeShortcutFromDeskTop(Context context, String appid, String name, String className, JSONObject extra) {
		ShortcutManager manager = context.getSystemService(ShortcutManager.class);
		if (manager != null) {
			// Both removal routes run because nothing records which route created the shortcut:
			// pinned ones can only be disabled, broadcast ones need the uninstall broadcast.
			manager.disableShortcuts(Collections.singletonList(appid));
		}
		Intent uninstall = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		uninstall.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		uninstall.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent(context, appid, className));
		context.sendBroadcast(uninstall);
		// Clearing both keys lets a later noRepeat create run again for this name.
		PlatformUtil.getOrCreateBundle("pdr").edit().remove(RECORD + name).remove(appid + "_created_shortcut").commit();
	}

	public static void runShortCutToast(Context context) {
		Toast.makeText(context.getApplicationContext(), "已创建桌面快捷方式", Toast.LENGTH_SHORT).show();
	}

	/** Asks the user to allow shortcuts in the launcher's settings, then makes the shortcut. */
	public static void showSettingsDialog(final Context context, final String appid, final String name,
			final String className, final Bitmap icon) {
		DialogUtil.initDialogTheme(context).setMessage("如未能创建桌面快捷方式，请在系统设置中允许本应用创建快捷方式")
				.setPositiveButton("创建", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (createShortcutToDeskTop(context, appid, name, icon, className, null, true)) {
							runShortCutToast(context);
						}
					}
				}).setNegativeButton("取消", null).show();
	}
}
