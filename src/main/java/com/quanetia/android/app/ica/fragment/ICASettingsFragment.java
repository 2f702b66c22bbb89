package com.quanetia.android.app.ica.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.common.gui.app.ZKFragment;

/**
 * Settings page
 */
public class ICASettingsFragment extends ZKFragment {

    /**
     * Label and icon are resolved from the caller's context here, so the tab can show them before
     * this fragment is attached.
     */
    public static ICASettingsFragment newInstance(Context context) {
        ICASettingsFragment fragment = new ICASettingsFragment();
        fragment.setLabel(context.getString(R.string.ica_page_title_settings));
        fragment.setIcon(context.getResources().getDrawable(R.drawable.ica_tab_settings_selector));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ica_fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every new view gets a fresh settings item list in its container, a child of this
        // fragment, so it goes and comes back with it. State loss is allowed so the commit does
        // not throw if state was already saved.
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_container,
                ICASettingItemsFragment.newInstance()).commitAllowingStateLoss();
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only when the activity's back stack has an entry to pop. Any exception
        // leaves it unconsumed.
        boolean isConsume = false;
        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm != null && fm.getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate();
                isConsume = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConsume;
    }
}
