/*
 * initPath fixes the data root under the app's files directory. It then publishes that root, and
 * the apps/ and template paths built from it, into StringConst, BaseInfo and StorageUtils; those
 * fields stay null until it runs.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.os.Build;

import java.io.File;

import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.StorageUtils;

/**
 * The device's data root: one folder that holds apps/, splash/ and the list files.
 */
public class DeviceInfo {
	public static String sBaseFsRootPath = null;
	/** true when the data lives in the app's own storage rather than on the SD card. */
	public static boolean isSwitchDirectory = true;
	public static int sDeviceSdkVer = Build.VERSION.SDK_INT;

	public static void initPath(Context context) {
		// The trailing slash lets every other path be made by plain concatenation, for example
		// root + "apps/".
		sBaseFsRootPath = new File(context.getFilesDir(), "streamapp").getAbsolutePath() + "/";
		new File(sBaseFsRootPath + "apps/").mkdirs();
		StringConst.STREAMAPP_KEY_ROOTPATH = sBaseFsRootPath;
		BaseInfo.sBaseFsAppsPath = sBaseFsRootPath + "apps/";
		BaseInfo.sBaseWap2AppTemplatePath = BaseInfo.sBaseFsAppsPath + "wap2app__template";
		StorageUtils.initFILE_ROOT();
	}
}
