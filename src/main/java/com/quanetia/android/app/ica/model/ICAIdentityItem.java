/*
 * An identity list entry that adds nothing to ICAItem beyond its own type.
 */
package com.quanetia.android.app.ica.model;

public class ICAIdentityItem extends ICAItem {
    public ICAIdentityItem(int id, CharSequence title, boolean isEnable) {
        super(id, title, isEnable);
    }
}
