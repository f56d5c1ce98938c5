/*
 * A Robolectric shadow of BroadcastReceiver that drops delivery to any receiver whose owning
 * activity is finishing. The owners map is filled by Host.launch. A receiver with no recorded
 * owner receives as usual.
 */
package io.dcloud;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * Broadcasts as the system delivers them: an activity that finishes is destroyed (Host.run), so
 * the receivers it registered hear nothing more, not even what was sent before.
 */
@Implements(BroadcastReceiver.class)
public class Receivers extends ShadowBroadcastReceiver {
	/** The receivers that activities registered as they were created (Host.launch). */
	static final Map<BroadcastReceiver, Activity> owners = new HashMap<BroadcastReceiver, Activity>();
	@RealObject
	private BroadcastReceiver real;

	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		// The lookup goes by the real receiver object. Owners are recorded only at launch, so a
		// receiver registered later always receives.
		Activity owner = owners.get(real);
		// isFinishing also covers the time before Host.run gets round to destroying the activity.
		if (owner == null || !owner.isFinishing()) {
			super.onReceive(context, intent, abort);
		}
	}
}
