package io.dcloud.common.core.ui;

import android.view.View;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.adapter.ui.AdaContainerFrameItem;

/*
 * Stand-in for the web-app runtime (not part of this project): the root view of one running app,
 * holding its one page. The title bar reaches lastFrameView and getDisplayWebviewCount by name.
 */
public class DHAppRootView extends AdaContainerFrameItem implements IWebAppRootView {
	private final DHFrameView frame;

	public DHAppRootView(IApp app, View mainView, String url) {
		frame = new DHFrameView(app, mainView, url);
	}

	public DHFrameView lastFrameView() {
		return frame;
	}

	public int getDisplayWebviewCount() {
		return 1;
	}

	@Override
	public boolean didCloseSplash() {
		return true;
	}

	@Override
	public View obtainMainView() {
		return frame.obtainMainView();
	}

	@Override
	public void onRootViewGlobalLayout(View mContentView) {
	}

	@Override
	public void onAppStart(IApp app) {
	}

	@Override
	public void onAppStop(IApp app) {
	}

	@Override
	public void onAppActive(IApp app) {
	}

	@Override
	public void onAppUnActive(IApp app) {
	}

	@Override
	public IFrameView findFrameViewB(IFrameView oldFV) {
		return null;
	}
}
