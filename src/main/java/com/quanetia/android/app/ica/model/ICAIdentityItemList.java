package com.quanetia.android.app.ica.model;

import java.util.ArrayList;

public class ICAIdentityItemList extends ArrayList<ICAIdentityItem> {

    /**
     * Item ids are array positions, which are the operator types; only the entry at selectIndex
     * starts selected.
     */
    public static ICAIdentityItemList getIdentityCategoryList(String[] strings, int selectIndex) {
        ICAIdentityItemList identityList = new ICAIdentityItemList();
        for (int i = 0; i < strings.length; i++) {
            identityList.add(new ICAIdentityItem(i, strings[i], selectIndex == i));
        }
        return identityList;
    }
}
