/*
 * Installs a default uncaught-exception handler that logs the thread name and stack trace. It then
 * passes the throwable to whichever handler was set before, so the platform's crash handling still
 * runs.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;

/** Logs an uncaught exception before the default handler takes it. */
public class UEH {
	public static void catchUncaughtException(Context context) {
		final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
		// A second call finds this handler already installed and returns, so handlers aren't
		// chained twice and nothing is logged twice.
		if (next instanceof Handler) {
			return;
		}
		Thread.setDefaultUncaughtExceptionHandler(new Handler(next));
	}

	private static class Handler implements Thread.UncaughtExceptionHandler {
		private final Thread.UncaughtExceptionHandler next;

		Handler(Thread.UncaughtExceptionHandler next) {
			this.next = next;
		}

		@Override
		public void uncaughtException(Thread t, Throwable e) {
			Logger.e("UEH", "uncaught in " + t.getName() + ": " + android.util.Log.getStackTraceString(e));
			// With no earlier handler, logging is all that happens.
			if (next != null) {
				next.uncaughtException(t, e);
			}
		}
	}
}
