/*
 * Hosts two tabbed pages, current data and backup database, in a pager that cannot be swiped, and
 * each tab shows the icon and label of its fragment. The adapter is created empty in onCreate.
 * Every onResume builds new fragment instances, replaces the adapter's page list, attaches the
 * adapter again, rebuilds the custom tab views and then selects the first tab. Other code can call
 * refreshBackupFragment to make the backup page reload its contents.
 */
package com.quanetia.android.app.ica.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.fragment.ICABackupDatabaseFragment;
import com.quanetia.android.app.ica.fragment.ICACurrentDataFragment;
import com.quanetia.android.app.ica.widget.NonswipeableViewPager;
import com.quanetia.android.common.gui.app.ZKActivity;
import com.quanetia.android.common.gui.app.ZKFragment;

import java.util.ArrayList;
import java.util.List;

public class ICADataManagementActivity extends ZKActivity {

    private DMPagerAdapter mPagerAdapter;

    private NonswipeableViewPager mViewPager;

    private TabLayout mTabLayout;

    /**
     * Page positions follow the order in which loadPages adds the fragments: current data first,
     * backup second.
     */
    private static final int PAGE_ITEM_CURRENT_DATA  = 0;

    private static final int PAGE_ITEM_BACKUP_DATA = PAGE_ITEM_CURRENT_DATA + 1;

    @Override
    public void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
        setContentView(R.layout.ica_activity_data_management);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pages are set up on every resume, not once in onCreate, so the tabs and their custom
        // views are rebuilt each time the activity returns to the foreground.
        setupPages();
    }

    private void initViews() {
        mViewPager = (NonswipeableViewPager) findViewById(R.id.viewpager);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);

        // Created with a null page list, so getCount reports 0 until setupPages supplies the
        // pages.
        mPagerAdapter = new DMPagerAdapter(this, getSupportFragmentManager(), null);
    }

    private List<ZKFragment> loadPages() {
        List<ZKFragment> pages = new ArrayList<ZKFragment>();
        ZKFragment fragment = ICACurrentDataFragment.newInstance(this);
        pages.add(fragment);
        fragment = ICABackupDatabaseFragment.newInstance(this);
        pages.add(fragment);
        return pages;
    }

    private void setupPages() {
        List<ZKFragment> fragmentPages = loadPages();
        mPagerAdapter.setPages(fragmentPages);

        mViewPager.setAdapter(mPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
        // setupWithViewPager creates one tab per page. This loop then gives each tab an inflated
        // icon-and-label view built from the fragment at the same position.
        for (int i=0; i<mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            tab.setCustomView(mPagerAdapter.getTabView(i));
        }

        setDefaultTab();
    }

    private void setDefaultTab() {
        mTabLayout.getTabAt(0).select();
        // The custom view's selected state is set by hand so that the first tab's own view looks
        // selected.
        mTabLayout.getTabAt(0).getCustomView().setSelected(true);
    }

    public void refreshBackupFragment() {
        // The cast depends on the backup fragment sitting at PAGE_ITEM_BACKUP_DATA in the page
        // list. instantiateItem gives the fragment the pager shows, which after a resume is an
        // earlier instance than the one in the page list.
        ICABackupDatabaseFragment fragment = (ICABackupDatabaseFragment) mPagerAdapter.instantiateItem(mViewPager, PAGE_ITEM_BACKUP_DATA);
        // finishUpdate commits any fragment transaction that instantiateItem started, before
        // refresh runs on the fragment.
        mPagerAdapter.finishUpdate(mViewPager);
        fragment.refresh();
    }

    /**
     * Pager adapter over a mutable list of ZKFragment that supplies both the pages and the tab
     * views built from each page's icon and label.
     */
    private final class DMPagerAdapter extends FragmentPagerAdapter {

        private LayoutInflater mLayoutInflater;

        private List<ZKFragment> mFragmentPages;

        public DMPagerAdapter(Context context, FragmentManager fm, List<ZKFragment> fragmentPages) {
            super(fm);
            mLayoutInflater = LayoutInflater.from(context);
            mFragmentPages = fragmentPages;
        }

        @Override
        public int getCount() {
            // Guards against the null list the adapter starts with.
            return mFragmentPages != null ? mFragmentPages.size() : 0;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentPages.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null; // disable page title
        }

        /**
         * Inflated without a parent. Each call makes a new view from the fragment at the given
         * position.
         */
        public View getTabView(int position) {
            View tabItemView = mLayoutInflater.inflate(R.layout.ica_layout_dm_tab_item, null);
            ImageView iconVew = (ImageView) tabItemView.findViewById(R.id.tab_icon);
            iconVew.setImageDrawable(mFragmentPages.get(position).getIcon());
            TextView labelView = (TextView) tabItemView.findViewById(R.id.tab_label);
            labelView.setText(mFragmentPages.get(position).getLabel());
            return tabItemView;
        }

        /**
         * Copies the pages into the adapter's own list and creates that list on first use.
         * Clearing it first keeps repeated resumes from adding the same pages twice.
         */
        public void setPages(List<ZKFragment> pages) {
            if (mFragmentPages == null) {
                mFragmentPages = new ArrayList<ZKFragment>();
            }
            mFragmentPages.clear();
            mFragmentPages.addAll(pages);
        }
    }
}
