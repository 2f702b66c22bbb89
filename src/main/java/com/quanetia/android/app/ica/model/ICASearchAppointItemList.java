/*
 * Builds the fixed menu of search modes: five entries, each with a title string and an icon
 * drawable looked up through the given Context. The list is made new on each call, so changes to
 * one list's items do not reach the next list.
 */
package com.quanetia.android.app.ica.model;

import android.content.Context;

import com.quanetia.android.app.ica.R;

import java.util.ArrayList;

public class ICASearchAppointItemList extends ArrayList<ICASearchAppointItem> {

    /**
     * -1 lies outside the ids 0 to 4 that the real entries use, so it cannot clash with any of
     * them.
     */
    public static final int SEARCHAPPOINT_ITEM_CATEGORY = -1;
    public static final int SEARCHAPPOINT_ITEM_NAME = 0;
    public static final int SEARCHAPPOINT_ITEM_DATE = 1;
    public static final int SEARCHAPPOINT_ITEM_COMPARISON_SUCCESS = 2;
    public static final int SEARCHAPPOINT_ITEM_COMPARISON_FAIL = 3;
    public static final int SEARCHAPPOINT_ITEM_BLACKLIST = 4;

    /**
     * List order and ids follow the SEARCHAPPOINT constants. Only the name/barcode entry starts
     * enabled, so it is the initial choice. SEARCHAPPOINT_ITEM_CATEGORY is never added here.
     */
    public static ICASearchAppointItemList getSearchAppointCategoryList(Context context) {
        ICASearchAppointItemList searchAppointItemList = new ICASearchAppointItemList();
        // The enabled flag is the last argument. To change the initial choice, change which call
        // passes true, and keep one true so there is still a default.
        searchAppointItemList.add(new ICASearchAppointItem(SEARCHAPPOINT_ITEM_NAME, context.getString(R.string.str_name_and_barcode), R.drawable.ica_search_name_bg, true));
        searchAppointItemList.add(new ICASearchAppointItem(SEARCHAPPOINT_ITEM_DATE, context.getString(R.string.str_date), R.drawable.ica_search_date_bg, false));
        searchAppointItemList.add(new ICASearchAppointItem(SEARCHAPPOINT_ITEM_COMPARISON_SUCCESS, context.getString(R.string.str_comparison_success), R.drawable.ica_search_success_bg, false));
        searchAppointItemList.add(new ICASearchAppointItem(SEARCHAPPOINT_ITEM_COMPARISON_FAIL, context.getString(R.string.str_comparison_fail), R.drawable.ica_search_fail_bg, false));
        // The blacklist entry reuses the settings screen's blacklist title string, not a
        // search-specific one.
        searchAppointItemList.add(new ICASearchAppointItem(SEARCHAPPOINT_ITEM_BLACKLIST, context.getString(R.string.ica_setting_blacklist), R.drawable.ica_search_blacklist_bg, false));
        return searchAppointItemList;
    }

}
