/*
 * Static file helpers that keep no state: existence checks, creating a file along with its parent
 * folders, copying with or without overwrite, and deletion. Deletion hands files and folders alike
 * to StorageUtils.delete. Every method takes plain paths or File objects, so calls may come in any
 * order.
 */
package io.dcloud.common.adapter.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import io.dcloud.streamdownload.utils.StorageUtils;

/** File operations of the runtime. */
public class DHFile {

	public static boolean isExist(String path) {
		// A null path answers false before it reaches the File constructor.
		return path != null && new File(path).exists();
	}

	public static File createFileHandler(String path) {
		return new File(path);
	}

	/** Creates the file and its folders; an IOException when it can't be made. */
	public static boolean createNewFile(File file) throws IOException {
		File parent = file.getParentFile();
		if (parent != null) {
			// The result of mkdirs is ignored; if the folders can't be made, createNewFile below
			// throws the IOException instead.
			parent.mkdirs();
		}
		// createNewFile answers false when the file already existed, and the exists() check turns
		// that case into true, so true means the file is present afterwards.
		return file.createNewFile() || file.exists();
	}

	public static void copyFile(String from, String to) throws IOException {
		copyFile(from, to, true, false);
	}

	/** Copies a file (making the target's folders); with overwrite false an existing target stays. False when nothing was copied. */
	public static boolean copyFile(String from, String to, boolean overwrite, boolean makeDirs) {
		File src = new File(from), dst = new File(to);
		// A missing or directory source, or an existing target while overwrite is false, stops
		// here before any folder is made.
		if (!src.isFile() || (dst.exists() && !overwrite)) {
			return false;
		}
		if (dst.getParentFile() != null) {
			dst.getParentFile().mkdirs();
		}
		try {
			// REPLACE_EXISTING is needed because an existing target only gets this far when
			// overwrite allows it; without the option Files.copy would throw
			// FileAlreadyExistsException and the method would answer false.
			Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean deleteFile(String path) {
		return delete(path);
	}

	/** Deletes a file or a whole folder. */
	public static boolean delete(String path) {
		return path != null && StorageUtils.delete(new File(path));
	}
}
