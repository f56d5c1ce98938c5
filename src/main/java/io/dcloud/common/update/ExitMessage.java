/*
 * Posted through MessageHandler, so finish runs on the main thread; the activity is reached
 * through the click listener's receiver and its download manager.
 */
package io.dcloud.common.update;

import io.dcloud.common.adapter.util.MessageHandler;

/** Closes the app whose rest package failed: its activity finishes. */
public class ExitMessage implements MessageHandler.IMessages {
	private final DialogButtonClickListener listener;

	ExitMessage(DialogButtonClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void execute(Object pArgs) {
		listener.receiver.downloadManager.getActivity().finish();
	}
}
