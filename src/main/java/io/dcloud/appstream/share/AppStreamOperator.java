/*
 * Builds a plain-text share of an app's name and link, and opens the system chooser on it.
 */
package io.dcloud.appstream.share;

import android.content.Context;
import android.content.Intent;

import io.dcloud.appstream.StreamAppManager;

/** Actions on an installed app from its row. */
public class AppStreamOperator {
	private final StreamAppManager manager;

	public AppStreamOperator(StreamAppManager manager) {
		this.manager = manager;
	}

	/** Sends a text naming the app and its link. */
	public void shareApp(Context context, String appid, String name) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, name);
		send.putExtra(Intent.EXTRA_TEXT, "“" + name + "”流应用 http://m3w.cn/s/" + appid);
		Intent chooser = Intent.createChooser(send, "分享");
		// Needed because the context may not be an activity, and starting an activity from another
		// context takes a new task.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
