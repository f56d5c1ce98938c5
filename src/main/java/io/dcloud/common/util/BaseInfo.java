/*
 * Static state read across the runtime: paths set by DeviceInfo.initPath, the version and channel
 * set by parseControl, and the build mode, read from meta-data on every query. Mode checks compare
 * the exact meta-data text. Test marks live in the "pdr" preference bundle under <appid>_test_app,
 * and checkTestOpenFile looks for .test_open in the data root.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.HashMap;

import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.encryption.Decryptor;

/**
 * The build's control data (read from the manifest's meta-data), the data paths and the
 * test-variant records of apps.
 */
public class BaseInfo {
	public static final String APP_WWW_FS_DIR = "www/";
	public static final String sConfigXML = "manifest.json";
	public static String sBaseFsAppsPath = null;
	public static String sBaseWap2AppTemplatePath = null;
	public static String sBaseVersion = "";
	public static String sChannel = "";
	/** appid -> "__am=t" for the apps whose test variant is installed or asked for. */
	public static HashMap<String, String> sAppIsTests = new HashMap<String, String>();
	/** Set by the runtime while an app's launch page holds the screen. */
	public static boolean sLoadingLaunchePage = false;

	private static final String[] LAUNCH_TYPES = {"default", "stream", "shortcut", "push", "barcode", "myapp", "scheme"};

	/** Reads the build's control values: version, channel and mode. */
	public static void parseControl(String controlData, String appid) {
		Context context = AndroidResources.sContext;
		try {
			// versionName of this package; a lookup failure leaves an empty version rather than
			// null.
			sBaseVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			sBaseVersion = "";
		}
		String channel = AndroidResources.getMetaValue("StreamApp_Channel");
		// A missing StreamApp_Channel value becomes the empty string, so urls carry channel= with
		// no value.
		sChannel = channel == null ? "" : channel;
	}

	private static String mode() {
		// String.valueOf turns a missing value into "null", which matches none of the modes below.
		return String.valueOf(AndroidResources.getMetaValue("StreamApp_Mode"));
	}

	/** The stream-app launcher build (as opposed to the plain runtime or the SDK). */
	public static boolean isStreamApp(Context context) {
		return "streamapp".equals(mode());
	}

	public static boolean isBase(Context context) {
		return "base".equals(mode());
	}

	public static boolean isStreamSDK() {
		return "sdk".equals(mode());
	}

	public static boolean isForQihooHelper(Context context) {
		return "true".equals(AndroidResources.getMetaValue("StreamApp_ForHelper"));
	}

	public static boolean useStreamAppStatistic(Context context) {
		return "true".equals(AndroidResources.getMetaValue("StreamApp_Statistics"));
	}

	public static boolean isLoadingLaunchePage() {
		return sLoadingLaunchePage;
	}

	/** wap2app apps wrap a web site; their ids carry this prefix. */
	public static boolean isWap2AppAppid(String appid) {
		// The prefix match is case-sensitive, and null gives false.
		return appid != null && appid.startsWith("__W2A__");
	}

	/** The launch source named by the intent's __start_from__ number. */
	public static String getLaunchType(Intent intent) {
		int from = intent == null ? 0 : intent.getIntExtra("__start_from__", 0);
		// Index 0, a number out of range and a null intent all give "default"; for example, 2
		// gives "shortcut" and 7 gives "default".
		return from > 0 && from < LAUNCH_TYPES.length ? LAUNCH_TYPES[from] : LAUNCH_TYPES[0];
	}

	public static String getLauncherData(String appid) {
		return sChannel;
	}

	/** The class name of the launcher activity, which opens apps. */
	public static String getRunningActivity(Context context) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Falls back to the fixed class name when the package has no launcher intent, or its
		// intent names no component.
		return launch != null && launch.getComponent() != null ? launch.getComponent().getClassName()
				: "io.dcloud.appstream.StreamAppMainActivity";
	}

	public static String handleEncryption(Context context, byte[] data) {
		return Decryptor.decrypt(context, data);
	}

	/**
	 * An app whose test variant is installed or asked for is marked in the "pdr" bundle. The mark
	 * outlives the app's folder (a variant switch deletes it more than once) and goes with the
	 * app's data (AppidUtils.clearData) when the app is removed.
	 */
	public static boolean checkAppIsTest(String appid) {
		// Only the presence of a value is checked, not what it says.
		return PlatformUtil.getBundleData("pdr", appid + "_test_app") != null;
	}

	public static void createAppTestFile(String appid) {
		PlatformUtil.setBundleData("pdr", appid + "_test_app", "__am=t");
	}

	/** A device set up for testing opens every app in its test variant. */
	public static boolean checkTestOpenFile() {
		// Reads sBaseFsRootPath, so DeviceInfo.initPath must have run first.
		return new File(DeviceInfo.sBaseFsRootPath + ".test_open").exists();
	}
}
