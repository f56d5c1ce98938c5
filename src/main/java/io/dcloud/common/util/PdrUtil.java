/*
 * Static helpers shared by the runtime: emptiness and equality checks, URL encoding, lenient
 * integer parsing and default document paths, none of which keep state.
 */
package io.dcloud.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PdrUtil {

	/** null, and empty text, arrays, maps and JSON count as empty. */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof String) {
			return ((String) o).length() == 0;
		}
		if (o instanceof byte[]) {
			return ((byte[]) o).length == 0;
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		if (o instanceof JSONArray) {
			return ((JSONArray) o).length() == 0;
		}
		if (o instanceof JSONObject) {
			return ((JSONObject) o).length() == 0;
		}
		return false;
	}

	/**
	 * Null-safe: two nulls count as equal, and a null never equals a non-null string.
	 */
	public static boolean isEquals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static String encodeURL(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	public static int parseInt(String s, int def) {
		try {
			// A null string throws on trim and lands in the catch, as does text like "12a", so
			// both give def, while " 42 " gives 42.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** The app-relative path of a file in the app's private doc folder, named by time if unnamed. */
	public static String getDefaultPrivateDocPath(String fileName, String format) {
		// Example: with no name and format "png" the result is "_doc/<current millis>.png"; a name
		// ending in "/" gets the same timestamped file inside that folder, and any other name
		// comes back unchanged.
		if (isEmpty(fileName)) {
			return "_doc/" + System.currentTimeMillis() + "." + format;
		}
		return fileName.endsWith("/") ? fileName + System.currentTimeMillis() + "." + format : fileName;
	}
}
