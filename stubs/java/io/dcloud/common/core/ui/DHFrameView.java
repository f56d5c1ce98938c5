package io.dcloud.common.core.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;

/*
 * Stand-in for the web-app runtime (not part of this project): one page of an app. There is no
 * renderer: its main view names the page, and its webview records the scripts run in it.
 */
public class DHFrameView implements IFrameView {
	private final IApp app;
	private final View mainView;
	private final IWebview webview;

	public DHFrameView(IApp app, View mainView, String url) {
		this.app = app;
		this.mainView = mainView;
		this.webview = new Page(url);
	}

	@Override
	public IApp obtainApp() {
		return app;
	}

	@Override
	public View obtainMainView() {
		return mainView;
	}

	@Override
	public IWebview obtainWebView() {
		return webview;
	}

	private class Page implements IWebview {
		private final String url;
		private final List<String> scripts = new ArrayList<String>();
		private final List<IWebviewStateListener> listeners = new ArrayList<IWebviewStateListener>();

		Page(String url) {
			this.url = url;
		}

		@Override
		public Context getContext() {
			return mainView.getContext();
		}

		@Override
		public Activity getActivity() {
			return app.getActivity();
		}

		@Override
		public IApp obtainApp() {
			return app;
		}

		@Override
		public IFrameView obtainFrameView() {
			return DHFrameView.this;
		}

		/** The scripts run in the page, in order. */
		@Override
		public Object obtainWebview() {
			return scripts;
		}

		@Override
		public String obtainFullUrl() {
			return url;
		}

		@Override
		public int getFixBottom() {
			return 0;
		}

		@Override
		public void addStateListener(IWebviewStateListener listener) {
			listeners.add(listener);
		}

		/** Nothing to load: the listeners hear the progress (type 3) reach 100 at once. */
		@Override
		public void reload() {
			for (IWebviewStateListener l : new ArrayList<IWebviewStateListener>(listeners)) {
				l.onCallBack(3, 100);
			}
		}

		@Override
		public void executeScript(String script) {
			scripts.add(script);
		}
	}
}
