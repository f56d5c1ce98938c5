/*
 * Shows the launcher's label and version code, and handles four buttons through one click listener
 * that branches on the view id. Share sends a text naming the launcher through the system chooser,
 * and feedback opens the service's feedback page. Update asks the server on a background thread
 * and hands the answer to StreamApp_Updataer on the UI thread.
 */
package io.dcloud.appstream;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import io.dcloud.RInformation;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.TelephonyUtil;
import io.src.dcloud.adapter.DCloudBaseActivity;

/** The about screen: the launcher's name and version, share, feedback and check for updates. */
public class StreamAppsAbout extends DCloudBaseActivity implements View.OnClickListener {
	/**
	 * Read once by name, when the class loads.
	 */
	private static final int LAYOUT = RInformation.getInt("layout", "dcloud_streamapp_about");
	private static final int ID_BACK = RInformation.getInt("id", "about_back");
	private static final int ID_NAME = RInformation.getInt("id", "about_name");
	private static final int ID_VERSION = RInformation.getInt("id", "about_version");
	private static final int ID_SHARE = RInformation.getInt("id", "about_share");
	private static final int ID_FEEDBACK = RInformation.getInt("id", "about_feedback");
	private static final int ID_UPDATE = RInformation.getInt("id", "about_update");

	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidResources.initAndroidResources(this);
		setContentView(LAYOUT);
		// The app's label as the system shows it, reused as the share subject and in the share
		// text.
		name = getApplicationInfo().loadLabel(getPackageManager()).toString();
		((TextView) findViewById(ID_NAME)).setText(name);
		((TextView) findViewById(ID_VERSION)).setText("版本 " + StreamAppUtil.getPackageVersionCode(this));
		// One listener serves all four; onClick tells them apart by id.
		for (int id : new int[] {ID_BACK, ID_SHARE, ID_FEEDBACK, ID_UPDATE}) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ID_BACK) {
			onBackPressed();
		} else if (id == ID_SHARE) {
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_SUBJECT, name);
			send.putExtra(Intent.EXTRA_TEXT, "推荐“" + name + "”：应用无需安装，点开即用");
			startActivity(Intent.createChooser(send, "分享"));
		} else if (id == ID_FEEDBACK) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "feedback")));
		} else if (id == ID_UPDATE) {
			checkUpdate();
		}
	}

	/** The user-asked check for the launcher's update: a newer version shows its dialog, none a toast. */
	protected void checkUpdate() {
		// The URL is built on the calling thread from the package name, version code and IMEI, so
		// only the request itself runs in the background.
		final String url = DataInterface.getCheckUpdateUrl(getPackageName(), StreamAppUtil.getPackageVersionCode(this),
				TelephonyUtil.getIMEI(this));
		new Thread() {
			@Override
			public void run() {
				byte[] answer = NetTool.httpGet(url);
				// A failed request, given as null, is dropped with no message to the user.
				if (answer != null) {
					final String text = new String(answer);
					// The updater shows a dialog or a toast, so it runs on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new StreamApp_Updataer(StreamAppsAbout.this).sendUpdateMessage(text, StreamAppsAbout.this, 1);
						}
					});
				}
			}
		}.start();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(RInformation.STREAMAPP_SLIDE_STTATIC, RInformation.STREAMAPP_SLIDE_R_OUT);
	}
}
