/*
 * Maps a resource type and name to its id in the generated R class by reflection, so the id is
 * found at run time. The public constants are filled once, when the class loads, each through
 * getInt. The STREAMAPP_ ids used elsewhere come from StreamR. Every lookup goes through lookUp,
 * and a missing class or field gives 0, or an empty array, instead of an error.
 */
package io.dcloud;

import java.lang.reflect.Field;

import io.dcloud.appstream.StreamR;

/**
 * Resource ids looked up by type and name in the R class that aapt makes, plus the ids that the
 * files use and StreamR lacks.
 */
public class RInformation implements StreamR {
	/**
	 * Nested R classes are named with $, so the type "layout" gives the class io.dcloud.R$layout.
	 * It is a constant declared first, so the initializers below can use it.
	 */
	private static final String R_CLASS = "io.dcloud.R$";

	/**
	 * All of these run at class load; a name the R class lacks leaves its constant at 0 for good.
	 */
	public static final int DRAWBLE_PROGRESSBAR_BLACK_DCLOUD = getInt("drawable", "dcloud_progressbar_black");
	public static final int LAYOUT_SNOW_BLACK_PROGRESS = getInt("layout", "dcloud_snow_black_progress");
	public static final int ID_PROGRESSBAR = getInt("id", "dcloud_progressbar");
	public static final int LAYOUT_DCLOUD_DIALOG = getInt("layout", "dcloud_dialog");
	public static final int ID_DCLOUD_DIALOG_ICON = getInt("id", "dcloud_dialog_icon");
	public static final int ID_DCLOUD_DIALOG_TITLE = getInt("id", "dcloud_dialog_title");
	public static final int ID_DCLOUD_DIALOG_MSG = getInt("id", "dcloud_dialog_msg");
	public static final int ID_DCLOUD_DIALOG_BTN1 = getInt("id", "dcloud_dialog_btn1");
	public static final int ID_DCLOUD_DIALOG_BTN2 = getInt("id", "dcloud_dialog_btn2");

	public static final int DCLOUD_TITLE_BNT_SELECTOR = getInt("drawable", "dcloud_title_bnt_selector");
	public static final int DCLOUD_TITLE_CLOSE = getInt("drawable", "dcloud_title_close");
	public static final int DCLOUD_TITLE_CUSTOM_MENU_SELECTED = getInt("drawable", "dcloud_title_custom_menu_selected");
	public static final int DCLOUD_TITLE_MENU = getInt("drawable", "dcloud_title_menu");
	public static final int DCLOUD_TITLE_MENU_ADD = getInt("drawable", "dcloud_title_menu_add");
	public static final int DCLOUD_TITLE_MENU_CLOSE = getInt("drawable", "dcloud_title_menu_close");
	public static final int DCLOUD_TITLE_MENU_RENOVATE = getInt("drawable", "dcloud_title_menu_renovate");
	public static final int DCLOUD_TITLE_MENU_SHARE = getInt("drawable", "dcloud_title_menu_share");
	public static final int DCLOUD_TITLE_MENU_ITEM_SELECTOR = getInt("drawable", "dcloud_title_menu_item_selector");
	public static final int DCLOUD_TITLE_TAB_ITEM_TEXT_BG_SELECTOR = getInt("drawable", "dcloud_title_tab_item_text_bg_selector");
	public static final int DCLOUD_TITLE_TAB_ITEM_TEXT_COLOR_SELECTOR = getInt("color", "dcloud_title_tab_item_text_color_selector");
	public static final int DCLOUD_TITLE_TAB_MASK_RIGHT = getInt("drawable", "dcloud_title_tab_mask_right");
	public static final int DCLOUD_TITLE_TAB_SPLIT = getInt("drawable", "dcloud_title_tab_split");
	public static final int DCLOUD_TITLE_VIEW_CONTENT_BUTTON_LAYOUT = getInt("id", "dcloud_title_view_content_button_layout");
	public static final int DCLOUD_TITLE_VIEW_MENU_ID = getInt("id", "dcloud_title_view_menu_id");

	private static Object lookUp(String type, String name) {
		try {
			// getField finds only public fields, and get(null) reads a static one. Any failure,
			// such as a missing class, a missing field or an instance field, falls into the catch.
			Field field = Class.forName(R_CLASS + type).getField(name);
			return field.get(null);
		} catch (Exception e) {
			return null;
		}
	}

	/** The id of the named resource, 0 when there is none. */
	public static int getInt(String type, String name) {
		Object value = lookUp(type, name);
		// A field of another type, such as an int array, also gives 0.
		return value instanceof Integer ? (Integer) value : 0;
	}

	/** The named int array (a styleable), empty when there is none. */
	public static int[] getIntArray(String type, String name) {
		Object value = lookUp(type, name);
		// A new empty array, so callers can loop over the result without a null check.
		return value instanceof int[] ? (int[]) value : new int[0];
	}
}
