/*
 * Supplies a list of ZKFragment pages to a ViewPager through FragmentPagerAdapter and builds tab
 * views from each page's icon and label. getPageTitle returns null, and getTabView makes the tab
 * views instead. setFragmentPages replaces the list's contents in place.
 */
package com.quanetia.android.app.ica.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.common.gui.app.ZKFragment;

import java.util.ArrayList;
import java.util.List;

public class ICAFragmentPagerAdater extends FragmentPagerAdapter {

    /**
     * This list comes by reference from the constructor, and setFragmentPages clears and refills
     * the same list, so the caller's list changes too.
     */
    private List<ZKFragment> mFragmentPages ;
    private LayoutInflater mLayoutInflater;

    public ICAFragmentPagerAdater(Context context, FragmentManager fm, List<ZKFragment> fragmentPages) {
        super(fm);
        mLayoutInflater=LayoutInflater.from(context);
        mFragmentPages = fragmentPages;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentPages.get(position);
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return mFragmentPages != null ? mFragmentPages.size() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    public View getTabView(int position){
        // The tab is inflated with a null parent, so layout params on the root of the tab layout
        // are not applied.
        View tabItemView = mLayoutInflater.inflate(R.layout.ica_layout_tab_item,null);
        ImageView iconVew= (ImageView) tabItemView.findViewById(R.id.tab_icon);
        iconVew.setImageDrawable(mFragmentPages.get(position).getIcon());
        TextView labelView = (TextView) tabItemView.findViewById(R.id.tab_label);
        labelView.setText(mFragmentPages.get(position).getLabel());
        return tabItemView;
    }


    /**
     * A null argument leaves the list empty. The pager sees the new pages only after
     * notifyDataSetChanged is called.
     */
    public void setFragmentPages(List<ZKFragment> fragmentPages) {
        if(mFragmentPages == null){
            mFragmentPages = new ArrayList<>();
        }
        mFragmentPages.clear();
        if(fragmentPages != null){
            mFragmentPages.addAll(fragmentPages);
        }
    }

}
