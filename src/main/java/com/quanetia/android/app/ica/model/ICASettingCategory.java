/*
 * A separator entry for the settings list, with id SETTING_ITEM_CATEGORY, null text fields and
 * icon -1.
 */
package com.quanetia.android.app.ica.model;

public class ICASettingCategory extends ICASettingItem {
    public ICASettingCategory() {
        super(ICASettingItemList.SETTING_ITEM_CATEGORY, null, null, -1);
    }
}
