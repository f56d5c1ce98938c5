package io.dcloud;

import io.dcloud.common.DHInterface.ICore;

/*
 * Stand-in for the web-app runtime (not part of this project): the host that renders stream
 * apps' pages and runs their modules. It does only the host's part that the project's modules need.
 */
public class EntryProxy {
	private static final EntryProxy sInstance = new EntryProxy();
	private ICore coreHandler;

	public static EntryProxy getInstnace() {
		return sInstance;
	}

	/** The runtime's core: it takes the window and app events. */
	public ICore getCoreHandler() {
		return coreHandler;
	}

	/** Set by the running runtime activity. */
	void setCoreHandler(ICore core) {
		coreHandler = core;
	}
}
