package io.dcloud.sdk.traffic;

import android.util.Log;

import org.json.JSONArray;

import io.dcloud.appstream.js.BaseTrafficFree;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

/**
 * Stand-in for a carrier's free-traffic module (an outside service that the setting
 * StreamApp_TrafficFree names). No carrier is reached: every request is answered "not granted"
 * on the callback id that the call's first argument names.
 */
public class CarrierTrafficFree extends BaseTrafficFree {
	private static void notGranted(IWebview webview, JSONArray args) {
		JSUtil.excCallbackError(webview, args.optString(0), "{code:-1,message:'not granted'}", true);
	}

	@Override
	public void checkTrafficFreeInterface() {
		Log.i("CarrierTrafficFree", "no carrier interface");
	}

	@Override
	public void freetrafficRequest(IWebview webview, JSONArray args) {
		notGranted(webview, args);
	}

	@Override
	public void freetrafficBind(IWebview webview, JSONArray args) {
		notGranted(webview, args);
	}

	@Override
	public void freetrafficRelease(IWebview webview, JSONArray args) {
		notGranted(webview, args);
	}

	@Override
	public void freetrafficInfo(IWebview webview, JSONArray args) {
		notGranted(webview, args);
	}

	@Override
	public boolean freetrafficIsValid(IWebview webview, JSONArray args) {
		return false;
	}
}
