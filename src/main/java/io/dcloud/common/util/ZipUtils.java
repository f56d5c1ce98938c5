/*
 * Adds a trailing slash to the folder when it is missing, then hands the unpack to the
 * stream-download ZipUtils.
 */
package io.dcloud.common.util;

import java.io.File;
import java.io.IOException;

public class ZipUtils {
	/** Unpacks the zip into the folder, keeping its paths. */
	public static void upZipFile(File zip, String folder) throws IOException {
		io.dcloud.streamdownload.utils.ZipUtils.unzip(zip, folder.endsWith("/") ? folder : folder + "/");
	}
}
