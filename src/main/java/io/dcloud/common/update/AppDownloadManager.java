package io.dcloud.common.update;

import android.app.Activity;
import android.content.BroadcastReceiver;

import io.dcloud.common.DHInterface.ISysEventListener;

public class AppDownloadManager {
	String appId;
	boolean downloading;
	BroadcastReceiver downloadReceiver;

	Activity getActivity() {
		return null;
	}

	void retryDownload() {
	}

	void onWap2AppSrcReady(AppDownloadManager manager) {
	}

	void smartUpdate() {
	}

	void callSysEventListener(ISysEventListener.SysEventType type, Object args) {
	}
}
