/*
 * Builds the header bar for the stream-app list by inflating its layout and wiring its buttons.
 * The scan button opens StreamAppScanActivity, and the about button opens an activity looked up by
 * class name; both slide in with the same transition. createHeader returns the inflated
 * FrameLayout, not this LinearLayout, and the caller must attach it.
 */
package io.dcloud.appstream.layout;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import io.dcloud.RInformation;
import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppScanActivity;

public class StreamAppListHeader extends LinearLayout {
	private StreamAppMainActivity activity;
	private	ImageButton refreshButton = null;
	private ImageButton scanButton = null;
	private ImageButton aboutButton = null;
	public StreamAppListHeader(StreamAppMainActivity activity) {
		// The activity's that field supplies the context here and also for the inflater and the
		// transitions below.
		super(activity.that);
		this.activity = activity;
	}
	public FrameLayout createHeader(){
		LayoutInflater inflater = (LayoutInflater) activity.that.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FrameLayout streamapp_list_head = (FrameLayout) inflater
				.inflate(RInformation.STREAMAPP_LIST_HEAD , null);
		refreshButton = (ImageButton) streamapp_list_head.findViewById(RInformation.STREAMAPP_LIST_HEAD_FRESH);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		refreshButton.setVisibility(View.INVISIBLE);

		scanButton = (ImageButton) streamapp_list_head
				.findViewById(RInformation.STREAMAPP_LIST_HEAD_RC);
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// show scan view
				Intent scanner = new Intent(activity.that, StreamAppScanActivity.class);
				// The scanner is started through the wrapping activity, while the transition is
				// applied on its that field.
				activity.startActivity(scanner);
				activity.that.overridePendingTransition(RInformation.STREAMAPP_SLIDE_R_IN, RInformation.STREAMAPP_SLIDE_STTATIC);
			}

		});


		aboutButton = (ImageButton) streamapp_list_head.findViewById(RInformation.STREAMAPP_LIST_HEAD_ABOUT);
		aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent about = new Intent();
				// The about screen is resolved by class name in this package only when the button
				// is tapped, so a renamed class fails at that point rather than at build time.
				about.setClassName(activity.getPackageName(), "io.dcloud.appstream.StreamAppsAbout");
				activity.startActivity(about);
				activity.that.overridePendingTransition(RInformation.STREAMAPP_SLIDE_R_IN, RInformation.STREAMAPP_SLIDE_STTATIC);
			}

		});

		
		return streamapp_list_head;
	}
}
