package com.quanetia.android.common.gui.app;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Fragment Base: a page with a label and an icon for its tab.
 */
public class ZKFragment extends Fragment {
    private CharSequence mLabel;
    private Drawable mIcon;

    public void setLabel(CharSequence label) {
        mLabel = label;
    }

    public CharSequence getLabel() {
        return mLabel;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    /**
     * @return true when the page handled Back itself
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Pops the fragments pushed over this page, back to the page itself.
     */
    public void popFragmentInclusive() {
        FragmentManager fm = getFragmentManager();
        if (fm != null && fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
