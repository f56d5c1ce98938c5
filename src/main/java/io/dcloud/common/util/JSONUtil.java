/*
 * Null-tolerant wrappers over org.json: a null object, unparsable text or a missing key gives null
 * for strings and arrays and 0 for ints.
 */
package io.dcloud.common.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON reads that answer null (or 0) instead of throwing. */
public class JSONUtil {
	public static JSONObject createJSONObject(String s) {
		try {
			return new JSONObject(s);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getString(JSONObject json, String key) {
		// isNull also catches an explicit JSON null, which optString would otherwise return as the
		// text "null"; non-string values come back as text.
		return json == null || json.isNull(key) ? null : json.optString(key, null);
	}

	public static String getString(JSONArray array, int index) {
		try {
			// An index outside the array throws here and gives null.
			return array.getString(index);
		} catch (JSONException e) {
			return null;
		}
	}

	public static int getInt(JSONObject json, String key) {
		return json == null ? 0 : json.optInt(key);
	}

	public static JSONArray getJSONArray(JSONObject json, String key) {
		return json == null ? null : json.optJSONArray(key);
	}
}
