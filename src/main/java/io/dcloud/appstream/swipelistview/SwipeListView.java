/*
 * Watches the list's touch stream and turns horizontal drags into row slides.
 * onInterceptTouchEvent records the touched row on down and takes the gesture once a move is
 * mostly sideways and past the touch slop. onTouchEvent then moves the row's front view and, on
 * release, decides open or closed. openedPosition holds the one open row by adapter position, and
 * slide does the moving and shows or hides the back view.
 */
package io.dcloud.appstream.swipelistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;
import android.widget.ListView;

import io.dcloud.RInformation;

/**
 * A list whose rows slide aside: a horizontal drag moves the row's front view (swipeFrontView)
 * by up to the offset, showing its back view (swipeBackView); on release the row snaps open when
 * it was dragged past half the offset, closed otherwise. One row is open at a time.
 */
public class SwipeListView extends ListView {
	/** swipeMode values: which way rows may slide. */
	public static final int SWIPE_MODE_NONE = 0, SWIPE_MODE_BOTH = 1, SWIPE_MODE_RIGHT = 2, SWIPE_MODE_LEFT = 3;

	private final int swipeMode;
	/**
	 * Pixel distances a row may open to the left and to the right; with 0, a row cannot open to
	 * that side.
	 */
	private final float offsetLeft, offsetRight;
	private final long animationTime;
	private final boolean closeAllItemsWhenMoveList;
	private final int frontViewId, backViewId;
	private final int touchSlop;

	private float downX, downY;
	private int touchedPosition = INVALID_POSITION;
	private View touchedFront;
	/**
	 * The front view's translation when the swipe began, so dragging an open row continues from
	 * where it stands.
	 */
	private float startTranslation;
	private boolean swiping;
	private int openedPosition = INVALID_POSITION;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, RInformation.STREAMAPP_SWIPELISTVIEW);
		swipeMode = a.getInt(RInformation.STREAMAPP_SWIPELIST_MODE, SWIPE_MODE_BOTH);
		offsetLeft = a.getDimension(RInformation.STREAMAPP_SWIPELIST_OFFSETLEFT, 0);
		offsetRight = a.getDimension(RInformation.STREAMAPP_SWIPELIST_OFFSETRIGHT, 0);
		int time = a.getInteger(RInformation.STREAMAPP_SWIPELIST_ANIMATIONTIME, 0);
		// 0 or a negative value falls back to the system's short animation time.
		animationTime = time > 0 ? time : context.getResources().getInteger(android.R.integer.config_shortAnimTime);
		closeAllItemsWhenMoveList = a.getBoolean(RInformation.STREAMAPP_SWIPELIST_MOVELIST, true);
		frontViewId = a.getResourceId(RInformation.STREAMAPP_SWIPELIST_FRONTVIEW, 0);
		backViewId = a.getResourceId(RInformation.STREAMAPP_SWIPELIST_BACKVIEW, 0);
		a.recycle();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Slides the open row back, animated. */
	public void closeOpenedItems() {
		View front = frontAt(openedPosition);
		// Cleared first, so the position is forgotten even when the row is off screen and cannot
		// be animated.
		openedPosition = INVALID_POSITION;
		if (front != null) {
			slide(front, 0, true);
		}
	}

	/** Puts every row closed at once, before the rows are bound again. */
	public void resetOpenedItems() {
		openedPosition = INVALID_POSITION;
		swiping = false;
		for (int i = 0; i < getChildCount(); i++) {
			View front = getChildAt(i).findViewById(frontViewId);
			if (front != null) {
				slide(front, 0, false);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (swipeMode != SWIPE_MODE_NONE) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				downX = ev.getX();
				downY = ev.getY();
				swiping = false;
				touchedPosition = pointToPosition((int) downX, (int) downY);
				// Null when the touch misses every row or the row has no front view; then no swipe
				// can start.
				touchedFront = frontAt(touchedPosition);
				// A touch on another row closes the open one.
				if (openedPosition != INVALID_POSITION && openedPosition != touchedPosition) {
					closeOpenedItems();
				}
			} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
				float dx = ev.getX() - downX, dy = ev.getY() - downY;
				// Both tests must pass; returning true takes the rest of the gesture from the
				// list, so it neither scrolls nor clicks.
				if (touchedFront != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
					swiping = true;
					startTranslation = touchedFront.getTranslationX();
					return true;
				}
				if (closeAllItemsWhenMoveList && Math.abs(dy) > touchSlop) {
					closeOpenedItems();
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!swiping) {
			return super.onTouchEvent(ev);
		}
		// Example: mode BOTH, offsetLeft 200, offsetRight 150 clamps x to -200..150; with mode
		// LEFT the upper bound becomes 0.
		float x = startTranslation + ev.getX() - downX;
		x = Math.max(allowed(SWIPE_MODE_LEFT) ? -offsetLeft : 0, Math.min(allowed(SWIPE_MODE_RIGHT) ? offsetRight : 0, x));
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE) {
			slide(touchedFront, x, false);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			swiping = false;
			float offset = x < 0 ? offsetLeft : offsetRight;
			// A row opens once dragged past half its offset: with offsetLeft 200, x = -120 snaps
			// to -200 and x = -80 slides back to 0.
			if (x != 0 && Math.abs(x) > offset / 2) {
				openedPosition = touchedPosition;
				slide(touchedFront, x < 0 ? -offset : offset, true);
			} else {
				// Dragging the open row shut forgets it as the open one.
				if (openedPosition == touchedPosition) {
					openedPosition = INVALID_POSITION;
				}
				slide(touchedFront, 0, true);
			}
		}
		return true;
	}

	private boolean allowed(int side) {
		return swipeMode == SWIPE_MODE_BOTH || swipeMode == side;
	}

	private View frontAt(int position) {
		// Turns the adapter position into a child index; getChildAt gives null for a row scrolled
		// out of view.
		View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
		return row == null ? null : row.findViewById(frontViewId);
	}

	/** Moves the front view to x; its back view shows while the front is aside. */
	private void slide(View front, float x, boolean animate) {
		final View back = ((View) front.getParent()).findViewById(backViewId);
		// The back view is shown before the front moves away from it.
		if (back != null && x != 0) {
			back.setVisibility(VISIBLE);
		}
		front.animate().cancel();
		if (animate) {
			ViewPropertyAnimator animator = front.animate().translationX(x).setDuration(animationTime);
			// When closing, the back view hides only after the front has covered it again.
			if (back != null && x == 0) {
				animator.withEndAction(new Runnable() {
					@Override
					public void run() {
						back.setVisibility(INVISIBLE);
					}
				});
			}
		} else {
			front.setTranslationX(x);
			if (back != null && x == 0) {
				back.setVisibility(INVISIBLE);
			}
		}
	}
}
