/*
 * Builds and fills the shared dialog layout. createDefaultDialog inflates it without a title bar.
 * showDefaultDialog needs a dialog that holds that layout's ids; it sets the views, shows the
 * dialog and may close it later.
 */
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.dcloud.RInformation;

/** The runtime's default dialog: icon, title, message and two buttons. */
public class ViewHelper {

	/** A dialog of the given width (0 for the layout's own). */
	public static Dialog createDefaultDialog(Activity activity, int theme, int width) {
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(RInformation.LAYOUT_DCLOUD_DIALOG);
		// Only the width is set; the height wraps the content.
		if (width > 0 && dialog.getWindow() != null) {
			dialog.getWindow().setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		return dialog;
	}

	/** Fills and shows the dialog; it closes itself after timeout milliseconds (0: never). */
	public static void showDefaultDialog(final Dialog dialog, View.OnClickListener listener, Bitmap icon, String title,
			String message, String button1, String button2, long timeout) {
		ImageView iconView = (ImageView) dialog.findViewById(RInformation.ID_DCLOUD_DIALOG_ICON);
		if (icon != null) {
			iconView.setImageBitmap(icon);
		} else {
			// GONE, so a dialog without an icon leaves no empty space.
			iconView.setVisibility(View.GONE);
		}
		((TextView) dialog.findViewById(RInformation.ID_DCLOUD_DIALOG_TITLE)).setText(title);
		((TextView) dialog.findViewById(RInformation.ID_DCLOUD_DIALOG_MSG)).setText(message);
		Button btn1 = (Button) dialog.findViewById(RInformation.ID_DCLOUD_DIALOG_BTN1);
		Button btn2 = (Button) dialog.findViewById(RInformation.ID_DCLOUD_DIALOG_BTN2);
		btn1.setText(button1);
		btn2.setText(button2);
		// Both buttons share one listener, which can tell them apart by the clicked view.
		btn1.setOnClickListener(listener);
		btn2.setOnClickListener(listener);
		dialog.show();
		if (timeout > 0) {
			// Example: a timeout of 3000 closes the dialog after three seconds unless it was
			// closed first; the isShowing check keeps it from being dismissed twice.
			btn1.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}, timeout);
		}
	}
}
