/*
 * Resolves the server settings on every call: a non-empty system property wins, then the manifest
 * meta-data, then the empty string, so callers never get null. canChangeHost and changeHost move a
 * url from the main server to the backup host by swapping its base prefix.
 */
package io.dcloud.common.constant;

import io.dcloud.common.adapter.util.AndroidResources;

/**
 * The data root and the stream-app server's address. The address is the manifest's
 * StreamApp_Server meta-data; the system property streamapp.server overrides it for runs and
 * tests. StreamApp_BackupServer (or streamapp.backup) names a second host to retry on.
 */
public class StringConst {
	/**
	 * Set by DeviceInfo.initPath, and null until then.
	 */
	public static String STREAMAPP_KEY_ROOTPATH = null;

	private static String setting(String property, String meta) {
		String value = System.getProperty(property);
		if (value == null || value.length() == 0) {
			value = AndroidResources.getMetaValue(meta);
		}
		return value == null ? "" : value;
	}

	public static String STREAMAPP_KEY_BASESERVICEURL() {
		return setting("streamapp.server", "StreamApp_Server");
	}

	private static String backupHost() {
		return setting("streamapp.backup", "StreamApp_BackupServer");
	}

	/** True for a url on the main server while a backup host is set. */
	public static boolean canChangeHost(String url) {
		String base = STREAMAPP_KEY_BASESERVICEURL();
		// Either setting being empty gives false; call changeHost only after this answers true,
		// since changeHost cuts off the base's length without checking the prefix.
		return url != null && base.length() > 0 && backupHost().length() > 0 && url.startsWith(base);
	}

	public static String changeHost(String url) {
		// Example: with base "A/" and backup "B/", the url "A/v2/x" becomes "B/v2/x".
		return backupHost() + url.substring(STREAMAPP_KEY_BASESERVICEURL().length());
	}
}
