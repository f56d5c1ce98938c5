/*
 * Abstract contract for free-traffic modules. Each call from a page gets that page's webview and
 * its JSON arguments, and subclasses do the carrier's work.
 */
package io.dcloud.appstream.js;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;

/**
 * A carrier's free-traffic module: pages ask it for free data traffic for the app. Modules are
 * outside services that the app's setting names.
 */
public abstract class BaseTrafficFree {
	/** Checks that the carrier's interface can be reached. */
	public abstract void checkTrafficFreeInterface();

	public abstract void freetrafficRequest(IWebview webview, JSONArray args);

	public abstract void freetrafficBind(IWebview webview, JSONArray args);

	public abstract void freetrafficRelease(IWebview webview, JSONArray args);

	public abstract void freetrafficInfo(IWebview webview, JSONArray args);

	/**
	 * The one call that answers at once, as a boolean.
	 */
	public abstract boolean freetrafficIsValid(IWebview webview, JSONArray args);
}
