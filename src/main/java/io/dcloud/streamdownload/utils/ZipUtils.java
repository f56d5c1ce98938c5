/*
 * Extracts a zip archive into a folder. Each entry is resolved against the folder's canonical
 * path, and any entry that resolves outside the folder is refused. File contents are copied
 * through one 8 KB buffer that all entries share.
 */
package io.dcloud.streamdownload.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipUtils {
	/** Unpacks each entry under folder; an entry that would land outside it is refused. */
	public static void unzip(File zip, String folder) throws ZipException, IOException {
		// The folder is made canonical so that both sides of the containment check are resolved
		// the same way, including ".." and symbolic links.
		File root = new File(folder).getCanonicalFile();
		ZipFile zipFile = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			byte[] buffer = new byte[8192];
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(root, entry.getName()).getCanonicalFile();
				// The trailing separator stops a sibling from passing a bare prefix test: with
				// root /a/www, entry ../wwwx/f resolves to /a/wwwx/f, which starts with "/a/www"
				// but not with "/a/www/". An entry that resolves to the root itself also fails.
				if (!out.getPath().startsWith(root.getPath() + File.separator)) {
					// Entries extracted before the refused one stay on disk.
					throw new ZipException("entry outside the folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parent folders are created here because an archive can list a file without
				// listing its directory entry first.
				out.getParentFile().mkdirs();
				InputStream in = zipFile.getInputStream(entry);
				FileOutputStream fos = new FileOutputStream(out);
				try {
					int n;
					while ((n = in.read(buffer)) != -1) {
						fos.write(buffer, 0, n);
					}
				} finally {
					// Both streams are closed even when a read or write throws.
					fos.close();
					in.close();
				}
			}
		} finally {
			zipFile.close();
		}
	}
}
