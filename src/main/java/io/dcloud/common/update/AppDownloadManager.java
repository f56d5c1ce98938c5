/*
 * download registers the receiver for the broadcast action, which is prefixed with the package
 * name, then binds the download service. Once bound, onServiceConnected stores the interface and
 * queues the rest-package task through retryDownload. onWap2AppSrcReady unbinds the service.
 * getActivity and the package-private members are there for the dialog messages of this package,
 * which reach the manager through receiver.downloadManager.
 */
package io.dcloud.common.update;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ISmartUpdate;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.adapter.util.InvokeExecutorHelper.AppStreamUtils;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.IDownloadService;
import io.src.dcloud.adapter.DCloudAdapterUtil;

/**
 * The rest package of a wap2app app: made by the runtime for an app whose wap2app__rest.zip isn't
 * unpacked yet, it asks the download service for it (into apps/<appid>/) and hands the service's
 * broadcast to a DownloadCompleteReceiver, which unpacks it or offers retry / exit.
 */
public class AppDownloadManager {
	String appId;
	/**
	 * Set to true each time a task is queued; nothing in this class clears it.
	 */
	boolean downloading;
	BroadcastReceiver downloadReceiver;
	private final IApp app;
	private final ISmartUpdate smartUpdate;
	private final ISysEventListener sysEventListener;
	private IDownloadService service;
	/**
	 * retryDownload needs service, so the first request waits for the connection here instead of
	 * running in download().
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = IDownloadService.Stub.asInterface(binder);
			retryDownload();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// service stays null until the system reconnects and onServiceConnected fires again,
			// which queues the task once more.
			service = null;
		}
	};

	/** smartUpdate is the app's smart update, checked once the rest is in place; listener hears the runtime's event. */
	public AppDownloadManager(IApp app, ISmartUpdate smartUpdate, ISysEventListener listener) {
		this.app = app;
		this.smartUpdate = smartUpdate;
		sysEventListener = listener;
		// The id is read once, so every url and path this manager builds refers to this app.
		appId = app.obtainAppId();
	}

	/** Listens to the download service's broadcast and asks the service for the rest package. */
	public void download() {
		downloadReceiver = new DownloadCompleteReceiver(this);
		// The action is the activity's package name followed by the contract suffix read from
		// AppStreamUtils, so only broadcasts meant for this package match.
		getActivity().registerReceiver(downloadReceiver,
				new IntentFilter(getActivity().getPackageName() + AppStreamUtils.getString("CONTRACT_BROADCAST_ACTION")));
		// BIND_AUTO_CREATE starts the service if it isn't running; onWap2AppSrcReady releases the
		// binding.
		getActivity().bindService(new Intent(getActivity(), DCloudAdapterUtil.getDownloadServiceClass()), connection,
				Context.BIND_AUTO_CREATE);
	}

	Activity getActivity() {
		return app.getActivity();
	}

	/** Asks the download service (again) for the rest package. */
	void retryDownload() {
		downloading = true;
		try {
			// The target is apps/<appid>/wap2app__rest.zip under BaseInfo.sBaseFsAppsPath; a
			// RemoteException is only printed, and downloading stays true.
			service.addSimpleFileTask(DataInterface.getWap2AppRestUrl(appId), 1,
					BaseInfo.sBaseFsAppsPath + appId + "/wap2app__rest.zip", "wap2app_src");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/** The rest is unpacked: the download service is let go. */
	void onWap2AppSrcReady(AppDownloadManager manager) {
		// This unbinds the same connection object that download bound, through the given manager's
		// activity.
		manager.getActivity().unbindService(manager.connection);
	}

	void smartUpdate() {
		smartUpdate.checkUpdate();
	}

	void callSysEventListener(ISysEventListener.SysEventType type, Object args) {
		sysEventListener.onExecute(type, args);
	}
}
