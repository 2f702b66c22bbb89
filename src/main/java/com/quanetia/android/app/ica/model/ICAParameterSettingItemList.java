/*
 * Builds a list of parameter setting entries from an array of labels, one entry per label, with at
 * most one marked enabled as the current choice.
 */
package com.quanetia.android.app.ica.model;

import java.util.ArrayList;

public class ICAParameterSettingItemList extends ArrayList<ICAParameterSettingItem> {
    
    public static final int PARAMETER_SETTING_ITEM_CATEGORY = -1;
    public static final int PARAMETER_SETTING_ITEM_HIGH = 0;
    public static final int PARAMETER_SETTING_ITEM_MID = 1;
    public static final int PARAMETER_SETTING_ITEM_LOW = 2;
    
    public static ICAParameterSettingItemList getParameterSettingCategoryList(String[] strings, int index) {
        ICAParameterSettingItemList parameterList = new ICAParameterSettingItemList();
        
        // A null or empty array returns null, not an empty list.
        if (null == strings || 0 == strings.length) {
            return null;
        }
        
        for (int i = 0; i < strings.length; i++) {
            // Ids are array positions, so index 1 with three labels enables only the second entry;
            // an index outside the range enables none.
            ICAParameterSettingItem parameterSettingItem = new ICAParameterSettingItem(i, strings[i], index == i);
            
            parameterList.add(parameterSettingItem);
        }
        
        return parameterList;
    }
}
