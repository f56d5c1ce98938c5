package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

/*
 * Stand-in for the web-app runtime (not part of this project): the host that renders stream
 * apps' pages and runs their modules. It does only the host's part that the project's modules need.
 */
public class JSUtil {
	public static final int OK = 1;
	public static final int ERROR = 2;

	public static void execCallback(IWebview webview, String callbackId, Object message, int status, boolean isJson, boolean keepCallback) {
		webview.executeScript("callback('" + callbackId + "'," + status + "," + message + "," + keepCallback + ")");
	}

	public static void excCallbackSuccess(IWebview webview, String callbackId, String message) {
		execCallback(webview, callbackId, "'" + message + "'", OK, false, false);
	}

	public static void excCallbackError(IWebview webview, String callbackId, String message, boolean isJson) {
		execCallback(webview, callbackId, message, ERROR, isJson, false);
	}
}
