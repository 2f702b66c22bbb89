/*
 * A search menu entry that adds a drawable resource id for its icon to the id, title and enabled
 * state kept by ICAItem.
 */
package com.quanetia.android.app.ica.model;

public class ICASearchAppointItem extends ICAItem {

    public ICASearchAppointItem(int id, CharSequence title, int iconSrc, boolean isEnable) {
        super(id, title, isEnable);
        this.iconRes = iconSrc;
    }

    private int iconRes;

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public int getIconRes() {
        return iconRes;
    }

}
