/*
 * Shows a small popup holding only a progress bar, centred over a given list view, and closes it
 * again. Each show builds a new PopupWindow and stores it in one static field that dismiss reads,
 * so dismiss closes only the most recently shown popup and does nothing before any show.
 */
package io.dcloud.appstream;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import io.dcloud.RInformation;
import io.src.dcloud.adapter.DCloudBaseActivity;

public class ProgressPopup {
	private static PopupWindow popup;

	public static void show(DCloudBaseActivity act,
			ListView anchor) {
		popup = new PopupWindow(act.that);

		LinearLayout linear = new LinearLayout(act.that);
		LayoutInflater inflater = (LayoutInflater) act.that
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(
				RInformation.LAYOUT_SNOW_BLACK_PROGRESS,null);
		ProgressBar progress = (ProgressBar) view
				.findViewById(RInformation.ID_PROGRESSBAR);
		// A View can have only one parent, so the bar is detached from the inflated layout first;
		// otherwise addView below would throw IllegalStateException.
		if (progress.getParent() != null) {
			((ViewGroup) progress.getParent()).removeView(progress);
		}
		linear.addView(progress);
		popup.setContentView(linear);

		popup.setWidth(StreamAppUtil.getDeivceSuitablePixel(act.that, 48));

		popup.setHeight(StreamAppUtil
				.getDeivceSuitablePixel(act.that, 48));
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}

	public static void dismiss() {
		if (popup != null) {
			popup.dismiss();
		}
	}
}
