package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

/*
 * Stand-in for the web-app runtime (not part of this project): the host that renders stream
 * apps' pages and runs their modules. It does only the host's part that the project's modules need.
 */
public interface IWebview {
	Context getContext();

	Activity getActivity();

	IApp obtainApp();

	IFrameView obtainFrameView();

	/** The page's renderer; without one, the page's own record. */
	Object obtainWebview();

	String obtainFullUrl();

	int getFixBottom();

	void addStateListener(IWebviewStateListener listener);

	void reload();

	/** Runs script in the page. */
	void executeScript(String script);
}
