package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONArray;

/*
 * Stand-in for the web-app runtime (not part of this project): the host that renders stream
 * apps' pages and runs their modules. It does only the host's part that the project's modules need.
 * A feature's action is its public method of that name taking the calling page and the call's
 * arguments.
 */
public class StandardFeature {
	protected AbsMgr mFeatureMgr;

	public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
	}

	/** Called by the runtime's feature manager once, when it makes the feature. */
	public void init(AbsMgr featureMgr) {
		mFeatureMgr = featureMgr;
	}

	/** Runs the action as a page's call does; answers what it returns (null for none). */
	public Object execute(IWebview webview, String action, JSONArray args) throws Exception {
		try {
			return getClass().getMethod(action, IWebview.class, JSONArray.class).invoke(this, webview, args);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}
}
