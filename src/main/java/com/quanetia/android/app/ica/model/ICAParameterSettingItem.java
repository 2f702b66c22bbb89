/*
 * A parameter setting entry that passes its id, title and enabled state to ICAItem.
 */
package com.quanetia.android.app.ica.model;

public class ICAParameterSettingItem extends ICAItem {
    public ICAParameterSettingItem(int id, CharSequence title, boolean isEnable) {
        super(id, title, isEnable);
    }
}
