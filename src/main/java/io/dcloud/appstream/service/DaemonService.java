/*
 * A started service with no work of its own. onStartCommand only asks for a sticky restart, and
 * onBind returns null, so the service cannot be bound.
 */
package io.dcloud.appstream.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Keeps the stream-app process alive: the system restarts it after it is killed (sticky). */
public class DaemonService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
