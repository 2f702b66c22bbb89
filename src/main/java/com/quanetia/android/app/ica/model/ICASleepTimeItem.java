/*
 * A sleep time choice that passes its id, title and enabled state to ICAItem.
 */
package com.quanetia.android.app.ica.model;

public class ICASleepTimeItem extends ICAItem {
    public ICASleepTimeItem(int id, CharSequence title, boolean isEnable) {
        super(id, title, isEnable);
    }
}
