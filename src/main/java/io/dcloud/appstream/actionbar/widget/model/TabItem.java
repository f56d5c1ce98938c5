/*
 * Holds one tab's state in private fields with plain getters and setters and no checks. The title
 * and menu are kept as JSON text. All fields start null except visibility.
 */
package io.dcloud.appstream.actionbar.widget.model;

import android.view.View;

import io.dcloud.common.DHInterface.IWebview;

/** One tab of the title bar: a running app, and what its page set on the bar. */
public class TabItem {
	private String appId;
	private String title;
	private String titleJson;
	private String menuJson;
	private IWebview webview;
	private String callbackId;
	/**
	 * A new tab shows until something sets another visibility.
	 */
	private int visibility = View.VISIBLE;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitleJson() {
		return titleJson;
	}

	public void setTitleJson(String titleJson) {
		this.titleJson = titleJson;
	}

	public String getMenuJson() {
		return menuJson;
	}

	public void setMenuJson(String menuJson) {
		this.menuJson = menuJson;
	}

	public IWebview getWebview() {
		return webview;
	}

	public void setWebview(IWebview webview) {
		this.webview = webview;
	}

	public String getCallbackId() {
		return callbackId;
	}

	public void setCallbackId(String callbackId) {
		this.callbackId = callbackId;
	}

	public int getVisibility() {
		return visibility;
	}

	public void setVisibility(int visibility) {
		this.visibility = visibility;
	}
}
