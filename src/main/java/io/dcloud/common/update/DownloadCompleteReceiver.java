/*
 * Receives download-completion broadcasts for the manager's app and acts on those for the wap2app
 * source package. On success it unzips wap2app__rest.zip into the app's www folder, marks it
 * complete and deletes the zip. It then notifies the manager and listeners and unregisters the
 * manager's receiver. On failure it shows one retry/exit dialog at a time, wired to the Dialog*
 * listeners that share this receiver.
 */
package io.dcloud.common.update;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.adapter.util.InvokeExecutorHelper.AppStreamUtils;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.ZipUtils;

import java.io.File;
import java.io.IOException;

class DownloadCompleteReceiver extends BroadcastReceiver {
	/**
	 * True while the failure dialog is on screen; it is set after show() and cleared only by
	 * DialogDismissListener.
	 */
	boolean dialogShown;
	final AppDownloadManager downloadManager;

	DownloadCompleteReceiver(AppDownloadManager adm) {
		dialogShown=false;
		downloadManager = adm;
	}

	public void onReceive(Context context, Intent intent) {
		// reset the downloading flag
		downloadManager.downloading = false;
		Bundle bundle = intent.getExtras();
		String flag = intent.getStringExtra("flag");
		String file = bundle.getString(AppStreamUtils
				.getString("CONTRACT_INTENT_EXTRA_FILE"));
		// A broadcast whose file path does not contain the app id belongs to another app and is
		// ignored.
		if(file.contains(downloadManager.appId)==false){
			return;
		}
		if (file.startsWith("file://") == false) {
			file = "file://" + file;
		}
		int type = bundle.getInt(AppStreamUtils
				.getString("CONTRACT_INTENT_EXTRA_TYPE"));
		int status = bundle.getInt(AppStreamUtils
				.getString("CONTRACT_INTENT_EXTRA_STATUS"));

		int status_success = AppStreamUtils
				.getInt("CONTRACT_STATUS_SUCCESS");
		int status_fail = AppStreamUtils
				.getInt("CONTRACT_STATUS_FAIL");
		Logger.e("download_manager", "listenDownloadBroadcast MaskLayer status= "
				+ status + ";flag=" + flag + ";SUCCESS=" + status_success);
		// Only the wap2app_src flag is acted on; any other flag ends after the log line.
		if (flag.compareTo("wap2app_src") == 0) {
			try {
				File restZip = new File(
						BaseInfo.sBaseFsAppsPath
								+ "/"
								+ downloadManager.appId
								+ "/"
								+ "wap2app__rest.zip");
				// A zip that exists but has zero length counts as a failure, the same as a failed
				// status.
				if (status == status_success && restZip.exists() && restZip.length()!= 0) {
					ZipUtils.upZipFile(
							restZip,
							BaseInfo.sBaseFsAppsPath
									+ "/"
									+ downloadManager.appId
									+ "/www"
							);
					AppStreamUtils.invoke("createCompletedFile", downloadManager.appId);
					// The zip is deleted only after unpacking and createCompletedFile. An
					// IOException from the unzip leaves the zip in place and skips the rest of
					// this block.
					restZip.delete();
					downloadManager.onWap2AppSrcReady(downloadManager);
					downloadManager.smartUpdate();
					Logger.e("download_manager", "download wap2app successful");
					downloadManager.callSysEventListener(
							ISysEventListener.SysEventType.onWebAppSrcUpZip,
							this);
					downloadManager.getActivity().unregisterReceiver(downloadManager.downloadReceiver);
				} else {
					if (dialogShown == false) {
						AlertDialog dialog = new AlertDialog.Builder(context).create();
						dialog.setTitle("提示");
						dialog.setCanceledOnTouchOutside(false);
						dialog.setMessage("资源下载失败");
						dialog.setOnDismissListener(new DialogDismissListener(this));
						DialogButtonClickListener buttonListener=new DialogButtonClickListener(this,dialog);
						dialog.setOnKeyListener(new DialogKeyListener(this,dialog));
						dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "重试",
								buttonListener);
						dialog.setButton(AlertDialog.BUTTON_POSITIVE, "退出",
								buttonListener);
						dialog.show();
						dialogShown = true;
					}

				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
