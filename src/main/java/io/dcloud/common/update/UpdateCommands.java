/*
 * A thin front for UpdateCommandDispatcher: the constructor makes one dispatcher for the given
 * manager, and handleUpdate passes each command line to it unchanged.
 */
package io.dcloud.common.update;

import io.dcloud.common.DHInterface.AbsMgr;

/**
 * The runtime's way in for its "snc:" update commands: made with the runtime's manager, it hands
 * each command line to the dispatcher, which passes the updates to the window manager.
 */
public class UpdateCommands {
	private final UpdateCommandDispatcher dispatcher;

	public UpdateCommands(AbsMgr mgr) {
		dispatcher = new UpdateCommandDispatcher(mgr);
	}

	public void handleUpdate(String commandLine) {
		dispatcher.handleUpdate(commandLine);
	}
}
