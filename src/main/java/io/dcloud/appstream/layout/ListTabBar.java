/*
 * A two-button segmented tab bar. Clicking either button goes through selectTab, which restyles
 * both buttons so one looks active, then reports the chosen tab to the registered listener. The
 * right tab is selected during construction; no listener is set at that point, so that first
 * selection fires no callback.
 */
package io.dcloud.appstream.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import io.dcloud.RInformation;
import io.dcloud.appstream.StreamAppMainActivity;

public class ListTabBar implements View.OnClickListener {

	private StreamAppMainActivity activity;
	
	private LinearLayout rootView;
	private Button tab1Button;
	private Button tab2Button;
	
	/**
	 * Tab codes passed to selectTab and to the listener; any value other than TAB_LEFT is treated
	 * as the right tab.
	 */
	public static int TAB_LEFT = 1;
	public static int TAB_RIGHT = 2;

	
	public interface OnTabSelectedListener {
		public void onTabSelected(int which);
	}
	private OnTabSelectedListener listener;

	public ListTabBar(StreamAppMainActivity activity) {
		this.activity = activity;
		this.initViews();
	}

	public LinearLayout getRootView() {
		return rootView;
	}

	public void initViews() {
		this.rootView = (LinearLayout) ((LayoutInflater) activity.that
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(RInformation.STREAMAPP_LIST_TAB, null);

		this.tab1Button = (Button)rootView.findViewById(RInformation.STREAMAPP_LIST_BNT_TAB1);
		this.tab1Button.setOnClickListener(this);

		this.tab2Button = (Button)rootView.findViewById(RInformation.STREAMAPP_LIST_BNT_TAB2);
		this.tab2Button.setOnClickListener(this);

		this.selectTab(TAB_RIGHT);
		
	}
	
	public void setListener(OnTabSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// Only the two tab buttons register this listener, so any click not from the left button
		// selects the right tab.
		if (v == this.tab1Button) {
			this.selectTab(TAB_LEFT);
		} else {
			this.selectTab(TAB_RIGHT);
		}
	}

	/**
	 * The active tab gets a rounded background and white text, and the other gets a transparent
	 * background and blue text. The listener fires on every call, even when that tab is already
	 * selected.
	 */
	public void selectTab(int which) {
		if (which == ListTabBar.TAB_LEFT) {
			this.tab1Button.setBackgroundResource(RInformation.STREAMAPP_SWIPE_LEFT_BUT_CORNERS);
			this.tab1Button.setTextColor(Color.WHITE);
			this.tab2Button.setBackgroundColor(Color.TRANSPARENT);
			this.tab2Button.setTextColor(Color.parseColor("#0080FC"));
		} else {
			this.tab1Button.setBackgroundColor(Color.TRANSPARENT);
			this.tab1Button.setTextColor(Color.parseColor("#0080FC"));
			this.tab2Button.setBackgroundResource(RInformation.STREAMAPP_SWIPE_RIGHT_BUT_CORNERS);
			this.tab2Button.setTextColor(Color.WHITE);
		}
		if( null != this.listener ) {
			this.listener.onTabSelected(which);
		}
	}

}
