/*
 * Builds the list of sleep time choices from an array of labels, one entry per label, marking the
 * entry at the given index as the enabled choice.
 */
package com.quanetia.android.app.ica.model;

import java.util.ArrayList;

public class ICASleepTimeItemList extends ArrayList<ICASleepTimeItem>{
    /**
     * The constants 0 to 5 match the positions that the builder gives as ids, so the labels array
     * has to follow that order.
     */
    public static final int SLEEPTIME_ITEM_CATEGORY = -1;
    public static final int SLEEPTIME_THREE_MIN = 0;
    public static final int SLEEPTIME_FIVE_MIN = 1;
    public static final int SLEEPTIME_TEN_MIN = 2;
    public static final int SLEEPTIME_TWENTY_MIN = 3;
    public static final int SLEEPTIME_HALF_HOUR = 4;
    public static final int SLEEPTIME_NEVER = 5;
    
    public static ICASleepTimeItemList getSleepTimeCategoryList(String[] strings, int index) {
        ICASleepTimeItemList sleepTimeItemList = new ICASleepTimeItemList();
        
        // A null or empty array returns null, not an empty list.
        if (null == strings || 0 == strings.length) {
            return null;
        }
        
        for (int i = 0; i < strings.length; i++) {
            // With index 5 and six labels, only the last entry, NEVER, is enabled; an index
            // outside the range enables none.
            ICASleepTimeItem sleepTimeItem = new ICASleepTimeItem(i, strings[i], index == i);
            
            sleepTimeItemList.add(sleepTimeItem);
        }
        
        return sleepTimeItemList;
    }
}
