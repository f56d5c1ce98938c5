package io.dcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import io.dcloud.appstream.WebAppSmartUpdater;
import io.dcloud.appstream.actionbar.widget.RootLayout;
import io.dcloud.appstream.actionbar.widget.TitleBarLayout;
import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IActivityHandler;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.core.ui.DHAppRootView;
import io.dcloud.common.update.AppDownloadManager;
import io.dcloud.common.update.UpdateCommands;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

/*
 * Stand-in for the web-app runtime (not part of this project): the host that renders stream
 * apps' pages and runs their modules. It does only the host's part that the project's modules need.
 * One activity per process runs every started app (as a singleTask activity would): its screen is
 * the project's TitleBarLayout above the shown app's content, which names the page it would load.
 */
public class WebAppActivity extends Activity implements IActivityHandler {
	private static WebAppActivity sRunning;
	/** The running apps, the one shown last. */
	private final LinkedHashMap<String, App> apps = new LinkedHashMap<String, App>();
	private TitleBarLayout titleBar;
	private FrameLayout content;
	private ProgressBar progressView;

	public static AlertDialog showDownloadDialog(String message, DialogInterface.OnClickListener listener) {
		if (sRunning == null || sRunning.isFinishing()) {
			return null;
		}
		return new AlertDialog.Builder(sRunning).setTitle("下载失败").setMessage(message).setPositiveButton("重试", listener)
				.setNegativeButton("取消", listener).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (sRunning != null && sRunning.getApplication() == getApplication() && !sRunning.isFinishing()) {
			// The runtime already runs in this process: the start reaches it as a new intent.
			sRunning.onNewIntent(getIntent());
			finish();
			return;
		}
		sRunning = this;
		// The adapters the runtime shares with the launcher: context, meta-data, data root.
		AndroidResources.initAndroidResources(this);
		DeviceInfo.initPath(this);
		EntryProxy.getInstnace().setCoreHandler(new ICore() {
			@Override
			public Object dispatchEvent(IMgr.MgrType type, int event, Object args) {
				// The window manager's event 20 closes the app named.
				if (type == IMgr.MgrType.WindowMgr && event == 20) {
					closeApp((String) args);
				}
				return null;
			}
		});
		RootLayout root = new RootLayout(this);
		titleBar = new TitleBarLayout(this);
		root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		content = new FrameLayout(this);
		root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(root);
		startApp(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		startApp(intent);
	}

	@Override
	protected void onDestroy() {
		if (sRunning == this) {
			sRunning = null;
		}
		super.onDestroy();
	}

	private void startApp(Intent intent) {
		String appid = intent.getStringExtra("appid");
		if (appid == null) {
			return;
		}
		App app = apps.get(appid);
		if (app == null) {
			app = new App(appid, intent);
			apps.put(appid, app);
			content.addView(app.rootView.obtainMainView());
			titleBar.setTitleData(app);
		}
		// The launcher's splash start comes before the app's files; its first other start reads them.
		if (!app.read && !intent.getBooleanExtra("has_stream_splash", false)) {
			app.read = true;
			app.readManifest();
			titleBar.setTitleData(app);
			WebAppSmartUpdater updater = new WebAppSmartUpdater(app);
			if (BaseInfo.isWap2AppAppid(appid) && !StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid), appid)) {
				// A wap2app app's rest package comes first; its manager checks the smart update then.
				new AppDownloadManager(app, updater, sysEventListener).download();
			} else {
				// The host checks a started app for a smart update.
				updater.checkUpdate();
			}
		}
		toFront(app);
	}

	private void toFront(App app) {
		apps.remove(app.id);
		apps.put(app.id, app);
		for (App a : apps.values()) {
			a.rootView.obtainMainView().setVisibility(a == app ? View.VISIBLE : View.GONE);
		}
		titleBar.setTitleData(app);
		titleBar.onAppChanged(app);
	}

	private void closeApp(String appid) {
		App app = apps.remove(appid);
		if (app == null) {
			return;
		}
		app.status = 0;
		content.removeView(app.rootView.obtainMainView());
		ArrayList<App> left = new ArrayList<App>(apps.values());
		App next = left.isEmpty() ? null : left.get(left.size() - 1);
		if (app.listener != null) {
			app.listener.onStoped(false, next == null ? null : next.id);
		}
		if (next == null) {
			finish();
		} else {
			toFront(next);
		}
	}

	/** A page of the app sets the bar's title, badge and menu, as a page's call does; returns the page. */
	public IWebview updateTitleBar(String appid, String titleJson, String menuJson, String callbackId) {
		IWebview page = apps.get(appid).rootView.lastFrameView().obtainWebView();
		titleBar.updateTabItem(appid, titleJson, menuJson, page, callbackId);
		return page;
	}

	public boolean isCanRefresh() {
		return progressView == null;
	}

	public void setProgressView() {
		progressView = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		content.addView(progressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** "tab_change": the app named comes to the front; "progress": a reload's progress, done at 100. */
	@Override
	public void updateParam(String key, Object value) {
		if ("tab_change".equals(key) && apps.containsKey(value)) {
			toFront(apps.get(value));
		} else if ("progress".equals(key) && progressView != null && ((Number) value).intValue() >= 100) {
			content.removeView(progressView);
			progressView = null;
		}
	}

	@Override
	public boolean isStreamAppMode() {
		return getIntent().getBooleanExtra("is_stream_app", false);
	}

	/** A running app: id, name and version from its www/manifest.json (the launcher's name without one). */
	private class App implements IApp {
		final String id;
		final Intent intent;
		final DHAppRootView rootView;
		String name, version;
		/** Whether the manifest was read at a start that is not the splash. */
		boolean read;
		int status = 3;
		IAppStatusListener listener;
		ImageView splash;

		App(String id, Intent intent) {
			this.id = id;
			this.intent = intent;
			name = intent.getStringExtra("__name__");
			readManifest();
			String page = intent.getBooleanExtra("__start_first_web__", false) ? intent.getStringExtra("__first_web_url__")
					: "apps/" + id + "/www/index.html";
			TextView text = new TextView(WebAppActivity.this);
			text.setText(page);
			rootView = new DHAppRootView(this, text, page.contains("://") ? page : "file://" + StringConst.STREAMAPP_KEY_ROOTPATH + page);
		}

		private String www() {
			return StringConst.STREAMAPP_KEY_ROOTPATH + "apps/" + id + "/www/";
		}

		private String doc() {
			return StringConst.STREAMAPP_KEY_ROOTPATH + "apps/" + id + "/doc/";
		}

		@Override
		public String obtainAppId() {
			return id;
		}

		@Override
		public String obtainAppName() {
			return name;
		}

		@Override
		public String obtainAppVersionName() {
			return version;
		}

		@Override
		public int obtainAppStatus() {
			return status;
		}

		@Override
		public Intent obtainWebAppIntent() {
			return intent;
		}

		@Override
		public Activity getActivity() {
			return WebAppActivity.this;
		}

		@Override
		public int getInt(int which) {
			return which == 0 ? getResources().getDisplayMetrics().heightPixels : getResources().getDisplayMetrics().widthPixels;
		}

		@Override
		public IWebAppRootView obtainWebAppRootView() {
			return rootView;
		}

		@Override
		public void setIAppStatusListener(IAppStatusListener listener) {
			this.listener = listener;
		}

		/** _www/ and _doc/ name the app's www and doc folders; other relative paths follow the page's folder. */
		@Override
		public String convert2AbsFullPath(String pageUrl, String path) {
			if (path == null || path.length() == 0 || path.contains("://") || path.startsWith("/")) {
				return path;
			}
			if (path.startsWith("_www/")) {
				return www() + path.substring(5);
			}
			if (path.startsWith("_doc/")) {
				return doc() + path.substring(5);
			}
			String base = pageUrl != null && pageUrl.startsWith("file://") ? pageUrl.substring(7) : www();
			return base.substring(0, base.lastIndexOf('/') + 1) + path;
		}

		@Override
		public String convert2RelPath(String absPath) {
			if (absPath.startsWith(www())) {
				return "_www/" + absPath.substring(www().length());
			}
			if (absPath.startsWith(doc())) {
				return "_doc/" + absPath.substring(doc().length());
			}
			return absPath;
		}

		/** The splash (the launcher's splash image of the app, on white) covers the app until its reload. */
		@Override
		public void showSplash() {
			splash = new ImageView(WebAppActivity.this);
			splash.setBackgroundColor(Color.WHITE);
			String file = StorageUtils.getAppSplashByAppid(id);
			if (file != null) {
				splash.setImageBitmap(BitmapFactory.decodeFile(file));
			}
			content.addView(splash);
		}

		/** A smart update's reload: the page loads again from the updated www, the splash goes. */
		@Override
		public void applySmartUpdate() {
			content.removeView(splash);
			splash = null;
			applyMani();
		}

		/** The manifest is read again; the bar shows its name while the app is shown. */
		@Override
		public void applyMani() {
			readManifest();
			if (rootView.obtainMainView().getVisibility() == View.VISIBLE) {
				titleBar.setTitleData(this);
			}
		}

		private void readManifest() {
			try {
				JSONObject m = new JSONObject(new String(Files.readAllBytes(new File(www() + "manifest.json").toPath()), "UTF-8"));
				name = m.optString("name", name);
				JSONObject v = m.optJSONObject("version");
				version = v != null ? v.optString("name") : m.optString("version");
			} catch (Exception e) {
			}
		}
	}

	/** The runtime's feature manager, made at the first page call. */
	private io.dcloud.common.core.FeatureMgr features;

	/** The app's page: its webview records the scripts run in it. */
	public IWebview page(String appid) {
		return apps.get(appid).rootView.lastFrameView().obtainWebView();
	}

	/** The app's page calls the feature's action with JSON arguments, as its script does; answers what the action returns. */
	public Object callFeature(String appid, String feature, String action, String args) throws Exception {
		if (features == null) {
			features = new io.dcloud.common.core.FeatureMgr(this);
		}
		return features.call(page(appid), feature, action, new org.json.JSONArray(args));
	}

	/** The runtime's window manager; the stand-in's records the events it gets. */
	public final AbsMgr windowMgr = new AbsMgr() {
	};
	/** The system events the runtime's listeners heard. */
	public final ArrayList<ISysEventListener.SysEventType> heard = new ArrayList<ISysEventListener.SysEventType>();
	private final ISysEventListener sysEventListener = new ISysEventListener() {
		@Override
		public boolean onExecute(SysEventType type, Object args) {
			heard.add(type);
			return false;
		}
	};

	/** A page loads a "snc:" url, as a command line: the runtime hands its update commands on. */
	public void sncCommand(String commandLine) {
		new UpdateCommands(windowMgr).handleUpdate(commandLine);
	}
}
