/*
 * Builds and drives a title bar for an activity that shows several apps. The header shows either
 * one app's name or a scrolling strip of app tabs, plus a page-title button with a dropdown, an
 * app menu popup and a close button. The tabs list and the children of tabContentLayout are kept
 * in the same order, and currentAppId/currentAppName name the app whose title data and menus are
 * on screen. setTitleData adds apps and watches them stop. updateTabItem stores per-app title and
 * menu JSON and redraws the button for the current app, and tab clicks or onAppChanged go through
 * switchTab, which replays that stored data. hideBar/showBar collapse or restore the bar next to
 * the sibling content view, overlaying a snapshot of the page's fixed bottom strip during a 500 ms
 * delay, while the animating flag blocks overlapping calls.
 */
package io.dcloud.appstream.actionbar.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.dcloud.EntryProxy;
import io.dcloud.RInformation;
import io.dcloud.WebAppActivity;
import io.dcloud.appstream.actionbar.widget.model.TabItem;
import io.dcloud.common.DHInterface.IActivityHandler;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.common.adapter.ui.AdaContainerFrameItem;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.JSUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives tab clicks from TitleBarTabContentLayout and mask changes from TabScrollView; initViews
 * registers this instance with both.
 */
public class TitleBarLayout extends LinearLayout implements TitleBarTabContentLayout.OnTabEventListener, TabScrollView.MaskListener{
	/**
	 * Bar height in dp; every use goes through dpToPx, so at density 2.0 the 42 dp header is 84 px
	 * tall.
	 */
	int titleHeight = 42;
	private boolean initialized = false;
	private long lastTabClickTime = 0;
	private long lastSwitchTime = 0;
	private TextView tabTitleView;
	private LinearLayout menuView;
	private LinearLayout tabBackButton;
	private PopupWindow menuPopup,dropdownPopup;
	/**
	 * Index i of this list always matches child i of tabContentLayout, because addTab appends to
	 * both and removeTab removes the same index from both.
	 */
	private ArrayList<TabItem> tabs = new ArrayList<TabItem>();
	private Activity activity;
	private LinearLayout menuButton, closeButton, dropdownView;
	private RelativeLayout rootLayout, tabContainer = null;
	private TabScrollView tabScrollView = null;
	private TitleBarTabContentLayout tabContentLayout = null;
	private View tabRightMask = null;
	private ImageView tabSplitView = null;
	private View bottomDivider = null;
	/**
	 * Set while hideBar/showBar/hideContent/showContent run; each returns at once if it is already
	 * true, so a delayed hide or show cannot overlap another.
	 */
	private boolean animating;
	/**
	 * Sibling view that holds the page content, found lazily by ensureContentView and resized when
	 * the bar hides or shows.
	 */
	private View contentView;
	private DisplayMetrics metrics;
	/**
	 * Content height stored by the last hideBar: the stretched pixel height when a snapshot was
	 * used, otherwise MATCH_PARENT, and 0 before any hideBar; hideContent(true) reuses it.
	 */
	private int fixBottomHeight;
	private ImageView fixBottomImage;
	private Bitmap fixBottomBitmap;
	private TextView titleView;
	private String currentAppId;
	private int menuWidth, buttonWidth, menuOffsetX, dropdownOffsetX, dropdownWidth;
	private String currentAppName;
	private View badgeView;
	/**
	 * Soft reference to the app passed to onAppChanged; once it is cleared, getAppCurrentWebview
	 * and getAppDisplayWebviewCount fall back to null and 0.
	 */
	private SoftReference<IApp> appRef;
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi") 
	public TitleBarLayout(Activity activity) {
		super(activity);
		setBackgroundColor(Color.parseColor("#1b1a1f"));
		// The activity must be stored before initViews, since every view it creates is built with
		// this context.
		this.activity = activity;
		initViews();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch that reaches the bar itself, so unhandled touches on empty bar
		// areas do not pass up to the parent.
		return true;
	}
	
	public void setTitleData(final IApp app){
		titleView.setText(app.obtainAppName());
		currentAppName = app.obtainAppName();
		currentAppId = app.obtainAppId();
		// Replaces any earlier status listener on the app; only onStoped does work here.
		app.setIAppStatusListener(new IApp.IAppStatusListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public boolean onStop() {
				return false;
			}
			
			@Override
			public String onStoped(boolean inject, String nextAppid) {
				// When the stop is not an injection, the stopped app's tab is removed and, if tabs
				// remain, the tab of the next app becomes current.
				if (!inject) {
					removeTab(app.obtainAppId());
					// findTab and findTabView return null for an unknown next id, so the title is
					// left as it was and setSelectedView/scrollToTab get null.
					if(null != tabs && 0 < tabs.size()){
						TabItem tabItem = findTab(nextAppid);
						if(null != tabItem){
							currentAppName = tabItem.getTitle();
							currentAppId = tabItem.getAppId();
							titleView.setText(currentAppName);
						}
						View tabView = findTabView(nextAppid);
						tabContentLayout.setSelectedView(tabView);
						scrollToTab(tabView);
						// One-shot check after the next layout: if the scroll view is wider than
						// the tab strip, all tabs fit, so the right fade mask is hidden.
						tabContentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
								new OnGlobalLayoutListener() {
									@SuppressWarnings("deprecation")
									@Override
									public void onGlobalLayout() {
										tabContentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(
												this);
										if (tabScrollView.getWidth() > tabContentLayout.getWidth()) {
											if(null != tabRightMask){
												setTabRightMaskVisibility(View.INVISIBLE);
											}
										}
									}
								});
						updateTabVisibility();
					}
				}
				// The next app id is passed back unchanged.
				return nextAppid;
			}

			@Override
			public void onPause(IApp pauseApp, IApp resumeApp) {
				
				
			}
		});
		TabItem tabItem = new TabItem();
		tabItem.setTitle(app.obtainAppName());
		tabItem.setAppId(app.obtainAppId());
		// A new app gets a tab (addTab also makes it current); an existing one just has the
		// current tab reselected and scrolled into view when more than one tab exists.
		if(null == findTab(app.obtainAppId())){
			addTab(tabItem);
		}else{
			if(null != tabs && 1 < tabs.size()){
				View tabView = findTabView(currentAppId);
				tabContentLayout.setSelectedView(tabView);
				scrollToTab(tabView);
			}
		}
	}
	
	public void updateTabItem(String appId, String titleJson, String menuJson, final IWebview webview, String callbackId){
		try{
			// Blank ids are ignored; data for any other id is stored first, even for an app that
			// is not current, so switchTab can replay it later.
			if(isBlank(appId)){
				return;
			}
			TabItem tabItem = findTab(appId);
			if(null == tabItem){
				tabItem = new TabItem();
			}
			tabItem.setTitleJson(titleJson);
			tabItem.setMenuJson(menuJson);
			tabItem.setWebview(webview);
			tabItem.setCallbackId(callbackId);
			// Only the current app redraws the title button; other apps just keep their stored
			// data.
			if(!appId.equals(currentAppId)){
				return;
			}
			// No title JSON hides the title button; JSON without a "title" key does the same
			// below, while a blank title leaves the button as it was.
			if(isBlank(titleJson)){
				tabBackButton.setVisibility(View.INVISIBLE);
			}else{
				final JSONObject json = new JSONObject(titleJson);
				if(null != json && json.has("title")){
					String title = json.getString("title");
					if(!isBlank(title)){
						// Closes the dropdown of the previous page before its contents are
						// replaced.
						if(null != dropdownPopup){
							dropdownPopup.dismiss();
						}
						tabBackButton.setVisibility(View.VISIBLE);
						
						// Showing the button changes the width left for the tab strip, so the
						// current tab is scrolled into view once, after the next layout, and the
						// listener removes itself.
						tabContainer.getViewTreeObserver().addOnGlobalLayoutListener(
								new OnGlobalLayoutListener() {

									@Override
									public void onGlobalLayout() {
										// The listener scrolls once and is removed.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
											tabContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
										} else {
											tabContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
										}
										scrollToTab(findTabView(currentAppId));
									}
								});
						
						tabTitleView.setText(title);
						// The button is active only when a webview is given and it still has both
						// its app and its native webview; otherwise its text is grey and clicks
						// are off.
						boolean enable = null != webview && null != webview.obtainApp() && null != webview.obtainWebview();
						tabTitleView.setTextColor(enable?Color.WHITE:Color.GRAY);
						tabBackButton.setEnabled(enable);
						tabBackButton.setClickable(enable);
						badgeView.setVisibility(View.GONE);
						// The badge dot shows only for an active button whose JSON has badge true;
						// for example {"title":"Inbox","badge":true} shows it.
						if(enable && json.has("badge")){
							badgeView.setVisibility(json.getBoolean("badge")?View.VISIBLE:View.GONE);
						}
						final String menuJsonBack = menuJson;
						// Replaces the listener set in initViews, which only showed the popup.
						tabBackButton.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View view) {
								badgeView.setVisibility(View.GONE);
								try {
									// Writes badge false back into the stored title JSON so that a
									// later switchTab replay does not show the dot again.
									TabItem tabItem = findTab(currentAppId);
									if(null != tabItem){
										String tabJson = tabItem.getTitleJson();
										JSONObject json = new JSONObject(tabJson);
										json.put("badge", false);
										tabItem.setTitleJson(json.toString());
									}
									// json here is the title JSON captured when this listener was
									// built, so its click callback id is the one from that
									// updateTabItem call.
									if(null != webview && null != webview.obtainWebview() && json.has("__plus__onclickCallbackId")){
										String callbackId = json.getString("__plus__onclickCallbackId");
										if(!TitleBarLayout.this.isBlank(callbackId)){
											JSUtil.execCallback(webview, json.getString("__plus__onclickCallbackId"), null, JSUtil.OK, true, true);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								// The dropdown contents must be built from the menu JSON before
								// showMenuPopup, which only shows an existing dropdownView.
								TitleBarLayout.this.showPopupMenu(menuJsonBack, webview, callbackId);
								showMenuPopup();
							}
						});
					}
				}else{
					// JSON without a "title" key hides the button.
					tabBackButton.setVisibility(View.INVISIBLE);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void clearTabItem(String appId){
		// Hides the button and drops all stored title, menu and callback data for the app, so a
		// later switchTab replay hides the button too.
		tabBackButton.setVisibility(View.INVISIBLE);
		if(null != dropdownPopup){
			dropdownPopup.dismiss();
		}
		TabItem tabItem = findTab(appId);
		if(null != tabItem){
			tabItem.setTitleJson(null);
			tabItem.setMenuJson(null);
			tabItem.setWebview(null);
			tabItem.setCallbackId(null);
		}
	}
	
	public void onAppSelected(String appId) {
		
	}
	
	public int getTitleHeight(){
		return titleHeight;
	}
	
	private void initViews(){
		// Popup widths and offsets come from the screen width: at 1080 px and density 3.0,
		// menuWidth is 474, so menuOffsetX = 1080 - 474 - 15 = 591 and dropdownOffsetX = 1080 -
		// 474 - 144 = 462.
		menuWidth = dpToPx(158);
		dropdownWidth = dpToPx(158);
		buttonWidth = dpToPx(45);
		menuOffsetX = activity.getResources().getDisplayMetrics().widthPixels - menuWidth - TitleBarLayout.this.dpToPx(5);
		dropdownOffsetX = activity.getResources().getDisplayMetrics().widthPixels - dropdownWidth - TitleBarLayout.this.dpToPx(48);
		rootLayout = new RelativeLayout(activity);
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(titleHeight)));
		rootLayout.setBackgroundColor(Color.parseColor("#1b1a1f"));
		
		RelativeLayout headerLayout = new RelativeLayout(activity);
		headerLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(titleHeight)));
		
		// This id lets the tab container and the title view be placed LEFT_OF the buttons, so they
		// never run under them.
		final LinearLayout buttonLayout = new LinearLayout(activity);
		buttonLayout.setId(RInformation.DCLOUD_TITLE_VIEW_CONTENT_BUTTON_LAYOUT);
		buttonLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
		tabSplitView = new ImageView(activity);
		tabSplitView.setImageResource(RInformation.DCLOUD_TITLE_TAB_SPLIT);
		tabSplitView.setVisibility(View.INVISIBLE);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(0, 0, dpToPx(5), 0);
		buttonLayout.addView(tabSplitView, layoutParams);
		
		// Starts hidden; updateTabItem shows it and swaps its click listener once a page title
		// arrives.
		tabBackButton = new LinearLayout(activity);
		tabBackButton.setOrientation(LinearLayout.HORIZONTAL);
		tabBackButton.setGravity(Gravity.CENTER);
		tabBackButton.setBackgroundResource(RInformation.DCLOUD_TITLE_BNT_SELECTOR);
		tabBackButton.setVisibility(View.INVISIBLE);
		tabBackButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMenuPopup();
			}
		});
		
		LinearLayout tabLayout = new LinearLayout(activity);
		tabLayout.setOrientation(LinearLayout.HORIZONTAL);
		tabLayout.setGravity(Gravity.CENTER);
		tabTitleView = new TextView(activity);
		tabTitleView.setText("");
		tabTitleView.setEnabled(false);
		tabTitleView.setClickable(false);
		tabTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tabTitleView.setTextColor(Color.WHITE);
		tabLayout.addView(tabTitleView);
		// A 5x5 dp dot at the top right of the title text.
		badgeView = new View(activity);
		badgeView.setVisibility(View.GONE);
		badgeView.setBackgroundResource(RInformation.DRAWABLE_SLT_ABOUT_TEXT_COLOR);
		LinearLayout.LayoutParams _layoutParams = new LinearLayout.LayoutParams(dpToPx(5), dpToPx(5));
		_layoutParams.gravity = Gravity.TOP;
		tabLayout.addView(badgeView, _layoutParams);
		
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = dpToPx(10);
		layoutParams.rightMargin = dpToPx(10);
		tabBackButton.addView(tabLayout, layoutParams);
		
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		buttonLayout.addView(tabBackButton, layoutParams);
		
		menuButton = new LinearLayout(activity);
		menuButton.setId(RInformation.DCLOUD_TITLE_VIEW_MENU_ID);
		menuButton.setGravity(Gravity.CENTER);
		menuButton.setBackgroundResource(RInformation.DCLOUD_TITLE_BNT_SELECTOR);
		ImageView menuIconView = new ImageView(activity);
		menuIconView.setEnabled(false);
		menuIconView.setClickable(false);
		menuIconView.setImageResource(RInformation.DCLOUD_TITLE_MENU);
		// Does nothing until an app is current; the popup is created once around menuView and
		// shown below the header at menuOffsetX.
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(null == currentAppId || "".equals(currentAppId)){
					return ;
				}
				// getMenuView rebuilds the items on every click, so enabled states reflect the
				// current app.
				LinearLayout menuContentView = getMenuView();
				if (menuPopup==null && null!=menuContentView) {
					menuPopup = new PopupWindow(menuContentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
					menuPopup.setTouchable(true);
					menuPopup.setBackgroundDrawable(new BitmapDrawable());
				}
				 if(!menuPopup.isShowing()){
					 menuPopup.showAsDropDown(rootLayout, menuOffsetX, 0);
				 }
			}
		});
		LinearLayout.LayoutParams menuLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.MATCH_PARENT);
		menuLayoutParams.leftMargin = dpToPx(10);
		menuLayoutParams.rightMargin = dpToPx(10);
		menuButton.addView(menuIconView, menuLayoutParams);
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		buttonLayout.addView(menuButton, layoutParams);
		
		closeButton = new LinearLayout(activity);
		closeButton.setOrientation(LinearLayout.HORIZONTAL);
		closeButton.setGravity(Gravity.CENTER_VERTICAL);
		closeButton.setBackgroundResource(RInformation.DCLOUD_TITLE_BNT_SELECTOR);
		final ImageView closeView = new ImageView(activity);
		closeView.setImageResource(RInformation.DCLOUD_TITLE_CLOSE);
		LinearLayout.LayoutParams closeLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		closeLayoutParams.leftMargin = dpToPx(10);
		closeLayoutParams.rightMargin = dpToPx(10);
		closeButton.addView(closeView, closeLayoutParams);
		// Closing finishes the whole hosting activity, not just one tab.
		closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		buttonLayout.addView(closeButton, buttonLayoutParams);
		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		headerLayout.addView(buttonLayout, relativeLayoutParams);
		
		// Hidden until updateTabVisibility finds other than exactly one tab.
		tabContainer = new RelativeLayout(activity);
		tabContainer.setBackgroundColor(Color.parseColor("#1b1a1f"));
		tabContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(42)));
		tabContainer.setVisibility(View.INVISIBLE);
		
		tabScrollView = new TabScrollView(activity);
		// The scroll view reports mask changes back through onLeftMaskVisibility and
		// onRightMaskVisibility.
		tabScrollView.setShowMask(this);
		tabScrollView.setScrollbarFadingEnabled(false);
		tabScrollView.setHorizontalFadingEdgeEnabled(false);
		tabScrollView.setHorizontalScrollBarEnabled(false);
		tabContentLayout = new TitleBarTabContentLayout(activity);
		tabContentLayout.setClickable(true);
		tabContentLayout.setOnItemClickListener(this);
		tabContentLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams tabContentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		tabScrollView.addView(tabContentLayout, tabContentLayoutParams);
		LinearLayout.LayoutParams tabLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		tabContainer.addView(tabScrollView, tabLayoutParams);
		// A 50 dp fade drawn over the right edge of the strip, sharing the container with the
		// scroll view rather than taking space from it.
		tabRightMask = new View(activity);
		tabRightMask.setVisibility(View.INVISIBLE);
		tabRightMask.setBackgroundResource(RInformation.DCLOUD_TITLE_TAB_MASK_RIGHT);
		RelativeLayout.LayoutParams tabRightMaskLayoutParams = new RelativeLayout.LayoutParams(dpToPx(50), LayoutParams.FILL_PARENT);
		tabRightMaskLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		tabContainer.addView(tabRightMask, tabRightMaskLayoutParams);
		
		// Spans from the left edge to the button strip with 4 dp margins.
		RelativeLayout.LayoutParams _tabLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		_tabLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		_tabLayoutParams.addRule(RelativeLayout.LEFT_OF, RInformation.DCLOUD_TITLE_VIEW_CONTENT_BUTTON_LAYOUT);
		_tabLayoutParams.leftMargin = dpToPx(4);
		_tabLayoutParams.rightMargin = dpToPx(4);
		headerLayout.addView(tabContainer, _tabLayoutParams);
		
		// Shown in place of the tab strip when exactly one tab exists.
		titleView = new TextView(activity);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		titleView.getPaint().setFakeBoldText(true);
		titleView.setVisibility(View.INVISIBLE);
		relativeLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		relativeLayoutParams.addRule(RelativeLayout.LEFT_OF, RInformation.DCLOUD_TITLE_VIEW_CONTENT_BUTTON_LAYOUT);
		relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		relativeLayoutParams.leftMargin = dpToPx(20);
		headerLayout.addView(titleView, relativeLayoutParams);
		
		RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(titleHeight));
		rootLayout.addView(headerLayout, headerLayoutParams);
		
		// A 2 dp line along the bottom, shown together with the tab strip.
		bottomDivider = new View(activity);
		bottomDivider.setVisibility(View.INVISIBLE);
		bottomDivider.setBackgroundColor(Color.parseColor("#313131"));
		RelativeLayout.LayoutParams dividerLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,dpToPx(2));
		dividerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rootLayout.addView(bottomDivider, dividerLayoutParams);
		
		addView(rootLayout);
	}
	
	private void removeTab(String appId){
		// Removes the first matching entry and the view at the same index, keeping the list and
		// the strip in step; unknown ids change nothing.
		if(null == tabContentLayout || null == tabs || isBlank(appId)){
			return;
		}
		for(int index = 0; index < tabs.size(); index++){
			if(appId.equals(tabs.get(index).getAppId()) ){
				tabs.remove(index);
				if(0 <= index && index < tabContentLayout.getChildCount()){
					tabContentLayout.removeViewAt(index);
				}
				break;
			}
		}
	}
	
	private void addTab(TabItem tabItem){
		// Tabs with a blank title are never added.
		if(null == tabContentLayout || null == tabItem || isBlank(tabItem.getTitle())){
			return;
		}
		// The item becomes current before the duplicate check, so re-adding an existing id still
		// switches the current app.
		currentAppName = tabItem.getTitle();
		currentAppId = tabItem.getAppId();
		if(null == findTab(tabItem.getAppId())){
			tabs.add(tabItem);
			View v = createTabView(tabItem);
			tabContentLayout.addView(v);
			// After the new tab is laid out, if the strip is wider than the scroll view and has
			// more than one tab, the width difference is passed to scrollHorizontally so the newly
			// added last tab is shown.
			tabContentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
					new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							tabContentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(
									this);
							if(tabScrollView.getWidth() < tabContentLayout.getWidth() && 1 < tabContentLayout.getChildCount()){
								tabScrollView.scrollHorizontally(tabContentLayout.getWidth()-tabScrollView.getWidth(), tabScrollView.getScrollY());
							}
						}
					});
		}
		updateTabVisibility();
	}
	
	private View findTabView(String appId){
		// Returns null when the strip has fewer than two views, so a single tab is never selected
		// or scrolled.
		if(null == tabContentLayout || 1 >= tabContentLayout.getChildCount() || isBlank(appId)){
			return null;
		}
		for(int index = 0; index < tabContentLayout.getChildCount(); index++){
			Object tag = tabContentLayout.getChildAt(index).getTag();
			if(appId.equals(tag)){
				return tabContentLayout.getChildAt(index);
			}
		}
		return null;
	}
	
	private View createTabView(TabItem tabItem){
		final LinearLayout layout = new LinearLayout(activity);
		// The app id tag is how findTabView finds this view again.
		layout.setTag(tabItem.getAppId());
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(Color.parseColor("#1b1a1f"));
		TextView textView = new TextView(activity);
		textView.setText(tabItem.getTitle());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		textView.setTextColor(getResources().getColorStateList(RInformation.DCLOUD_TITLE_TAB_ITEM_TEXT_COLOR_SELECTOR));
		textView.setBackgroundResource(RInformation.DCLOUD_TITLE_TAB_ITEM_TEXT_BG_SELECTOR);
		// The current app's tab starts selected, which drives the text color and background
		// selectors.
		textView.setSelected(currentAppId.equals(tabItem.getAppId()));
		textView.setGravity(Gravity.CENTER);
		textView.setClickable(false);
		textView.setEnabled(false);
		if(currentAppId.equals(tabItem.getAppId())){
			textView.getPaint().setFakeBoldText(true);
		}else{
			textView.getPaint().setFakeBoldText(false);
		}
		textView.setSingleLine();
		textView.setMaxLines(1);
		textView.setEllipsize(TruncateAt.END);
		// Width example at density 2.0: a title that measures 60 px gives textWidth = 60 + 2 * 28
		// = 116 and a container width of 116 + 2 * 2 = 120.
		final int textWidth = (int) (measureTabText(textView, tabItem.getTitle()) + 2 * dpToPx(14));
		final int minWidth = textWidth + dpToPx(1) * 2;
		layout.setLayoutParams(new LinearLayout.LayoutParams(minWidth, LayoutParams.MATCH_PARENT));
		LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(textWidth, LayoutParams.MATCH_PARENT);
		layout.addView(textView, textLayoutParams);
		return layout;
	}
	
	private void scrollToTab(View view){
		try {
			// Only scrolls when the strip is wider than the scroll view; positions are read in
			// screen coordinates.
			if(tabContentLayout.getWidth() > tabScrollView.getWidth()){
				int[] pos = new int[2];
				if(null != view){
					view.getLocationOnScreen(pos);
					int _moveX = 0;
					int tabRight = pos[0] + view.getWidth();
					// The tab starts left of the screen edge, so the strip is scrolled by that
					// negative offset to bring its left edge back.
					if(pos[0] < 0){
						_moveX = pos[0];
						if(null != view.getParent()){
							ViewGroup parent = (ViewGroup) view.getParent();
							View child = parent.getChildAt(parent.getChildCount()-1);
							int[] childPos = new int[2];
							child.getLocationOnScreen(childPos);
							int childRight = childPos[0] + child.getWidth();
							int[] scrollViewPos = new int[2];
							tabScrollView.getLocationOnScreen(scrollViewPos);
							int scrollViewRight = scrollViewPos[0] + tabScrollView.getWidth();
							if(childRight + Math.abs(pos[0]) > scrollViewRight){//最后一个tab宽度+第一个tab左侧隐藏的宽度 > tab container的宽度
								setTabRightMaskVisibility(View.VISIBLE);
							}
						}
						// For example, a tab at x = -80 gives a move of -80.
						tabScrollView.scrollHorizontally(_moveX, tabScrollView.getScrollY());
						
					}
					
					//设置右侧mask是否显示
					int[] maskPos = new int[2];
					// The mask's screen position sets where a tab's right edge should stop after
					// scrolling.
					tabRightMask.getLocationOnScreen(maskPos);
					int _maskRight = maskPos[0] + tabRightMask.getWidth();
					if(tabScrollView.getRight() < tabRight){//屏幕内没有显示
						_moveX = 0;
						boolean isLastChild = false;
						if(null != view.getParent()){
							ViewGroup parent = (ViewGroup) view.getParent();
							for(int index = 0; index < parent.getChildCount(); index++){
								if(view == parent.getChildAt(index)){
									isLastChild = index == parent.getChildCount() - 1;
									break;
								}
							}
						}
						// The last tab is scrolled so its right edge meets the mask's right edge,
						// and the mask is hidden since nothing lies beyond it.
						if(isLastChild){
							_moveX = tabRight - _maskRight;
							setTabRightMaskVisibility(View.INVISIBLE);
							tabScrollView.scrollHorizontally(_moveX, tabScrollView.getScrollY());
						}else if (!isLastChild){
							// Other tabs stop at the mask's left edge with the mask shown: with
							// tabRight 1000 and the mask at 900, the move is 100.
							_moveX = tabRight - maskPos[0];
							setTabRightMaskVisibility(View.VISIBLE);
							tabScrollView.scrollHorizontally(_moveX, tabScrollView.getScrollY());
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setTabLeftMaskVisibility(int visibility){
	}
	
	@SuppressLint("NewApi") private void setTabRightMaskVisibility(int visibility){
		// Visibility is set only when it changes, but the mask is redrawn on every call, both
		// directly and by post.
		if(visibility != tabRightMask.getVisibility()){
			tabRightMask.setVisibility(visibility);
		}
		tabRightMask.invalidate();
		tabRightMask.postInvalidate();
	}

	@Override
	public void onItemClick(View parent, int index) {
		// The first tab click ever shows a one-time tip, and a flag saved in shared preferences
		// keeps it from showing again.
		SharedPreferences pref = activity.getSharedPreferences("TITLEBAR_TAB_ITEM_CLICK", Context.MODE_PRIVATE); 
		boolean isFirstTabItemClick = !pref.getBoolean("TITLEBAR_TAB_ITEM_CLICKED", false);
		if(isFirstTabItemClick){
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("TITLEBAR_TAB_ITEM_CLICKED", true);
			editor.commit();
			Toast toast = Toast.makeText(activity, "双击当前标签可关闭", Toast.LENGTH_SHORT);
			// The tip appears at the top of the screen, offset by the bar's bottom edge so it sits
			// just below the bar.
			toast.setGravity(Gravity.TOP, 0, TitleBarLayout.this.getBottom());
			toast.show();
		}
		scrollToTab(parent);
		// Switching happens only with two or more tabs and when the clicked tab is not already
		// current; the activity is then told through notifyTabChange.
		if(null != tabs && 1 < tabs.size() && !tabs.get(index).getAppId().equals(currentAppId)){
			tabContentLayout.setSelectedView(parent);
			currentAppName = tabs.get(index).getTitle();
			currentAppId = tabs.get(index).getAppId();
			switchTab(currentAppId);
			notifyTabChange(currentAppId);
		}
	}
	
	@Override
	public void onItemDoubleClick(int index) {
		// A double click closes a tab only when it is the current one and another tab remains.
		if(null != tabs && 1 < tabs.size() && tabs.get(index).getAppId().equals(currentAppId)){
			closeWindow(tabs.get(index).getAppId());
		}
	}
	
	@Override
	public void onLeftMaskVisibility(int visibility) {
		setTabLeftMaskVisibility(visibility);
	}

	@Override
	public void onRightMaskVisibility(int visibility) {
		setTabRightMaskVisibility(visibility);
	}
	
	@SuppressLint("NewApi")
	private LinearLayout getMenuView(){
		// The same layout object is reused and cleared, because the menu popup holds it after its
		// first creation.
		if(null == menuView){
			menuView = new LinearLayout(activity);
			menuView.setBackgroundColor(Color.parseColor("#1b1a1f"));
			menuView.setOrientation(LinearLayout.VERTICAL);
		}else{
			menuView.removeAllViews();
		}
		menuView.addView(createMenuItem(RInformation.DCLOUD_TITLE_MENU_SHARE, "分    享", true, true, new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareApp();
				menuPopup.dismiss();
			}
		}));
		// Add to desktop is enabled only once the app icon is in the disc cache; the lookup starts
		// a download otherwise.
		menuView.addView(createMenuItem(RInformation.DCLOUD_TITLE_MENU_ADD, "添加到桌面", true, !TextUtils.isEmpty(getShortCutIconLocalPath()), new OnClickListener() {
			@Override
			public void onClick(View v) {
				createDesktopShortcut();
				menuPopup.dismiss();
			}
		}));
		// Refresh appears only for ids BaseInfo treats as wap2app, and only while the app displays
		// exactly one webview.
		if(BaseInfo.isWap2AppAppid(currentAppId) && 1 == getAppDisplayWebviewCount()){
			menuView.addView(createMenuItem(RInformation.DCLOUD_TITLE_MENU_RENOVATE, "刷    新", true, true, new OnClickListener() {
				@Override
				public void onClick(View v) {
					menuPopup.dismiss();
					reloadWebview();
				}
			}));
		}
		// Close tab appears only when another tab would remain.
		if(null != tabs && 1 < tabs.size()){
			menuView.addView(createMenuItem(RInformation.DCLOUD_TITLE_MENU_CLOSE, "关闭标签页", false, !TextUtils.isEmpty(currentAppId), new OnClickListener() {
				@Override
				public void onClick(View v) {
					closeWindow(currentAppId);
					menuPopup.dismiss();
				}
			}));
		}
		return menuView;
	}

	private LinearLayout createMenuItem(int iconId, String label, boolean hasDivider, boolean isValid, OnClickListener listener){
		LinearLayout menuItemView = new LinearLayout(activity);
		menuItemView.setOrientation(LinearLayout.VERTICAL);
		// Invalid items get no listener, are disabled and show a grey label.
		if(isValid){
			menuItemView.setOnClickListener(listener);
		}
		menuItemView.setClickable(isValid);
		menuItemView.setEnabled(isValid);
		menuItemView.setBackgroundResource(RInformation.DCLOUD_TITLE_MENU_ITEM_SELECTOR);
		LinearLayout menuItemLayout = new LinearLayout(activity);
		menuItemLayout.setGravity(Gravity.CENTER_VERTICAL);
		menuItemLayout.setOrientation(LinearLayout.HORIZONTAL);
		menuItemLayout.setLayoutParams(new LayoutParams(menuWidth, LayoutParams.WRAP_CONTENT));
		ImageView img = new ImageView(activity);
		img.setImageResource(iconId);
		img.setEnabled(false);
		img.setClickable(false);
		LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		iconLayoutParams.setMargins(dpToPx(18), 0, 0, 0);
		menuItemLayout.addView(img, iconLayoutParams);
		TextView labelView = createMenuLabel(label);
		if(!isValid){
			labelView.setTextColor(Color.parseColor("#878788"));
		}
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		labelParams.setMargins(dpToPx(10), dpToPx(15), 0, dpToPx(15));
		menuItemLayout.addView(labelView, labelParams);
		menuItemView.addView(menuItemLayout);
		if(hasDivider){
			menuItemView.addView(createDivider());
		}
		return menuItemView;
	}
	@SuppressLint("NewApi")
	private LinearLayout createCustomMenuItem(final String title, final String iconUrl, final boolean isChecked, boolean hasDivider, OnClickListener listener){
		LinearLayout view = new LinearLayout(activity);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setOnClickListener(listener);
		view.setLayoutParams(new LayoutParams(dropdownWidth, LayoutParams.WRAP_CONTENT));
		view.setBackgroundResource(RInformation.DCLOUD_TITLE_MENU_ITEM_SELECTOR);
		LinearLayout innerLayout = new LinearLayout(activity);
		innerLayout.setGravity(Gravity.CENTER_VERTICAL);
		innerLayout.setOrientation(LinearLayout.HORIZONTAL);
		innerLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		final ImageView imgView = new ImageView(activity);
		imgView.setEnabled(false);
		imgView.setClickable(false);
		LinearLayout.LayoutParams imgViewParams = new LinearLayout.LayoutParams(dpToPx(26), dpToPx(26));
		imgViewParams.setMargins(dpToPx(13), 0, 0, 0);
		innerLayout.addView(imgView, imgViewParams);
		// The check mark is the default image; it stays invisible unless the item is checked.
		imgView.setImageResource(RInformation.DCLOUD_TITLE_CUSTOM_MENU_SELECTED);
		imgView.setVisibility(View.INVISIBLE);
		// With an icon URL the loaded bitmap replaces the check mark, and it is shown only for
		// checked items; a failed or cancelled load leaves the view invisible.
		if(!isBlank(iconUrl)){
			ImageLoader.getInstance().displayImage(iconUrl, imgView, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					if(view instanceof ImageView){
						((ImageView)view).setImageBitmap(loadedImage);
					}
					view.setVisibility(isChecked?View.VISIBLE:View.INVISIBLE);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
			});
		}else{
			imgView.setVisibility(isChecked?View.VISIBLE:View.INVISIBLE);
		}
		TextView titleView = createMenuLabel(title);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleParams.setMargins(dpToPx(10), dpToPx(15), dpToPx(5), dpToPx(15));
		innerLayout.addView(titleView, titleParams);
		view.addView(innerLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		if(hasDivider){
			view.addView(createDivider());
		}
		return view;
	}
	
	@SuppressLint("NewApi")
	private TextView createMenuLabel(String label){
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView labelView = new TextView(activity);
		labelView.setLayoutParams(labelParams);
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		labelView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		labelView.setTextColor(Color.WHITE);
		labelView.setText(label);
		labelView.setEnabled(false);
		labelView.setClickable(false);
		labelView.setSingleLine(true);
		labelView.setEllipsize(TruncateAt.END);
		labelView.setMaxLines(1);
		return labelView;
	}
	
	private View createDivider(){
		View view = new View(activity);
		view.setLayoutParams(new ViewGroup.LayoutParams(menuWidth, 1));
		view.setBackgroundColor(Color.parseColor("#333237"));
		return view;
	}
	
	private void showMenuPopup(){
		// The dropdown popup is created once around dropdownView; showPopupMenu must have filled
		// dropdownView first or nothing is shown.
		if(dropdownPopup==null && null !=dropdownView){
			dropdownPopup = new PopupWindow(dropdownView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			dropdownPopup.setTouchable(true);
			dropdownPopup.setBackgroundDrawable(new BitmapDrawable());
		}
		if(null != dropdownPopup && !dropdownPopup.isShowing()){
			dropdownPopup.showAsDropDown(rootLayout, dropdownOffsetX, 0);
		}
	}
	
	private void showPopupMenu(String menuJson, final IWebview webview, final String callbackId){
		try {
			if(isBlank(menuJson)){
				return;
			}
			JSONArray json = new JSONArray(menuJson);
			// Each call rebuilds the dropdown from the JSON array; entries without a non-blank
			// title are skipped.
			if(null != json && 0 < json.length()){
				if(null == dropdownView){
					dropdownView = new LinearLayout(activity);
				}else{
					dropdownView.removeAllViews();
				}
				ScrollView scrollView = new ScrollView(activity);
				LinearLayout.LayoutParams lp;
				// More than eight entries cap the height at 7.7 rows of 46 dp: at density 2.0 that
				// is (int)(7.7 * 92) = 708 px, and the rest scrolls.
				if(8 < json.length()){
					lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)(7.7f * dpToPx(46)));
				}else{
					lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				}
				LinearLayout layout = new LinearLayout(activity);
				layout.setBackgroundColor(Color.parseColor("#1b1a1f"));
				layout.setOrientation(LinearLayout.VERTICAL);
				for(int index = 0; index < json.length(); index++){
					final JSONObject jsonObj = json.getJSONObject(index);
					if(jsonObj.has("title")){
						String title = jsonObj.getString("title");
						if(!isBlank(title)){
							// The callback index is the position in the JSON array, counting
							// skipped entries, and the divider is left off only at the last array
							// position.
							final int _index = index;
							final String icon = jsonObj.has("icon")?jsonObj.getString("icon"):null;
							final boolean isChecked = jsonObj.has("checked")?jsonObj.getBoolean("checked"):false;
							View menuItemView = createCustomMenuItem(title, icon, 
									isChecked, 
									index!=json.length()-1, 
									new OnClickListener() {
										@Override
										public void onClick(View v) {
											// The dropdown closes first; the page callback runs
											// only when a callback id was given, with a payload
											// such as {index:2}.
											dropdownPopup.dismiss();
											if(!TextUtils.isEmpty(callbackId)){
												JSUtil.execCallback(
														webview, 
														callbackId, 
														String.format("{index:%d}",_index), 
														JSUtil.OK, 
														true, 
														true);
											}
										}
							});
							layout.addView(menuItemView);
						}
					}
					
				}
				scrollView.addView(layout);
				dropdownView.addView(scrollView, lp);
			}else{
				// An empty array clears the dropdown and closes it.
				if(null != dropdownView){
					dropdownView.removeAllViews();
				}
				if(null != dropdownPopup){
					dropdownPopup.dismiss();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private int dpToPx(int dp) {
		// Display metrics are read once and reused by every conversion.
		if(null == metrics){
			metrics = getResources().getDisplayMetrics();
		}
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,metrics);
	}
	
	public float measureTabText(TextView view, String text){
		if(null == view || isBlank(text)){
			return 0.0f;
		}
		// Measuring switches the paint to fake bold, so the width fits the title in its bold form.
		view.getPaint().setFakeBoldText(true);
		return view.getPaint().measureText(text);
	}
	
	public void hideCurrentBar() {
		// Both helpers act on whatever app is current at the moment of the call.
		hideBar(currentAppId);
	}
	
	public void showCurrentBar() {
		showBar(currentAppId);
	}
	
	public void hideBar(String appId){
		ensureContentView();
		// Hides only a visible bar that has a content view and no other hide or show running; the
		// tab's hidden state is stored so switchTab can restore it.
		if(null != contentView && View.VISIBLE == getVisibility() && !animating){
			animating = true;
			TabItem tabItem = findTab(appId);
			if(null != tabItem){
				tabItem.setVisibility(View.GONE);
			}
			// The snapshot sits one title height above the bottom, matching where the fixed strip
			// sits while the content is being stretched.
			boolean fixBottomAttached = attachFixBottomView(dpToPx(titleHeight));
			if(fixBottomAttached){
				// The content is stretched by the bar's height, for example 1500 + 84 = 1584 px at
				// density 2.0, and the bar is hidden after 500 ms.
				fixBottomHeight = contentView.getHeight() + dpToPx(titleHeight);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fixBottomHeight);
				contentView.setLayoutParams(lp);
				postDelayed(new Runnable() {

					@Override
					public void run() {
						// The bar goes away and the snapshot is removed and recycled before the
						// flag clears.
						TitleBarLayout.this.setVisibility(View.GONE);
						detachFixBottomView();
						animating = false;
					}

				}, 500);
			}else{
				// Without a snapshot the bar hides at once and the content fills its parent.
				fixBottomHeight = LinearLayout.LayoutParams.MATCH_PARENT;
				TitleBarLayout.this.setVisibility(View.GONE);
				animating = false;
			}
		}
	}
	
	public void showBar(String appId){
		ensureContentView();
		// Shows only a bar that is GONE; the content goes back to MATCH_PARENT at once, and any
		// snapshot, placed with no bottom margin, is removed after 500 ms.
		if(null != contentView && View.GONE == getVisibility() && !animating){
			TabItem tabItem = findTab(appId);
			if(null != tabItem){
				tabItem.setVisibility(View.VISIBLE);
			}
			animating = true;
			final boolean fixBottomAttached = attachFixBottomView(0);
			TitleBarLayout.this.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			contentView.setLayoutParams(lp);
			if(fixBottomAttached){
				postDelayed(new Runnable() {

					@Override
					public void run() {
						detachFixBottomView();
						animating = false;
					}
					
				}, 500);
			}else{
				animating = false;
			}
		}
	}
	
	public void hideContent(boolean forkChild){
		// Hides the bar with no delay or snapshot; forkChild keeps the content at the height
		// stored by the last hideBar, otherwise it fills the parent.
		ensureContentView();
		if(null != contentView && !animating){
			animating = true;
			TabItem tabItem = findTab(currentAppId);
			if(null != tabItem){
				tabItem.setVisibility(View.GONE);
			}
			TitleBarLayout.this.setVisibility(View.GONE);
			LinearLayout.LayoutParams lp = null;
			if(forkChild){
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fixBottomHeight);
			}else{
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			}
			contentView.setLayoutParams(lp);
			animating = false;
		}
	}
	
	public void showContent(){
		ensureContentView();
		if(null != contentView && !animating){
			animating = true;
			TabItem tabItem = findTab(currentAppId);
			if(null != tabItem){
				tabItem.setVisibility(View.VISIBLE);
			}
			TitleBarLayout.this.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			contentView.setLayoutParams(lp);
			animating = false;
		}
	}
	
	private boolean attachFixBottomView(int bottomMargin){
		// Returns true only after it has added a snapshot of the page's fixed bottom strip to the
		// content view; a missing webview, a height of 0 or less, a missing view, a failed capture
		// or an image already attached all return false.
		IWebview webview = getAppCurrentWebview();
		if(null != webview){
			int fixBottomHeight=webview.getFixBottom();
			if(0 >= fixBottomHeight){
				return false;
			}
			View view = webview.obtainFrameView().obtainMainView();
			if(null == view){
				return false;
			}
			// Captures the strip of the given height at the bottom of the main view as an RGB565
			// bitmap.
			fixBottomBitmap = PlatformUtil.captureView(view, false, true, new Rect(view.getLeft(), view.getBottom()-fixBottomHeight, view.getRight(), view.getBottom()), "RGB565");
			if(null == fixBottomBitmap){
				return false;
			}
			if(null == fixBottomImage){
				fixBottomImage = new ImageView(activity);
				fixBottomImage.setEnabled(false);
				fixBottomImage.setClickable(false);
			}
			// An image that still has a parent means an earlier snapshot is attached, so no second
			// one is added.
			if(null != fixBottomImage.getParent()){
				return false;
			}
			fixBottomImage.setImageBitmap(fixBottomBitmap);
			fixBottomImage.setTag("fixBottomView");
			// The content view is cast to ViewGroup and given FrameLayout parameters, anchoring
			// the image at its bottom.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.BOTTOM;
			lp.bottomMargin = bottomMargin;
			((ViewGroup)contentView).addView(fixBottomImage, lp);
			// A RootLayout parent is told a fixed-bottom overlay is present.
			ViewParent parent = getParent();
			if(null != parent && parent instanceof RootLayout){
				((RootLayout) parent).setHasFixBootomView(true);
			}
			return true;
		}
		return false;
	}
	
	private void detachFixBottomView() {
		// The image is removed only if it is a child of the content view; the RootLayout flag is
		// cleared with it.
		if(contentView instanceof ViewGroup
				&& null != fixBottomImage 
				&& -1 != ((ViewGroup)contentView).indexOfChild(fixBottomImage)){
			ViewParent parent = getParent();
			if(null != parent && parent instanceof RootLayout){
				((RootLayout) parent).setHasFixBootomView(false);
			}
			((ViewGroup)contentView).removeView(fixBottomImage);
		}
		// The bitmap is recycled after the image is taken out of the layout, so it is no longer
		// drawn.
		if(null != fixBottomBitmap){
			fixBottomBitmap.recycle();
		}
	}
	
	public boolean isTabHidden(String appId){
		// Returns true when the tab's stored visibility is VISIBLE and also when no tab matches
		// the id.
		TabItem tabItem = findTab(appId);
		if(null != tabItem){
			return View.VISIBLE == tabItem.getVisibility();
		}
		return true;
	}

	private void shareApp(){
		// Needs both a current name and id; the user picks the target app from a chooser.
		if(isBlank(currentAppName) || isBlank(currentAppId)){
			return;
		}
		Intent intent=new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain"); 
		intent.putExtra(Intent.EXTRA_SUBJECT, "推荐 - "+currentAppName);
		intent.putExtra(Intent.EXTRA_TEXT, "“"+currentAppName+"”是个很赞的App，如果你有流应用引擎还能省流量秒装，快来体验吧。http://share.example/s/"+currentAppId+"?__f=d2&__streamapp");
		activity.startActivity(Intent.createChooser(intent, "分享到"));
	}
	
	private void ensureContentView(){
		// The content view is taken once as the second child of this bar's parent and then kept.
		if(null != getParent() && null == contentView){
			ViewGroup parent = (ViewGroup) getParent();
			if(1 < parent.getChildCount()){
				contentView = parent.getChildAt(1);
			}
		}
	}
	
	private void createDesktopShortcut(){
		if(isBlank(currentAppName) || isBlank(currentAppId)){
			return;
		}
		boolean hasShortCut = false;
		try{
			// A failed check is treated as no shortcut, so creation is still tried.
			hasShortCut = ShortCutUtil.hasShortcut(activity, currentAppName);
		}catch(Exception e){
			e.printStackTrace();
		}
		try {
			Bitmap icon = null;
			// 是否存在快捷图标
			if (!hasShortCut) {
				// A missing icon path gives a null bitmap, which is passed on as the icon.
				String iconPath = getShortCutIconLocalPath();
				if(!TextUtils.isEmpty(iconPath) && iconPath.startsWith("file://")){
					iconPath = iconPath.substring(("file://").length());
				}
				// The shortcut launches this activity's class with the current app id and name.
				icon = BitmapFactory.decodeFile(iconPath);
				ShortCutUtil.createShortcutToDeskTop(activity, currentAppId, currentAppName,
						icon, activity.getClass().getName(), null, false, false);
				Toast.makeText(activity.getApplicationContext(), "已创建桌面图标，如未成功请检查权限或桌面设置。", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity.getApplicationContext(), currentAppName+"桌面图标已存在", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private String getShortCutIconLocalPath(){
		try{
			if(isBlank(currentAppId)){
				return null;
			}
			// The cache key is the icon URL built from the app id and the screen width in pixels.
			String iconKey = DataInterface.getIconImageUrl(currentAppId,activity.getResources().getDisplayMetrics().widthPixels+"");
			String iconLocalPath = ImageLoader.getInstance().getDiscCache().get(iconKey).getPath();
			File file = new File(iconLocalPath);
			// A missing or empty cached file starts a background load and returns null, so the
			// menu item stays disabled until a later rebuild finds the file.
			if(null == file || !file.exists() || !file.isFile() || 0 >= file.length()){
				ImageLoader.getInstance().loadImage(iconKey, null);
				return null;
			}
			return iconLocalPath;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	public void resetTitle() {
		try{
			// Brings the bar back, restores the plain title and drops the title button, badge and
			// both popups.
			showCurrentBar();
			if(null != titleView){
				titleView.setText(isBlank(currentAppName)?"":currentAppName);
			}
			if(null != tabBackButton){
				tabBackButton.setVisibility(View.INVISIBLE);
			}
			if(null != badgeView){
				badgeView.setVisibility(View.GONE);
			}
			if(null != dropdownPopup){
				dropdownPopup.dismiss();
			}
			if(null != menuPopup){
				menuPopup.dismiss();
			}
			if(null != dropdownView){
				dropdownView.removeAllViews();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public  void onAppChanged(IApp app){
		// Known apps are switched to and replay their stored title data; unknown ones get a reset
		// title.
		appRef = new SoftReference<IApp>(app);
		if(null != findTab(app.obtainAppId())){
			switchTab(app.obtainAppId());
		}else{
			resetTitle();
		}
	}
	
	public void reloadWebview(){
		try{
			// Reload only happens inside a WebAppActivity that allows refreshing and only when the
			// current app's webview can be found.
			if(null != activity && !(activity instanceof WebAppActivity)){
				return;
			}
			final WebAppActivity webAppActivity = (WebAppActivity)activity;
			// A progress view is set up, then progress updates from the webview are forwarded to
			// the activity handler as "progress".
			if(!webAppActivity.isCanRefresh()){
				return;
			}
			IWebview webview = getAppCurrentWebview();
			if(null == webview){
				return;
			}
			webAppActivity.setProgressView();
			webview.addStateListener(new IWebviewStateListener() {
	            
	            @Override
	            public Object onCallBack(int pType, Object pArgs) {
	                // 3: loading progress update
	                if (pType == 3) {
                        IActivityHandler ah=DCloudAdapterUtil.getIActivityHandler(webAppActivity);
                        if(ah!=null){
                            ah.updateParam("progress", pArgs);
                        }
	                }
	                return null;
	            }
	        });
			webview.reload();
		}catch(Exception e){
		}
	}
	
	/**
	 * 切换显示的Webview
	 * @param appId
	 */
	private void switchTab(String appId){
		TabItem tabItem = findTab(appId);
		if(null != tabItem){
			// The bar is shown or hidden according to the visibility the tab last stored through
			// hideBar/showBar.
			if(View.VISIBLE == tabItem.getVisibility()){
				showCurrentBar();
			}else{
				hideCurrentBar();
			}
			currentAppId = appId;
			currentAppName = tabItem.getTitle();
			titleView.setText(currentAppName);
			// Replaying the stored data redraws the title button for the newly current app; both
			// popups are then closed.
			updateTabItem(currentAppId, tabItem.getTitleJson(), tabItem.getMenuJson(), tabItem.getWebview(), tabItem.getCallbackId());
		}
		if(null != dropdownPopup){
			dropdownPopup.dismiss();
		}
		if(null != menuPopup){
			menuPopup.dismiss();
		}
	}
	
	/**
	 * 根据APPID查找Tab
	 * @param appId
	 */
	private TabItem findTab(String appId){
		// Blank ids never match; otherwise the first tab with an equal id is returned.
		if(!isBlank(appId)){
			for(TabItem item : tabs){
				if(appId.equals(item.getAppId())){
					return item;
				}
			}
		}
		return null;
	}
	
	private void updateTabVisibility(){
		if(null != tabs){
			// Exactly one tab shows the plain title; zero or two or more tabs show the tab strip,
			// split image and divider and clear the plain title.
			if(1 == tabs.size()){
				titleView.setVisibility(View.VISIBLE);
				tabContainer.setVisibility(View.INVISIBLE);
				tabSplitView.setVisibility(View.INVISIBLE);
				bottomDivider.setVisibility(View.INVISIBLE);
			}else{
				titleView.setVisibility(View.INVISIBLE);
				titleView.setText("");
				tabContainer.setVisibility(View.VISIBLE);
				tabSplitView.setVisibility(View.VISIBLE);
				bottomDivider.setVisibility(View.VISIBLE);
			}
		}else{
			titleView.setVisibility(View.INVISIBLE);
			titleView.setText("");
			tabContainer.setVisibility(View.INVISIBLE);
			tabSplitView.setVisibility(View.INVISIBLE);
			bottomDivider.setVisibility(View.INVISIBLE);
		}
	}
	
	private void notifyTabChange(String appId){
		// Blank ids are ignored; otherwise the activity must implement IActivityHandler, since it
		// is cast to that type.
		if(isBlank(appId)){
			return;
		}
		((IActivityHandler)activity).updateParam("tab_change", appId);
	}
	
	private void closeWindow(String appId){
		// Closing goes through the window manager's event dispatch with the app id; the tab itself
		// is removed later by onStoped.
		EntryProxy.getInstnace().getCoreHandler().dispatchEvent(IMgr.MgrType.WindowMgr, 20, appId);
	}
	
	private IWebview getAppCurrentWebview(){
		// Works only while the soft reference still holds the current app; the last frame view and
		// its webview are reached by reflective calls, and any missing step gives null.
		if(null != appRef && null != appRef.get() && currentAppId.equals(appRef.get().obtainAppId())){
			IWebAppRootView rv = appRef.get().obtainWebAppRootView();
			if (rv instanceof AdaContainerFrameItem) {
				Object frameView = PlatformUtil.invokeMethod("io.dcloud.common.core.ui.DHAppRootView", "lastFrameView", rv);
				if(null == frameView){
					return null;
				}
				Object webview = PlatformUtil.invokeMethod("io.dcloud.common.core.ui.DHFrameView","obtainWebView", frameView);
				if(webview instanceof IWebview){
					return (IWebview)webview;
				}
			}
		}
		return null;
	}
	
	private int getAppDisplayWebviewCount(){
		if(null != appRef && null != appRef.get() && currentAppId.equals(appRef.get().obtainAppId())){
			IWebAppRootView rv = appRef.get().obtainWebAppRootView();
			if (rv instanceof AdaContainerFrameItem) {
				// The displayed webview count is read by reflection from the root view; anything
				// but an Integer, or a root view of another type, gives 0.
				Object count = PlatformUtil.invokeMethod("io.dcloud.common.core.ui.DHAppRootView", "getDisplayWebviewCount", rv);
				if(null != count && count instanceof Integer){
					return (Integer) count;
				}
			}
		}
		return 0;
	}
	
	public static boolean setPrivateField(Object obj, String fieldName, Object fieldValue) {
		try {
			if (obj == null) {
				return false;
			}
			// Walks from the object's class up to Object, setting the first declared field of that
			// name; any exception on one class moves the search to its superclass, and it returns
			// false when none works or obj is null.
			Class cls = obj.getClass();
			Field field = null;
			if(cls != null)
			{
				while (cls != Object.class)
				{
					try {
						field = cls.getDeclaredField(fieldName);
						field.setAccessible(true);
						field.set(obj, fieldValue);
						return true;
					} catch (Exception e) {
						cls = cls.getSuperclass();
					}
				}
			}	
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}	
	
	private boolean isBlank(String text){
		// Null and whitespace-only strings both count as blank.
		return null == text || "".equals(text.trim());
	}

}
