/*
 * Hosts two tabbed pages, registration-code generation first and license import second, inside a
 * ViewPager joined to a TabLayout. The inner adapter starts with no pages and reports a count of
 * zero until setPages fills it. setupPages then attaches the adapter, links the tabs to the pager,
 * and gives each tab a custom view built from its page's icon and label. Last, the first tab is
 * selected. The order in onCreate matters: views are bound, the adapter is created, and only then
 * are pages loaded and attached.
 */
package com.quanetia.android.app.ica.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.fragment.ICAImportLicenseFragment;
import com.quanetia.android.app.ica.fragment.ICARegCodeGenFragment;
import com.quanetia.android.common.gui.app.ZKActivity;
import com.quanetia.android.common.gui.app.ZKFragment;

import java.util.ArrayList;
import java.util.List;

public class ICAImportLicenseActivity extends ZKActivity {
    private DMPagerAdapter mPagerAdapter;

    @BindView(R.id.tabs)
    TabLayout mTabLayout;
    @BindView(R.id.viewpager)
    ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
        setContentView(R.layout.ica_activity_import_license);
        ButterKnife.bind(this);
        initViews();
        setupPages();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initViews() {
        // Created with no pages; setupPages supplies them before the adapter reaches the
        // ViewPager.
        mPagerAdapter = new DMPagerAdapter(this, getSupportFragmentManager(), null);
    }

    /**
     * List order sets tab order: position 0 is the registration-code page, position 1 the license
     * import page.
     */
    private List<ZKFragment> loadPages() {
        List<ZKFragment> pages = new ArrayList<>();
        ZKFragment fragment = ICARegCodeGenFragment.newInstance(this);
        pages.add(fragment);
        fragment = ICAImportLicenseFragment.newInstance(this);
        pages.add(fragment);

        return pages;
    }

    private void setupPages() {
        List<ZKFragment> fragmentPages = loadPages();
        mPagerAdapter.setPages(fragmentPages);
        mViewPager.setAdapter(mPagerAdapter);
        // Builds the tabs from the adapter, so custom views can only be set after this call.
        mTabLayout.setupWithViewPager(mViewPager);

        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            // The tab index matches the adapter position, so each tab's icon and label come from
            // the page at the same index.
            tab.setCustomView(mPagerAdapter.getTabView(i));
        }

        setDefaultTab();
    }

    private void setDefaultTab() {
        mTabLayout.getTabAt(0).select();
        // Marks the custom view itself as selected, so its own selected-state drawables show for
        // the first tab.
        mTabLayout.getTabAt(0).getCustomView().setSelected(true);
    }

    /**
     * Pager adapter over a caller-supplied list of ZKFragment pages that also builds the custom
     * tab views from each page's icon and label.
     */
    private final class DMPagerAdapter extends FragmentPagerAdapter {
        private LayoutInflater mLayoutInflater;
        private List<ZKFragment> mFragmentPages;

        public DMPagerAdapter(Context context, FragmentManager fm, List<ZKFragment> fragmentPages) {
            super(fm);
            this.mLayoutInflater = LayoutInflater.from(context);
            this.mFragmentPages = fragmentPages;
        }

        @Override
        public int getCount() {
            // Null-safe, so the adapter reports no pages before setPages has run.
            return mFragmentPages != null ? mFragmentPages.size() : 0;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentPages.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No text titles; each tab's label lives in its custom view from getTabView.
            return null;
        }

        public View getTabView(int position) {
            // Inflated with no parent; the tab places the view when it is set as the custom view.
            View tabItemView = mLayoutInflater.inflate(R.layout.ica_layout_dm_tab_item, null);
            ImageView iconVew = (ImageView) tabItemView.findViewById(R.id.tab_icon);
            iconVew.setImageDrawable(mFragmentPages.get(position).getIcon());
            TextView labelView = (TextView) tabItemView.findViewById(R.id.tab_label);
            labelView.setText(mFragmentPages.get(position).getLabel());

            return tabItemView;
        }

        /**
         * Clears before adding, so a later call replaces the pages rather than appending; the list
         * is created on first use because the constructor may get null.
         */
        public void setPages(List<ZKFragment> pages) {
            if (mFragmentPages == null) {
                mFragmentPages = new ArrayList<>();
            }

            mFragmentPages.clear();
            mFragmentPages.addAll(pages);
        }
    }
}
