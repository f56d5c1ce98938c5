/*
 * Callback for a fetch: onResult with the list, or onFailure with a code and a description.
 */
package io.dcloud.callinterface;

import java.util.ArrayList;

import io.dcloud.bean.StreamAppInfo;

/** The answer of StreamAppService.fetchAppsInfo. */
public interface OnGetAppInfoListener {
	void onResult(ArrayList<StreamAppInfo> apps);

	void onFailure(int code, String desc);
}
