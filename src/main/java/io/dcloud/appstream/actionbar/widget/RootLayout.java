/*
 * A vertical LinearLayout whose only extra state is a flag that other code sets and reads; the
 * layout itself never acts on it.
 */
package io.dcloud.appstream.actionbar.widget;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The runtime screen's root: the title bar above the app's content. While the title bar lays a
 * captured bottom strip over the content, hasFixBottomView is set.
 */
public class RootLayout extends LinearLayout {
	private boolean hasFixBottomView = false;

	public RootLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public void setHasFixBootomView(boolean has) {
		hasFixBottomView = has;
	}

	public boolean hasFixBootomView() {
		return hasFixBottomView;
	}
}
