/*
 * Keeps one static list of listeners, each tied to a flag string, and delivers a message to those
 * whose flag equals the one sent.
 */
package io.dcloud.common.DHInterface;

import java.util.ArrayList;

/**
 * Messages between features and the runtime's managers. A listener hears the messages sent
 * with its flag.
 */
public class FeatureMessageDispatcher {
	public interface MessageListener {
		void onReceiver(Object msg);
	}

	/** A listener for one flag, held strongly until it is unregistered. */
	public abstract static class StrongMessageListener implements MessageListener {
		final String flag;

		public StrongMessageListener(String flag) {
			this.flag = flag;
		}
	}

	private static final ArrayList<StrongMessageListener> sListeners = new ArrayList<StrongMessageListener>();

	public static synchronized void registerListener(StrongMessageListener listener) {
		// A listener added twice is called twice per message, and one remove drops only one copy.
		sListeners.add(listener);
	}

	public static synchronized void unregisterListener(MessageListener listener) {
		sListeners.remove(listener);
	}

	/** Hands the message to each listener registered for the flag. */
	public static void dispatchMessage(String flag, Object msg) {
		// Matches are copied under the lock and called outside it, so a listener may register or
		// unregister during onReceiver without a concurrent-modification error.
		ArrayList<StrongMessageListener> targets = new ArrayList<StrongMessageListener>();
		synchronized (FeatureMessageDispatcher.class) {
			for (StrongMessageListener l : sListeners) {
				if (l.flag.equals(flag)) {
					targets.add(l);
				}
			}
		}
		for (StrongMessageListener l : targets) {
			l.onReceiver(msg);
		}
	}
}
