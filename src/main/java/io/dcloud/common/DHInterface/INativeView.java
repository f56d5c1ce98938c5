/*
 * Describes a native view that the framework positions and queries: its style left and width,
 * inner height, dock and status-bar flags, ids, JSON form and the backing Android View.
 */
package io.dcloud.common.DHInterface;

import android.view.View;

import org.json.JSONObject;

public interface INativeView {

	public abstract int getStyleLeft();

void setStyleLeft(int styleLeft);

	public abstract int getStyleWidth();
	public abstract boolean isAnimate();
	public abstract void setWebAnimationRuning(boolean animating);
	public abstract void setNativeShowType(boolean type);

	public abstract String getViewId();

	public abstract String getViewUUId();

	public abstract JSONObject toJSON();
	public abstract int getInnerHeight();

	public abstract boolean isDock();
	public abstract boolean isStatusBar();

	public abstract View obtanMainView();
}
