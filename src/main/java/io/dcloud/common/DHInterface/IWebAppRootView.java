/*
 * Root view of a web app, told when the app starts, stops or changes activity, with splash state
 * and layout callbacks.
 */
package io.dcloud.common.DHInterface;

import android.view.View;

public interface IWebAppRootView {
	boolean didCloseSplash();
	View obtainMainView();
	void  onRootViewGlobalLayout(View mContentView);
	void  onAppStart(IApp app);
	void  onAppStop(IApp app);
	void  onAppActive(IApp app);
	void  onAppUnActive(IApp app);
	IFrameView findFrameViewB(IFrameView oldFV);
}
