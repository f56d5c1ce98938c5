/*
 * Declares the update steps for a running app, and parses the server's answer to a check into
 * SmartUpdateCallbackParams.
 */
package io.dcloud.common.DHInterface;

import org.json.JSONObject;

/** The smart update of a running stream app: check, download, apply. */
public interface ISmartUpdate {
	void checkUpdate();

	void update(SmartUpdateCallbackParams cbp);

	void reload();

	/** The server's answer to an update check. */
	class SmartUpdateCallbackParams {
		public boolean needUpdate;
		/** 1 later, 2 apply and reload, 3 apply and re-read the manifest, else ask. */
		public int mode;
		/** 0 whole package (.wgt), else changed files only (.wgtu). */
		public int type;
		public String url;
		public String splash_url;
		public String wap2app_url;
		public String icon_url;
		public String oldVersion;
		public String updateVersion;

		public SmartUpdateCallbackParams(String answer) {
			JSONObject json;
			// Null or malformed text becomes an empty object, so every field takes its default: no
			// update, mode and type 0, strings null.
			try {
				json = new JSONObject(answer);
			} catch (Exception e) {
				json = new JSONObject();
			}
			// Only a status of exactly 1 means an update; a missing status counts as none.
			needUpdate = json.optInt("status", 0) == 1;
			mode = json.optInt("mode", 0);
			type = json.optInt("type", 0);
			url = json.optString("url", null);
			splash_url = json.optString("splash_url", null);
			wap2app_url = json.optString("wap2app_url", null);
			icon_url = json.optString("icon_url", null);
			oldVersion = json.optString("old_version", null);
			updateVersion = json.optString("version", null);
		}
	}
}
