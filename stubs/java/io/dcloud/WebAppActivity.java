package io.dcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import io.dcloud.common.DHInterface.IActivityHandler;

/*
 * Stand-in for the web-app runtime (not part of this project): the host that renders stream
 * apps' pages and runs their modules. It does only the host's part that the project's modules need.
 */
public class WebAppActivity extends Activity implements IActivityHandler {
	public static AlertDialog showDownloadDialog(String message, DialogInterface.OnClickListener listener) {
		return null;
	}

	public boolean isCanRefresh() {
		return false;
	}

	public void setProgressView() {
	}

	@Override
	public void updateParam(String key, Object value) {
	}

	@Override
	public boolean isStreamAppMode() {
		return true;
	}
}
