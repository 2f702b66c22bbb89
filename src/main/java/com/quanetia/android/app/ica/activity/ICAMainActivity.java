/*
 * Hosts the app's three main pages (events, workbench, settings) in a pager that cannot be swiped,
 * under a bottom tab bar that hides itself and shows again. onCreate starts the core background
 * service if it is not found running, then the wakeful service, then builds views, data and
 * listeners in that order, then checks for updates quietly. Tab clicks go through onClick to
 * logon, where leaving the workbench page first opens the login screen for a result. Toolbar
 * visibility, background colour and system UI flags follow whether the workbench page is current.
 * They are set again on resume and on each page change. A touch move or mouse hover in the bottom
 * band of the screen brings the hidden tab bar back.
 */
package com.quanetia.android.app.ica.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.qihoo.appstore.common.updatesdk.lib.UpdateHelper;
import com.quanetia.android.app.ica.DeviceConfig;
import com.quanetia.android.app.ica.ICAApplication;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.adapter.ICAFragmentPagerAdater;
import com.quanetia.android.app.ica.fragment.ICAEventsFragment;
import com.quanetia.android.app.ica.fragment.ICASettingsFragment;
import com.quanetia.android.app.ica.fragment.ICAWorkbenchFragment;
import com.quanetia.android.app.ica.service.ICACoreService;
import com.quanetia.android.app.ica.service.ICAWakefulService;
import com.quanetia.android.app.ica.utils.ICACommonUtil;
import com.quanetia.android.app.ica.widget.NonswipeableViewPager;
import com.quanetia.android.app.ica.widget.TransientBottomTabLayout;
import com.quanetia.android.app.ica.widget.dialog.ICAAlertDialog;
import com.quanetia.android.common.gui.app.ZKActivity;
import com.quanetia.android.common.gui.app.ZKFragment;

import java.util.ArrayList;
import java.util.List;

public final class ICAMainActivity extends ZKActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private static final int DEFAULT_PAGE_ITEM = 1;

    /**
     * These indices must match the order in which loadPages adds fragments, because both the pager
     * and the tabs are indexed by that list.
     */
    private static final int PAGE_ITEM_EVENTS = 0;
    private static final int PAGE_ITEM_WORKBENCH = 1;
    private static final int PAGE_ITEM_SETTINGS = 2;

    /**
     * Checked in onActivityResult to tell a login result apart from the workbench scan result.
     */
    private static final int REQUEST_CODE_GO_LOGIN = 100;

    private ICAFragmentPagerAdater mPagerAdapter;

    private NonswipeableViewPager mViewPager;

    private TransientBottomTabLayout mTabLayout;

    private static final String BUNDLE_EXTRA_SELECTED_TAB_POSITION = "extra_selected_tab_position";

    private View mRootContainer;
    /**
     * Set once in initData to the bottom quarter of the screen; pointer moves inside it reveal the
     * tab bar.
     */
    private Rect mInteractiveRegion = new Rect();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ica_activity_main);

        getIntent();

        // Scans the running services by class name and starts the core service only when no match
        // is found.
        if (!isBackgroundServiceRunning(this)) {
            startBackgroundService();
        }

        // Turn on WiFi
        ICACommonUtil.toggleWiFi(true);

        Intent i = new Intent(this, ICAWakefulService.class);
        startService(i);

        // Order matters: initViews creates the adapter and finds the views, initData then fills
        // the adapter and wires the tabs, and setListener needs the toolbar views to exist.
        initViews();

        initData();

        setListener();

        checkUpdateSilent();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mTabLayout != null) {
            // Paired with activateView in onPause, so the tab bar's own behaviour is turned off
            // only while this activity is in the foreground.
            mTabLayout.deactivateView();
        }
        // Applies the toolbar, background and system UI flags again, because they may have changed
        // while another activity was on top.
        updateToolbarState(mViewPager.getCurrentItem());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mTabLayout != null) {
            mTabLayout.activateView();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A relogon intent switches to the workbench page and then simulates a tap on the settings
        // tab. Because the workbench is now current, that tap goes through onClick and logon and
        // opens the login screen. Sound effects are turned off only around the simulated click. If
        // the tab view cannot be reached, logon is called directly instead.
        if (isRelogon(intent)) {
            mViewPager.setCurrentItem(PAGE_ITEM_WORKBENCH);
            try {
                View tabView = (View) mTabLayout.getTabAt(PAGE_ITEM_SETTINGS).getCustomView().getParent();
                tabView.setSoundEffectsEnabled(false);
                tabView.performClick();
                tabView.setSoundEffectsEnabled(true);
            } catch (Exception e) {
                logon(PAGE_ITEM_SETTINGS);
            }
        }
    }

    private void setListener() {
        findViewById(R.id.lly_toolbar_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap puts the events page into edit mode, and a tap while already
                // editing deletes the selection.
                ICAEventsFragment fragment = (ICAEventsFragment) mPagerAdapter.getItem(PAGE_ITEM_EVENTS);
                if (!fragment.isEdit()) {
                    fragment.setEditModule();
                } else {
                    fragment.doDelete();
                }
            }
        });

        findViewById(R.id.toolbar_navigation).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The toolbar navigation button passes back handling to whichever page is current.
                ZKFragment fragment = (ZKFragment) mPagerAdapter.getItem(mViewPager.getCurrentItem());
                fragment.onBackPressed();
            }
        });
    }

    /**
     * In edit mode the right toolbar text reads delete and the left navigation button is shown.
     * Otherwise it reads edit and the button is gone.
     */
    public void setTitleRight(boolean isEdit) {
        if (isEdit) {
            setToolbarRightText(R.string.str_action_delete);
        } else {
            setToolbarRightText(R.string.str_action_edit);
        }
        this.setTitleLeft(isEdit);
    }

    public void setTitleLeft(boolean isEdit) {
        if (isEdit) {
            findViewById(R.id.toolbar_navigation).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.toolbar_navigation).setVisibility(View.GONE);
        }
    }

    private void checkUpdateSilent() {
        // Does nothing at all unless the device config enables automatic updates.
        if(!DeviceConfig.isAutoUpdateApplicationEnabled()){
            return;
        }
        String pkName = getPackageName();
        // light_blue
        UpdateHelper.getInstance().init(getApplicationContext(), Color.parseColor("#0A93DB"));
        UpdateHelper.getInstance().setDebugMode(false);
        // 1800000 ms is 30 minutes between automatic update checks.
        long intervalMillis = 1800000L;
        UpdateHelper.getInstance().autoUpdate(pkName, false, intervalMillis);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the selected tab index so that onRestoreInstanceState can move the pager back to
        // it.
        outState.putInt(BUNDLE_EXTRA_SELECTED_TAB_POSITION, mTabLayout.getSelectedTabPosition());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mViewPager.setCurrentItem(savedInstanceState.getInt(BUNDLE_EXTRA_SELECTED_TAB_POSITION));
    }


    /*
     * ViewPager Listener
     */

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Clears the back stack of the fragment at the pager's current item, then applies the
        // toolbar state and title for the new position.
        popFragmentInclusive();
        updateToolbarState(position);
        updateScreenTitle(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        // The tag is the tab index set in initData.
        logon((Integer) v.getTag());
    }

    @Override
    public void onBackPressed() {
        ZKFragment fragment = (ZKFragment) mPagerAdapter.getItem(mViewPager.getCurrentItem());
        // The current fragment gets the first chance to handle back. If it does not consume it, a
        // confirmation dialog that cannot be dismissed by back or by touching outside decides.
        // Confirm runs the normal back behaviour, and cancel does nothing.
        if (!fragment.onBackPressed()) {
            ICAAlertDialog.Builder alertDialog = new ICAAlertDialog.Builder(ICAMainActivity.this);
            alertDialog.setTitle(R.string.ica_exit_dialog_title);
            alertDialog.setMessage(R.string.ica_exit_dialog_message);
            alertDialog.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ICAMainActivity.super.onBackPressed();
                }
            });
            alertDialog.setNegativeButton(R.string.str_cancle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            ICAAlertDialog dlg = alertDialog.create();

            dlg.setCancelable(false);
            dlg.setCanceledOnTouchOutside(false);

            dlg.show();
            // 200 ms after the dialog is shown, asks again for fullscreen flags if the workbench
            // page is current. These are the same flags updateToolbarState uses for that page in
            // each display mode.
            ICAApplication.getContext().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isStartupPage()) {
                        if (DeviceConfig.isFullScreenEnabled()) {
                            showSystemUiNavigationBar(View.SYSTEM_UI_FLAG_FULLSCREEN);
                        } else {
                            if (mRootContainer != null) {
                                mRootContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                            }
                        }
                    }
                }
            }, 200);
        }
    }

    /*
     * Dispatch mouse hover move event and tell the TabLayout to show
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // The event is dispatched normally first, and its result is returned unchanged; revealing
        // the tab bar is only a side effect.
        boolean ret = super.dispatchGenericMotionEvent(event);
        // Only mouse hover moves count, using the first pointer's position in window coordinates.
        if (event.isFromSource(InputDevice.SOURCE_MOUSE) && (event.getAction() == MotionEvent.ACTION_HOVER_MOVE)) {
            int nX = (int) event.getX(0);
            int nY = (int) event.getY(0);
            if (mInteractiveRegion.contains(nX, nY)) {
                if (mTabLayout != null && mTabLayout.isHidden()) {
                    mTabLayout.showView();
                }
            }
        }
        return ret;
    }

    /*
     * Dispatch touch screen move event and tell the TabLayout to show
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = super.dispatchTouchEvent(ev);
        // Only ACTION_MOVE from a touchscreen counts, so a tap that does not move leaves the tab
        // bar hidden.
        if (ev.isFromSource(InputDevice.SOURCE_TOUCHSCREEN) && (ev.getAction() == MotionEvent.ACTION_MOVE)) {
            int nX = (int) ev.getX();
            int nY = (int) ev.getY();

            if (mInteractiveRegion.contains(nX, nY)) {
                if (mTabLayout != null && mTabLayout.isHidden()) {
                    mTabLayout.showView();
                }
            }
        }
        return ret;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        boolean intercept = false;
        // Left and right D-pad keys are reported as consumed and never dispatched, so they cannot
        // move between pages or tabs. All other keys go through the normal dispatch.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Swallow horizontal D-pad keys
                intercept = true;
                break;
            default:
                intercept = super.dispatchKeyEvent(event);
                break;
        }
        return intercept;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful login the pager follows the tab layout's selected tab, and the events
        // page is refreshed when it becomes current. On any other result, the tab for the current
        // page is selected again, so the highlight returns to the page actually shown.
        if (requestCode == REQUEST_CODE_GO_LOGIN) {
            if (resultCode == RESULT_OK) {
                mViewPager.setCurrentItem(mTabLayout.getSelectedTabPosition(), false);
                if (mViewPager.getCurrentItem() == PAGE_ITEM_EVENTS) {
                    showEventsFragment();
                }
            } else {
                mTabLayout.getTabAt(mViewPager.getCurrentItem()).select();
            }
        } else if(requestCode == ICAWorkbenchFragment.SCAN_REQUEST_CODE){
            // The scanner's text under "qrcode_result" is handed to the workbench fragment;
            // cancelled scans or a null intent are ignored.
            if(resultCode == RESULT_OK && data != null){
                String scanResult = data.getStringExtra("qrcode_result");
                ICAWorkbenchFragment workbench = (ICAWorkbenchFragment) mPagerAdapter.getItem(PAGE_ITEM_WORKBENCH);
                workbench.setResult(scanResult);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        }
    }

    /*
     * Private Helper Function
     */

    private void initViews() {
        mRootContainer = findViewById(R.id.rootContainer);

        mViewPager = (NonswipeableViewPager) findViewById(R.id.viewpager);
        mViewPager.setOnPageChangeListener(this);

        mTabLayout = (TransientBottomTabLayout) findViewById(R.id.tabs);
        // On the workbench page in full-screen mode, the system navigation bar is shown and hidden
        // together with the tab bar.
        mTabLayout.setOnVisibilityChangeListener(new TransientBottomTabLayout.OnVisibilityChangeListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                if( isStartupPage() && DeviceConfig.isFullScreenEnabled()){
                    if(TransientBottomTabLayout.VISIBLE == visibility){
                        showSystemUiNavigationBar(View.SYSTEM_UI_FLAG_FULLSCREEN);
                    } else {
                        hideSystemUiNavigationBar();
                    }
                }
            }
        });

        setTabLayoutDividerDrawable();

        // The adapter starts with no pages; initData supplies them through setFragmentPages.
        mPagerAdapter = new ICAFragmentPagerAdater(this, getSupportFragmentManager(), null);
    }

    private void initData() {
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        int navBarHeight = 0;

        try {
            Resources resources = this.getResources();
            // The navigation bar height is read from the platform dimen resource. In full-screen
            // mode it is treated as 0, and if the lookup throws, the height stays 0.
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if(DeviceConfig.isFullScreenEnabled()){
                navBarHeight = 0;
            } else {
                navBarHeight = this.getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: a 1920x1080 screen with a 48 px navigation bar gives the rect (10, 810, 1910,
        // 1032), which is the bottom quarter inset by 10 px at each side and ending above the bar.
        mInteractiveRegion.set(10, screenHeight - (screenHeight / 4), screenWidth - 10, screenHeight - navBarHeight);

        List<ZKFragment> list = loadPages();
        mPagerAdapter.setFragmentPages(list);

        // viewPager setup
        mViewPager.setAdapter(mPagerAdapter);

        // tabLayout setup
        mTabLayout.setupWithViewPager(mViewPager, false);

        // Tab clicks are handled by this activity instead of the tab selected listeners
        mTabLayout.clearOnTabSelectedListeners();
        // Each tab gets the adapter's custom view. Its parent tab view is tagged with the index
        // and routed to onClick.
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            tab.setCustomView(mPagerAdapter.getTabView(i));
            View tabView = (View) tab.getCustomView().getParent();
            tabView.setTag(i);
            tabView.setOnClickListener(this);
        }

        // Starts on the workbench page without animation.
        mViewPager.setCurrentItem(PAGE_ITEM_WORKBENCH, false);
    }

    /*
     * TabLayout Divider
     */
    private void setTabLayoutDividerDrawable() {
        // The first child of the TabLayout holds the tab views; dividers are added only when that
        // child is a LinearLayout.
        View root = mTabLayout.getChildAt(0);
        if (root instanceof LinearLayout) {
            ((LinearLayout) root).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            ((LinearLayout) root).setDividerDrawable(getResources().getDrawable(R.drawable.ica_tab_divider_bg));
        }
    }

    /*
     * Toolbar State Control
     */

    private void updateToolbarState(int position) {
        // The state is decided from the pager's current item through isStartupPage(), not from the
        // position argument.
        hideNavigationIcon();

        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setVisibility(isStartupPage() ? View.GONE : View.VISIBLE);
        }

        // The workbench page has a black background and no toolbar. In full-screen mode its
        // navigation bar follows the tab bar. Other pages have a white background and a visible
        // toolbar, with the system bars shown.
        if (isStartupPage()) {
            mRootContainer.setBackgroundColor(getResources().getColor(R.color.colorBlack));
            if(DeviceConfig.isFullScreenEnabled()) {
                if(mTabLayout.isHidden()){
                    hideSystemUiNavigationBar();
                } else {
                    showSystemUiNavigationBar(View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            } else {
                mRootContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        } else {
            mRootContainer.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            if(DeviceConfig.isFullScreenEnabled()) {
                showSystemUiNavigationBar(View.SYSTEM_UI_FLAG_VISIBLE);
                showStatusBar();
            } else {
                mRootContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }

    private void hideSystemUiNavigationBar() {
        // Immersive sticky lets a swipe from the edge show the bars briefly, after which they hide
        // again. The FULLSCREEN flag is added only on KitKat and later.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions = uiOptions | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    private void showSystemUiNavigationBar(int uiFlag) {
        // SYSTEM_UI_FLAG_VISIBLE is 0, so the result is just uiFlag, and it replaces any earlier
        // hide flags.
        int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE | uiFlag;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    private void showStatusBar() {
        // Replaces all earlier flags, so fullscreen and hidden navigation are cleared while the
        // layout stays stable.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /*
     * Fragment Advance Control
     */

    private void popFragmentInclusive() {
        ZKFragment fragment = (ZKFragment) mPagerAdapter.getItem(mViewPager.getCurrentItem());
        fragment.popFragmentInclusive();
    }

    /*
     * Screen Title Control
     */

    private void updateScreenTitle(int position) {
        if (isStartupPage(position)) {
            setTitle(R.string.ica_app_name);
        } else {
            setTitle(((ZKFragment) mPagerAdapter.getItem(position)).getLabel());
        }
    }

    /*
     * Page Position Information
     */

    private boolean isStartupPage() {
        // Returns false until initViews has assigned the pager, because listeners may call this
        // earlier.
        return null != mViewPager && mViewPager.getCurrentItem() == PAGE_ITEM_WORKBENCH;
    }

    private boolean isStartupPage(int position) {
        return position == PAGE_ITEM_WORKBENCH;
    }

    /*
     * UI Load
     */

    private List<ZKFragment> loadPages() {
        // The insertion order here defines the PAGE_ITEM_* indices.
        List<ZKFragment> list = new ArrayList<ZKFragment>();
        ZKFragment fragment = null;

        fragment = ICAEventsFragment.newInstance(this);
        list.add(fragment);

        fragment = ICAWorkbenchFragment.newInstance(this);
        list.add(fragment);

        fragment = ICASettingsFragment.newInstance(this);
        list.add(fragment);

        return list;
    }

    /*
     * Fragment Control
     */

    private void logon(int position) {
        // Tapping the tab that is already selected does nothing. Example: from the workbench,
        // tapping Events (0) opens the login screen and leaves the page unchanged until the result
        // arrives. From Events, tapping Settings (2) switches straight to that page.
        if (position != mTabLayout.getSelectedTabPosition()) {
            setToolbarRightBgGone();
            if (isStartupPage()) {
                startActivityForResult(new Intent(this, ICALoginActivity.class), REQUEST_CODE_GO_LOGIN);
            } else {
                mViewPager.setCurrentItem(position, false);
                if (position == PAGE_ITEM_EVENTS) {
                    showEventsFragment();
                }
            }
        }
    }

    private void showEventsFragment() {
        // Resets the right toolbar button to edit and reloads the events list.
        setToolbarRightText(R.string.str_action_edit);
        ((ICAEventsFragment) mPagerAdapter.getItem(PAGE_ITEM_EVENTS)).refresh();
    }

    private void startBackgroundService() {
        Context context = this.getApplicationContext();
        Intent intent = new Intent(context, ICACoreService.class);
        intent.setAction("com.quanetia.android.app.ica.action.START_SERVICE");
        // Lets the intent reach the service even if the package is in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.startService(intent);
    }

    public static boolean isBackgroundServiceRunning(Context context) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to 128 running services and matches on the ICACoreService class name.
        final List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(128);
        if (null != services && !services.isEmpty()) {
            for (ActivityManager.RunningServiceInfo service : services) {
                final ComponentName serviceName = service.service;
                if (null != serviceName && (ICACoreService.class.getName().equals(serviceName.getClassName()))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isRelogon(Intent intent) {
        // True only when the "relogon" extra is present and set to true.
        return intent != null && intent.hasExtra("relogon")
                && intent.getBooleanExtra("relogon", false);
    }
}
