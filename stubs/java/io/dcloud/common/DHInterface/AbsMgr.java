package io.dcloud.common.DHInterface;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the web-app runtime (not part of this project): the host that renders stream
 * apps' pages and runs their modules. It does only the host's part that the project's modules need.
 */
public abstract class AbsMgr implements IMgr {
	/** The window manager's events this manager got: the event, then its argument after a space if any. */
	public final List<String> windowEvents = new ArrayList<String>();

	@Override
	public Object processEvent(MgrType type, int event, Object args) {
		if (type == MgrType.WindowMgr) {
			windowEvents.add(args == null ? String.valueOf(event) : event + " " + args);
		}
		return null;
	}
}
