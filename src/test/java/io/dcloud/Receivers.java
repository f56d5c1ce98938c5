package io.dcloud;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import static org.robolectric.Shadows.shadowOf;

/**
 * Broadcasts as the system delivers them: only to a receiver still registered, and not to one
 * that an activity registered once it finishes (Host.run destroys it), even what was sent before.
 */
@Implements(BroadcastReceiver.class)
public class Receivers extends ShadowBroadcastReceiver {
	/** The activities that the host runs. */
	static final List<Activity> activities = new ArrayList<Activity>();
	@RealObject
	private BroadcastReceiver real;

	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (w.broadcastReceiver == real && !finishing(w.context)) {
				super.onReceive(context, intent, abort);
				return;
			}
		}
	}

	private static boolean finishing(Context base) {
		for (Activity a : activities) {
			if (a.getBaseContext() == base && a.isFinishing()) {
				return true;
			}
		}
		return false;
	}
}
