package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Intent;

/*
 * Stand-in for the web-app runtime (not part of this project): the host that renders stream
 * apps' pages and runs their modules. It does only the host's part that the project's modules need.
 */
public interface IApp {
	interface IAppStatusListener {
		void onStart();

		boolean onStop();

		String onStoped(boolean inject, String nextAppid);

		void onPause(IApp pauseApp, IApp resumeApp);
	}

	String obtainAppId();

	String obtainAppName();

	String obtainAppVersionName();

	/** 3 while the app runs. */
	int obtainAppStatus();

	Intent obtainWebAppIntent();

	Activity getActivity();

	/** 0: screen height, 1: screen width (negative values are not used). */
	int getInt(int which);

	IWebAppRootView obtainWebAppRootView();

	void setIAppStatusListener(IAppStatusListener listener);

	/** A path as the page names it, made absolute against the page's url within the app's folder. */
	String convert2AbsFullPath(String pageUrl, String path);

	/** An absolute path inside the app's folder, made app-relative. */
	String convert2RelPath(String absPath);

	void showSplash();

	void applySmartUpdate();

	void applyMani();
}
