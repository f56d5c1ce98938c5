/*
 * sendMessage posts an IMessages callback, with its argument, to a Handler on the main looper, so
 * execute runs later on the UI thread whatever thread sent it.
 */
package io.dcloud.common.adapter.util;

import android.os.Handler;
import android.os.Looper;

/** Runs messages on the main thread. */
public class MessageHandler {
	public interface IMessages {
		void execute(Object pArgs);
	}

	private static Handler sHandler;

	public static void sendMessage(final IMessages message, final Object args) {
		// The handler is made on first use; the main looper exists for every thread, so the first
		// caller need not be the UI thread.
		if (sHandler == null) {
			sHandler = new Handler(Looper.getMainLooper());
		}
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				message.execute(args);
			}
		});
	}
}
