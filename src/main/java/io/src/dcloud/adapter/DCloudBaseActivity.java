/*
 * A base activity that passes every re-delivered intent, after the framework's own handling, on to
 * an overridable hook.
 */
package io.src.dcloud.adapter;

import android.app.Activity;
import android.content.Intent;

/**
 * The base of the project's activities. "that" is the activity itself, for code written against
 * the adapter; a new intent reaches onNewIntentImpl.
 */
public class DCloudBaseActivity extends Activity {
	public Activity that = this;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		onNewIntentImpl(intent);
	}

	/**
	 * Does nothing by default; a subclass overrides it to react to a new intent.
	 */
	public void onNewIntentImpl(Intent intent) {
	}
}
