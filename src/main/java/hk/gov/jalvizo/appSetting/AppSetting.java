/*
 * Keeps app-wide state in public static fields that any class can read or overwrite, among them
 * the main context, font theme, current fragment and tab, the selected category, item, image page,
 * title and theme ID, and one shared ImageLoader and MapView. Fixed IDs for fragments and language
 * menu items live here too.
 */
package hk.gov.jalvizo.appSetting;

import android.content.Context;

import com.google.android.maps.MapView;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.myClass.ImageLoader;

public class AppSetting {
	public static Context MAIN_CONTEXT;
	public static int CURRENT_FONT_Theme = R.style.Theme_Medium;
	public static int CURRENT_FRAGMENT_ID = 0;
	public static int CURRENT_ITEM_TAB = 0;
	public static int SELECTED_CAT =0;
	public static int SELECTED_ITEM =0;
	public static int SELECTED_IMAGE_PAGE =0;
	public static String SELECTED_TITLE="";
	public static String SELECTED_THEMEID="";
	
	public static ImageLoader imgLoader;
	public static MapView mMapView;
		
	/**
	 * The database helper stores its dbversion and first_launch1 keys in this preferences file.
	 */
	public final static String SharePerfenceName = "eBuilding";
	public final static int FRAG_SLASH = 0;
	public final static int FRAG_SETTING = 1;
	public final static int FRAG_MAIN = 2;
	public final static int FRAG_NEWS = 3;
	public final static int FRAG_ABOUTUS = 4;
	public final static int FRAG_DISCLAIMER = 5;
	public final static int FRAG_PROJECT = 6;
	public final static int FRAG_ITEM = 7;
	public final static int FRAG_PRIVACY = 8;
	public final static int FRAG_FB_SLASH = 9;
	public final static int FRAG_FB_SELECTION = 10;
	public final static int FRAG_GALLERY = 601;
	
	public final static int MENUITEM_GROUP_LANG = 11;
	public final static int MENUITEM_LANG_EN = 1101;
	public final static int MENUITEM_LANG_ZH= 1102;
	public final static int MENUITEM_LANG_CN = 1103;
}
