/*
 * Gives every added child a click listener that feeds onTabTapped. That method tracks the last
 * tapped view and its time to spot double taps, then reports the tab's index to the listener.
 * setSelectedView sets the selected state across the whole row.
 */
package io.dcloud.appstream.actionbar.widget;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The row of tab views. A tap on a tab reaches onItemClick; a second tap on the same tab within
 * the double-tap time also reaches onItemDoubleClick.
 */
public class TitleBarTabContentLayout extends LinearLayout {
	public interface OnTabEventListener {
		void onItemClick(View parent, int index);

		void onItemDoubleClick(int index);
	}

	private OnTabEventListener listener;
	private View lastTapped;
	private long lastTapTime;

	public TitleBarTabContentLayout(Context context) {
		super(context);
	}

	public void setOnItemClickListener(OnTabEventListener listener) {
		this.listener = listener;
	}

	@Override
	public void onViewAdded(final View child) {
		super.onViewAdded(child);
		// This replaces any click listener the child already had.
		child.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onTabTapped(v);
			}
		});
	}

	private void onTabTapped(View v) {
		long now = SystemClock.uptimeMillis();
		// Uptime is used so changes to the wall clock cannot upset the interval.
		boolean isDouble = v == lastTapped && now - lastTapTime <= ViewConfiguration.getDoubleTapTimeout();
		// After a double tap the memory is cleared, so a third quick tap counts as a single tap
		// again.
		lastTapped = isDouble ? null : v;
		lastTapTime = now;
		// The tap is still recorded when there is no listener.
		if (listener == null) {
			return;
		}
		int index = indexOfChild(v);
		listener.onItemClick(v, index);
		if (isDouble) {
			listener.onItemDoubleClick(index);
		}
	}

	/** Marks the given tab view (and what it holds) selected and the others not. */
	public void setSelectedView(View selected) {
		for (int i = 0; i < getChildCount(); i++) {
			View tab = getChildAt(i);
			tab.setSelected(tab == selected);
			if (tab instanceof ViewGroup) {
				((ViewGroup) tab).dispatchSetSelected(tab == selected);
			}
		}
	}
}
