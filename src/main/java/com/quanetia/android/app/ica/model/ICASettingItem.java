/*
 * An immutable description of one settings-menu row: its id, title, summary, icon resource and
 * whether its divider is shown. Only the five-argument constructor can hide the divider, by
 * passing false.
 */
package com.quanetia.android.app.ica.model;

/**
 * An entry of the settings menu.
 */
public class ICASettingItem {
    private int id;
    private CharSequence title;
    private CharSequence summary;
    private int iconRes;
    private boolean dividerVisible;

    /**
     * Delegates with dividerVisible set to true, so every row built through this constructor shows
     * its divider.
     */
    public ICASettingItem(int id, CharSequence title, CharSequence summary, int iconRes) {
        this(id, title, summary, iconRes, true);
    }

    public ICASettingItem(int id, CharSequence title, CharSequence summary, int iconRes, boolean dividerVisible) {
        this.id = id;
        this.title = title;
        this.summary = summary;
        this.iconRes = iconRes;
        this.dividerVisible = dividerVisible;
    }

    public int getId() {
        return id;
    }

    public CharSequence getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isDividerVisible() {
        return dividerVisible;
    }
}
