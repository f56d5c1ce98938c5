/*
 * Shows a horizontally paged welcome carousel. The constructor inflates five pages of equal width
 * into one horizontal LinearLayout: four text pages filled with plain and colored-span text, then
 * a final page from another layout. Touch handling records where a drag starts and, on release,
 * picks the next page by drag distance or speed, then snaps there with smoothScrollTo. The
 * selected page is reported to the listener and reflected in a row of dots. onOverScrolled drops
 * scrolls that move more than one page from the position at touch-down.
 */
package io.dcloud.appstream.layout;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.dcloud.RInformation;

public class WelView extends HorizontalScrollView {
	/**
	 * These static fields are shared by all instances, and each construction overwrites them.
	 */
	static int screenWidth, screenHeight, halfScreenWidth;

	LinearLayout container = null;

	int pageWidth;

	public WelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		halfScreenWidth = screenWidth / 2;
		screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		setScrollbarFadingEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		LayoutInflater inflater = LayoutInflater.from(context);
		int padding = (int) context.getResources().getDimension( RInformation.DCLOUD_WEL_BASE_DIMEN_SPACE);
		// The container is padded on both sides by the same amount, so page n starts at scrollX n
		// * pageWidth. For example, a 1080 px screen with 40 px padding gives 1000 px pages.
		pageWidth = screenWidth - 2 * padding;
		container.setPadding(padding, 0, padding, 0);
		// Inflated without attaching; addView below supplies the width and height.
		View v = inflater.inflate(RInformation.DCLOUD_WEL_BASE_CONTEXT_M, this, false);
		setInfoText(v, RInformation.DCLOUD_WEL_BASE_INFO_01, "流应用是一种创新技术");
		setInfoText(v, RInformation.DCLOUD_WEL_BASE_INFO_11, "不占地!");

		// Each text fragment is paired with the ARGB color at the same index, so the two arrays
		// must have equal length.
		setSpannedInfoText(v, RInformation.DCLOUD_WEL_BASE_INFO_31, new String[] { "装", " 30个传统App", "约需要", " 600M", "空间 "},  //
				new int[] { 0xFF848484, 0xFF219EFF, 0xFF848484, 0xFF219EFF, 0xFF848484 });

		setSpannedInfoText(v, RInformation.DCLOUD_WEL_BASE_INFO_51, new String[] { "装", " 30个流应用", "，只需约", " 15M", "空间 " },  //
				new int[] { 0xFF848484, 0xFFFF9000, 0xFF848484, 0xFFFF9000, 0xFF848484 });
		container.addView(v, pageWidth, LayoutParams.MATCH_PARENT);

		v = inflater.inflate(RInformation.DCLOUD_WEL_BASE_CONTEXT_M, this, false);
		setInfoText(v, RInformation.DCLOUD_WEL_BASE_INFO_01, "流应用是一种创新技术");
		setInfoText(v, RInformation.DCLOUD_WEL_BASE_INFO_11, "尽情下!");
		setSpannedInfoText(v, RInformation.DCLOUD_WEL_BASE_INFO_31, new String[] { "没有wifi", "不敢下", "应用 " },  //
				new int[] { 0xFF848484, 0xFF219EFF, 0xFF848484 });
		setSpannedInfoText(v, RInformation.DCLOUD_WEL_BASE_INFO_51, new String[] { "想下就下", "，再无顾忌　　　　　　" }, //
				new int[] { 0xFFFF9000, 0xFF848484 });
		container.addView(v, pageWidth, LayoutParams.MATCH_PARENT);

		v = inflater.inflate(RInformation.DCLOUD_WEL_BASE_CONTEXT_M, this, false);
		setInfoText(v, RInformation.DCLOUD_WEL_BASE_INFO_01, "流应用是一种创新技术");
		setInfoText(v, RInformation.DCLOUD_WEL_BASE_INFO_11, "不费电！");
		setSpannedInfoText(v, RInformation.DCLOUD_WEL_BASE_INFO_31, new String[] { "装", " 30个传统App", "，手机", "变卡", "，变",
				"费电 " },  //
				new int[] { 0xFF848484, 0xFF219EFF, 0xFF848484, 0xFF219EFF, 0xFF848484, 0xFF219EFF });
		setSpannedInfoText(v, RInformation.DCLOUD_WEL_BASE_INFO_51, new String[] { "安装", " 1000个流应用", "，手机也", "流畅", "如初 " },  //
				new int[] { 0xFF848484, 0xFFFF9000, 0xFF848484, 0xFFFF9000, 0xFF848484 });
		container.addView(v, pageWidth, LayoutParams.MATCH_PARENT);

		v = inflater.inflate(RInformation.DCLOUD_WEL_BASE_CONTEXT_M, this, false);
		setInfoText(v, RInformation.DCLOUD_WEL_BASE_INFO_01, "流应用是一种创新技术");
		setInfoText(v, RInformation.DCLOUD_WEL_BASE_INFO_11, "不用等！");
		setSpannedInfoText(v, RInformation.DCLOUD_WEL_BASE_INFO_31, new String[] { "安装", "一个传统App", "，等", " 60秒", "，", "点5次 " },  //
				new int[] { 0xFF848484, 0xFF219EFF, 0xFF848484, 0xFF219EFF, 0xFF848484, 0xFF219EFF });
		setSpannedInfoText(v, RInformation.DCLOUD_WEL_BASE_INFO_51, new String[] { "安装", "流应用", "，只需", " 5秒", "，", "点1次 " }, //
				new int[] { 0xFF848484, 0xFFFF9000, 0xFF848484, 0xFFFF9000, 0xFF848484, 0xFFFF9000 });
		container.addView(v, pageWidth, LayoutParams.MATCH_PARENT);

		// The final page has no text filled in here.
		v = inflater.inflate(RInformation.DCLOUD_WEL_BASE_CONTEXT_R, this, false);  //最后一页
		container.addView(v, pageWidth, LayoutParams.MATCH_PARENT);
		addView(container);
	} 

	/**
	 * 将信息填充到页面
	 * 
	 * @param page
	 * @param resid
	 *            填充的View的id
	 * @param text
	 *            填充的信息、内容；
	 */
	private void setInfoText(View page, int resid, String text) {
		setInfoTextVisibility(page, resid, text, View.VISIBLE);
	}

	private void setInfoTextVisibility(View page, int resid, String text, int visibility) {
		TextView pt = (TextView) page.findViewById(resid);
		pt.setText(text);
		pt.setVisibility(visibility);
	}
	/**
	 * @param text
	 *            原有的text的拆分的文本片段;
	 * @param color
	 *            要显示的颜色序列
	 */
	private void setSpannedInfoText(View page, int resid, String[] text, int[] color) {
		TextView pt = (TextView) page.findViewById(resid);
		// When the lengths match, each fragment is appended with its own color. Otherwise all
		// fragments are joined as plain text, so {"a","b"} with one color shows "ab" uncolored.
		if (text != null && text.length == color.length) {
			pt.setText("");
			for (int i = 0; i < text.length; i++) {
				SpannableString pSpannableString = new SpannableString(text[i]);
				final int itemColor = color[i];
				// The color is applied to the paint at draw time; itemColor is captured separately
				// for each fragment.
				pSpannableString.setSpan(new CharacterStyle() {
					public void updateDrawState(TextPaint tp) {
						tp.setColor(itemColor);
					}
				}, 0, text[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				pt.append(pSpannableString);
			}
		} else {
			StringBuffer sb = new StringBuffer();
			for (String string : text) {
				sb.append(string);
			}
			pt.setText(sb);
		}
	}

	ViewGroup dots = null;
	int currentPage = 0;

	/**
	 * The listener hears every call, even for the page already selected. The dots are updated only
	 * on a change, and dot i stands for page i.
	 */
	private void updateDots(View page, int pageIndex) {
		if (pageChangedListener != null) {
			pageChangedListener.onPageSelected(pageIndex);
		}
		if (currentPage == pageIndex) {
			return;
		}
		// The dots view is found once, in the view passed on the first change, and is cached.
		if (dots == null) {
			dots = (ViewGroup) page.findViewById(RInformation.DCLOUD_WEL_BASE_DOTS);
		}
		currentPage = pageIndex;
		for (int i = 0; i < dots.getChildCount(); i++) {
			View dot = dots.getChildAt(i);
			if (pageIndex == i) {
				// The selected page's dot is disabled and all others are enabled, which lets the
				// dot drawable mark the selection.
				dot.setEnabled(false);
			} else {
				dot.setEnabled(true);
			}
		}
	}

	public interface OnPageChangedListener {
		public void onPageSelected(int position);
	}

	private OnPageChangedListener pageChangedListener;

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		pageChangedListener = listener;
	}

	// 滑动速度阈值（像素/秒）
	final float FLING_THRESHOLD = 150;

	/**
	 * Cleared when a drag changes direction, so a back-and-forth drag cannot count as a fling.
	 */
	boolean flingAllowed = true;
	float downX = 0;
	long downTime = 0;
	int scrollXAtDown = 0;
	float lastX = 0;

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			flingAllowed = true;
			downX = event.getX();
			lastX = downX;
			downTime = System.currentTimeMillis();
			scrollXAtDown = getScrollX();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Once the finger is a full page from where it went down, moves are consumed here and
			// the scroll stops following the finger.
			if (Math.abs(event.getX() - downX) >= pageWidth) {
				return true;//滑过一屏宽时，不再交给父类处理
			}
			// The move keeps its direction while the finger stays on one side of the start point
			// and does not move back toward it.
			if (event.getX() >= downX && event.getX() >= lastX || event.getX() <= downX && event.getX() <= lastX) {

			} else {
				flingAllowed = false;
			}
			lastX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// The 10 ms delay keeps ms at roughly 10 or more, so the speed division never uses
			// zero. The event is recycled by then, so its position is read now.
			final float upX = event.getX();
			postDelayed(new Runnable() {
				@Override
				public void run() {
					int page = currentPage;
					float ms = System.currentTimeMillis() - downTime;
					float dragX = upX - downX;
					float xv = Math.abs(dragX) * 1000 / ms;
					// A drag past half a page always turns the page. A shorter one turns it only
					// as a fling: dragX -300 in 200 ms gives 1500 px/s and moves forward, while
					// the same drag over 3000 ms gives 100 px/s and snaps back.
					if (Math.abs(dragX) > pageWidth / 2 || ((xv > FLING_THRESHOLD) && flingAllowed)) {
						// A leftward drag (negative dragX) goes forward, clamped to the last page; a
						// rightward drag goes back, clamped to 0.
						if (dragX < 0) {
							page++;
							if (page >= container.getChildCount() - 1) {
								page = container.getChildCount() - 1;
							}
						} else {
							page--;
							if (page < 0) {
								page = 0;
							}
						}
					}
					// When neither test passes, page still equals currentPage, so the view snaps
					// back.
					int toScrollX = page * pageWidth;
					smoothScrollTo(toScrollX, 0);
					if (currentPage != page) {
						// The root view is passed so that the dots can be found anywhere in the
						// window.
						updateDots(WelView.this.getRootView(), page);
					}
				}
			}, 10);
		}
		// Every event except an over-long move still reaches HorizontalScrollView, so the content
		// follows the finger during a drag.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		//滚动距离超过一页宽时，忽略本次滚动
		if (Math.abs(scrollX - scrollXAtDown) > pageWidth) {
			return;
		}
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}
}
