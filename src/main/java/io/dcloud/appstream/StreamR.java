/*
 * Resolves the integer resource identifiers used by the stream-app screens by asking RInformation
 * for each one by resource type and name (id, layout, dimen, styleable, drawable, anim, color).
 * The fields are static final but have non-constant initializers, so they are not inlined at
 * compile time; all of them are computed together when the interface is first initialized. Two
 * drawable constants also depend on the device API level at that moment.
 */
package io.dcloud.appstream;

import android.os.Build;

import io.dcloud.RInformation;
import io.dcloud.common.DHInterface.IReflectAble;

/**
 * Declares no methods of its own; every member is a constant.
 */
public interface StreamR extends IReflectAble {
	/**
	 * Welcome-screen group: a base layout, two content layouts, four info ids, the dots view, a
	 * close button and a pager, all looked up by name.
	 */
	public static final int DCLOUD_WEL_BASE_CLOSE_GROUP = RInformation.getInt("id", "dcloud_wel_base_close_group");
	public static final int DCLOUD_WEL_BASE_LAYOUT = RInformation.getInt("layout", "dcloud_wel_base");
	public static final int DCLOUD_WEL_BASE_CONTEXT_M = RInformation.getInt("layout", "dcloud_wel_base_content_m");
	public static final int DCLOUD_WEL_BASE_CONTEXT_R = RInformation.getInt("layout", "dcloud_wel_base_content_r");
	public static final int DCLOUD_WEL_BASE_INFO_01 = RInformation.getInt("id", "dcloud_wel_base_info_01");
	public static final int DCLOUD_WEL_BASE_INFO_11 = RInformation.getInt("id", "dcloud_wel_base_info_11");
	public static final int DCLOUD_WEL_BASE_INFO_31 = RInformation.getInt("id", "dcloud_wel_base_info_31");
	public static final int DCLOUD_WEL_BASE_INFO_51 = RInformation.getInt("id", "dcloud_wel_base_info_51");
	public static final int DCLOUD_WEL_BASE_DOTS = RInformation.getInt("id", "dcloud_wel_base_dots");
	public static final int DCLOUD_WEL_BASE_CLOSE_BNT = RInformation.getInt("id", "dcloud_wel_base_close_bnt");
	public static final int DCLOUD_WEL_BASE_PAGER = RInformation.getInt("id", "dcloud_wel_base_pager");

	/**
	 * This is a dimension resource id, not a size; it has to be resolved through Resources (for
	 * example getDimensionPixelSize) before it can be used as pixels.
	 */
	public static final int DCLOUD_WEL_BASE_DIMEN_SPACE = RInformation.getInt("dimen", "dcloud_wel_base_content_space");

	/**
	 * Ids of the views inside one list row, inflated from the STREAMAPP_LAYOUT_LISTITEM layout two
	 * lines below.
	 */
	public static final int STREAMAPP_LIST_ITEM_APPICON = RInformation.getInt("id", "StreamApp_List_appIcon");
	public static final int STREAMAPP_LIST_ITEM_APPSUMMARY = RInformation.getInt("id", "StreamApp_List_appSummary");
	public static final int STREAMAPP_LIST_ITEM_APPTITLE = RInformation.getInt("id", "StreamApp_List_appTitle");
	public static final int STREAMAPP_LIST_ITEM_LEFTPART = RInformation.getInt("id", "StreamApp_List_Leftpart");
	public static final int STREAMAPP_LAYOUT_LISTITEM = RInformation.getInt("layout", "dcloud_streamapp_list_item");	
	public static final int STREAMAPP_LIST_ITEM_DIVIDER = RInformation.getInt("id", "Streamapp_List_Divider");
	/**
	 * List header layout and its buttons; the about button id is declared separately further down.
	 */
	public static final int STREAMAPP_LIST_HEAD = RInformation.getInt("layout", "dcloud_streamapp_head");
	public static final int STREAMAPP_LIST_HEAD_FRESH = RInformation.getInt("id", "streamapp_imagebtfresh");
	public static final int STREAMAPP_LIST_HEAD_RC = RInformation.getInt("id", "streamapp_imagebtRc");
	/**
	 * A layout and, with the same base name, an id inside it; they come from different resource
	 * types and so are separate values.
	 */
	public static final int STREAMAPP_LIST_RC_LAYOUT = RInformation.getInt("layout", "dcloud_streamapp_rclayout");
	public static final int STREAMAPP_LIST_RC_LAYOUT_RC = RInformation.getInt("id", "streamapp_rclayout");
	/**
	 * Ids of the scan screen's back and xiangce views.
	 */
	public static final int STREAMAPP_SCAN_BACK = RInformation.getInt("id", "scan_back");
	public static final int STREAMAPP_SCAN_XIANGCE = RInformation.getInt("id", "scan_xiangce");
	
	public static final int STREAMAPP_LIST_ITEM_SIZE = RInformation.getInt("id", "StreamApp_List_Size");		
	public static final int STREAMAPP_LIST_HEAD_ABOUT = RInformation.getInt("id", "streamapp_imagebt_about");
	
	/**
	 * The attribute array handed to obtainStyledAttributes; the SwipeListView_* constants that
	 * follow are indexes into the returned TypedArray rather than resource ids, which is why the
	 * array needs getIntArray while each index uses getInt.
	 */
	public static final int[] STREAMAPP_SWIPELISTVIEW = RInformation.getIntArray("styleable", "SwipeListView");
	public static final int STREAMAPP_SWIPELIST_MODE = RInformation.getInt("styleable", "SwipeListView_swipeMode");
	public static final int STREAMAPP_SWIPELIST_ACTIONLEFT = RInformation.getInt("styleable", "SwipeListView_swipeActionLeft");
	public static final int STREAMAPP_SWIPELIST_ACTIONRIGHT = RInformation.getInt("styleable", "SwipeListView_swipeActionRight");
	public static final int STREAMAPP_SWIPELIST_OFFSETLEFT = RInformation.getInt("styleable", "SwipeListView_swipeOffsetLeft");
	public static final int STREAMAPP_SWIPELIST_OFFSETRIGHT = RInformation.getInt("styleable", "SwipeListView_swipeOffsetRight");
	public static final int STREAMAPP_SWIPELIST_LONGPRESS = RInformation.getInt("styleable", "SwipeListView_swipeOpenOnLongPress");
	public static final int STREAMAPP_SWIPELIST_ANIMATIONTIME = RInformation.getInt("styleable", "SwipeListView_swipeAnimationTime");
	public static final int STREAMAPP_SWIPELIST_MOVELIST = RInformation.getInt("styleable", "SwipeListView_swipeCloseAllItemsWhenMoveList");
	public static final int STREAMAPP_SWIPELIST_DRAWABLECHECKED = RInformation.getInt("styleable", "SwipeListView_swipeDrawableChecked");
	public static final int STREAMAPP_SWIPELIST_UNCHECKED = RInformation.getInt("styleable", "SwipeListView_swipeDrawableUnchecked");
	/**
	 * Front and back view attributes name the two layers of a swipe row.
	 */
	public static final int STREAMAPP_SWIPELIST_FRONTVIEW = RInformation.getInt("styleable", "SwipeListView_swipeFrontView");
	public static final int STREAMAPP_SWIPELIST_BACKVIEW = RInformation.getInt("styleable", "SwipeListView_swipeBackView");
	
	/**
	 * Tab bar layout with its two tab buttons.
	 */
	public static final int STREAMAPP_LIST_TAB = RInformation.getInt("layout", "dcloud_streamapp_tab_layout");
	public static final int STREAMAPP_LIST_BNT_TAB1 = RInformation.getInt("id", "tab_bnt1");
	public static final int STREAMAPP_LIST_BNT_TAB2 = RInformation.getInt("id", "tab_bnt2");
	/**
	 * The swipe screen: its layout, the swipe list id inside it, and the row layout whose views
	 * follow.
	 */
	public static final int STREAMAPP_SWIPE_LAYOUT = RInformation.getInt("layout", "dcloud_streamapp_swipe_layout");
	public static final int STREAMAPP_SWIPE_LIST_ID = RInformation.getInt("id", "swipelist");
	public static final int STREAMAPP_SWIPE_ITEM = RInformation.getInt("layout", "dcloud_streamapp_swipe_item");
	/**
	 * Row view ids: icon, title, summary and size text, the repair, share and remove actions, and
	 * the clickable row layout.
	 */
	public static final int STREAMAPP_SWIPE_ITME_ICON = RInformation.getInt("id", "StreamApp_swipe_appIcon");
	public static final int STREAMAPP_SWIPE_ITME_TITLE = RInformation.getInt("id", "StreamApp_swipe_appTitle");
	public static final int STREAMAPP_SWIPE_ITME_SUMMARY = RInformation.getInt("id", "StreamApp_swipe_appSummary");
	public static final int STREAMAPP_SWIPE_ITME_SIZE = RInformation.getInt("id", "StreamApp_swipe_Size");	
	public static final int STREAMAPP_SWIPE_ITME_REPAIR = RInformation.getInt("id", "stream_repair_icon");
	public static final int STREAMAPP_SWIPE_ITME_SHARE = RInformation.getInt("id", "stream_share");
	public static final int STREAMAPP_SWIPE_ITME_REMOVE = RInformation.getInt("id", "stream_remove");
	public static final int STREAMAPP_SWIPE_ITME_CLICK = RInformation.getInt("id", "stream_swipe_item_layout");
	/**
	 * Picked once, at class initialization: above API 10 (GINGERBREAD_MR1), for example API 11,
	 * the plain corner drawable is used; on API 10 or lower the api_10 variant is used instead.
	 */
	public static final int STREAMAPP_SWIPE_LEFT_BUT_CORNERS = Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1?RInformation.getInt("drawable", "dcloud_tab_left_but_corners"):RInformation.getInt("drawable", "dcloud_tab_left_api_10_but_corners");
	public static final int STREAMAPP_SWIPE_RIGHT_BUT_CORNERS = Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1?RInformation.getInt("drawable", "dcloud_tab_right_but_corners"):RInformation.getInt("drawable", "dcloud_tab_right_api_10_but_corners");
	/**
	 * Selector drawable for list rows.
	 */
	public static final int STREAMAPP_LIST_SELECTOR = RInformation.getInt("drawable", "dcloud_list_itme_selector");
	
	/**
	 * Slide animations used for screen transitions: right in, right out, and a static one.
	 */
	public static final int STREAMAPP_SLIDE_R_IN = RInformation.getInt("anim", "dcloud_slide_right_in");
	public static final int STREAMAPP_SLIDE_R_OUT = RInformation.getInt("anim", "dcloud_slide_right_out");
	public static final int STREAMAPP_SLIDE_STTATIC = RInformation.getInt("anim", "dcloud_slide_static");
	//about
	public static final int COLOR_SLT_ABOUT_TEXT_COLOR = RInformation.getInt("color", "dcloud_slt_about_text_color");
	/**
	 * Resolves a drawable named dcloud_point_dd524d, while the constant above resolves a color
	 * resource.
	 */
	public static final int DRAWABLE_SLT_ABOUT_TEXT_COLOR = RInformation.getInt("drawable", "dcloud_point_dd524d");
	/**
	 * Drawables for the scan back button and the about screen's share, feedback and update
	 * entries.
	 */
	public static final int DRAWABLE_DCLOUD_STREAMAPP_SCAN_BACK=RInformation.getInt("drawable", "dcloud_streamapp_scan_back");
	public static final int DRAWABLE_DCLOUD_STREAMAPP_ABOUT_SHARE=RInformation.getInt("drawable", "dcloud_streamapp_about_share");
	public static final int DRAWABLE_DCLOUD_STREAMAPP_ABOUT_FEEDBACK=RInformation.getInt("drawable", "dcloud_streamapp_about_feedback");
	public static final int DRAWABLE_DCLOUD_STREAMAPP_ABOUT_UPDATE=RInformation.getInt("drawable", "dcloud_streamapp_about_update");
	/**
	 * Layout used for the splash view.
	 */
	public static final int VIEW_LAYOUT_SPLASH=RInformation.getInt("layout", "dcloud_view_splash");
}
