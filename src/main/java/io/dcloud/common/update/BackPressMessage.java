/*
 * Posted through MessageHandler, execute runs on the main thread and follows
 * listener.receiver.downloadManager to the activity whose back press it triggers.
 */
package io.dcloud.common.update;

import io.dcloud.common.adapter.util.MessageHandler;

/** Passes the back key that closed the failure dialog on to the app's activity. */
public class BackPressMessage implements MessageHandler.IMessages {
	private final DialogKeyListener listener;

	BackPressMessage(DialogKeyListener listener) {
		this.listener = listener;
	}

	@Override
	public void execute(Object pArgs) {
		listener.receiver.downloadManager.getActivity().onBackPressed();
	}
}
