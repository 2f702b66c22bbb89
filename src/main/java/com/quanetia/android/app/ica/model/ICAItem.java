/*
 * Holds an id, a title and a selection flag; only the flag can change after construction, through
 * setSelect.
 */
package com.quanetia.android.app.ica.model;

/**
 * A selectable list entry; the constructor's flag is its initial selection.
 */
public class ICAItem {
    private int id;
    private CharSequence title;
    private boolean select;

    /**
     * The isEnable argument is stored as the selection, so passing true makes the item start out
     * selected.
     */
    public ICAItem(int id, CharSequence title, boolean isEnable) {
        this.id = id;
        this.title = title;
        this.select = isEnable;
    }

    public int getId() {
        return id;
    }

    public CharSequence getTitle() {
        return title;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
