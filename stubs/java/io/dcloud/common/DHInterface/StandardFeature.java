package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

/*
 * Stand-in for the web-app runtime (not part of this project): the host that renders stream
 * apps' pages and runs their modules. It does only the host's part that the project's modules need.
 */
public class StandardFeature {
	protected AbsMgr mFeatureMgr;

	public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
	}
}
