/*
 * Reports the scroll position to a listener as two visibilities, so the edge masks can follow the
 * scroll.
 */
package io.dcloud.appstream.actionbar.widget;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;

/** The horizontal strip of tabs; tells its MaskListener when either end is scrolled out of view. */
public class TabScrollView extends HorizontalScrollView {
	public interface MaskListener {
		void onLeftMaskVisibility(int visibility);

		void onRightMaskVisibility(int visibility);
	}

	private MaskListener maskListener;

	public TabScrollView(Context context) {
		super(context);
	}

	public void setShowMask(MaskListener listener) {
		maskListener = listener;
	}

	/** Scrolls the strip by dx pixels. */
	public void scrollHorizontally(int dx, int y) {
		// The y argument is ignored; the strip only moves sideways.
		smoothScrollBy(dx, 0);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (maskListener != null && getChildCount() > 0) {
			maskListener.onLeftMaskVisibility(l > 0 ? View.VISIBLE : View.INVISIBLE);
			// The right end counts as hidden while the view's right edge falls short of the
			// content's: content 800 wide, view 300, at l = 500 gives 800 < 800, false, so the
			// right mask hides.
			maskListener.onRightMaskVisibility(l + getWidth() < getChildAt(0).getWidth() ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
