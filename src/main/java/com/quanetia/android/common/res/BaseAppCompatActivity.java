/*
 * Base activity that applies a fixed theme before creation, binds an optional toolbar once a
 * layout is set, and forwards title changes into it. mToolbar is assigned only inside
 * setContentView(int), so each toolbar helper does nothing until then. Each helper also does
 * nothing if the layout has no view with id toolbar or lacks the child view it looks up. On launch
 * the toolbar shows a logo when the intent carries the launcher extra, and otherwise shows a back
 * control that calls onBackPressed and has an enlarged touch area.
 */
package com.quanetia.android.common.res;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * AppCompatActivity Base
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity {

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate, because the window decor is built from the
        // theme at that point; subclasses can override initTheme to pick another theme.
        initTheme();

        super.onCreate(savedInstanceState);

        // Drops the window's background drawable, so only the content view's own backgrounds are
        // drawn.
        getWindow().setBackgroundDrawable(null);
    }


    @Override
    public void setContentView(int layoutResID) {
        // The toolbar lookup has to follow inflation, since findViewById only sees inflated views;
        // the View-based setContentView overloads are not overridden, so they never bind a
        // toolbar.
        super.setContentView(layoutResID);

        initToolbar();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // Sends every title change, such as one from setTitle, to the toolbar; the color argument
        // is not used here.
        super.onTitleChanged(title, color);

        setToolbarTitle(title);
    }

    protected void initTheme() {
        // 主题
        setTheme(R.style.ZKTheme_NoActionBar);
    }

    private void initToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);

            // 启动入口显示 Logo，其他页面显示返回图标
            Intent intent = getIntent();
            // Tests for an extra whose key is the CATEGORY_LAUNCHER string, not the intent's
            // categories.
            if (intent != null && intent.hasExtra(Intent.CATEGORY_LAUNCHER)) {
                showLogo();
            } else {
                showNavigationIcon();
            }
        }
    }

    protected void setToolbarTitle(CharSequence title) {
        if (mToolbar != null) {
            // 优先使用自定义 title 控件，否则使用 Toolbar 自带 title
            TextView titleView = mToolbar.findViewById(R.id.toolbar_title);
            if (titleView != null) {
                // getSupportActionBar is non-null here because initToolbar set mToolbar as the
                // action bar; hiding the built-in title keeps the text from showing twice.
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                titleView.setText(title);
            } else {
                mToolbar.setTitle(title);
            }
        }
    }

    /**
     * 设置右边按钮
     */
    protected void setToolbarRightBg(int res) {
        if (mToolbar != null) {
            LinearLayout lly_right = mToolbar.findViewById(R.id.lly_toolbar_right);
            TextView titleView = mToolbar.findViewById(R.id.tv_toolbar_right);

            if (lly_right != null && titleView != null) {
                lly_right.setVisibility(View.VISIBLE);
                // res is a drawable resource id that becomes the background of the right-hand text
                // view.
                titleView.setBackgroundResource(res);
            }
        }
    }

    /**
     * 设置右边按钮隐藏
     *
     */
    protected void setToolbarRightBgGone() {
        if (mToolbar != null) {
            LinearLayout lly_right = mToolbar.findViewById(R.id.lly_toolbar_right);

            if (lly_right != null) {
                lly_right.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 设置右边按钮
     */
    protected void setToolbarRightText(int res) {
        if (mToolbar != null) {
            LinearLayout lly_right = mToolbar.findViewById(R.id.lly_toolbar_right);
            TextView titleView = mToolbar.findViewById(R.id.tv_toolbar_right);

            if (lly_right != null && titleView != null) {
                lly_right.setVisibility(View.VISIBLE);
                // res is a string resource id that getString resolves.
                titleView.setText(getString(res));
            }
        }
    }

    protected void setToolbarBg(int resColor) {
        if (mToolbar != null) {
            // resColor is a packed ARGB color value that is applied directly, not a resource id.
            mToolbar.setBackgroundColor(resColor);
        }
    }

    /**
     * 设置返回按钮颜色、标题颜色和返回按钮图标
     */
    protected void setBackTitleColor(int backColor, int titleColor,int imgRes) {
        // Zero in any argument means leave that part unchanged, so setBackTitleColor(0, white, 0)
        // recolors only the title.
        if (backColor != 0) {
            setBackColor(backColor);
        }
        if (titleColor != 0) {
            setTitleTextViewColor(titleColor);
        }
        if (imgRes!=0){
            setBackImage(imgRes);
        }
    }

    /**
     * 设置 toolBar（back） 返回按钮的颜色
     */
    protected void setBackColor( int backColor) {
        if (mToolbar != null) {
            TextView tvLeft = mToolbar.findViewById(R.id.tv_toolbar_left);
            if (tvLeft != null) {

                // The left text view acts as the back label, so its text color is the back color.
                tvLeft.setTextColor(backColor);
            }
        }
    }


    /**
     * 设置 toolBar （title）标题的颜色
     */
    protected void setTitleTextViewColor(int titleColor) {
        if (mToolbar != null) {
            if (mToolbar != null) {
                TextView titleView = mToolbar.findViewById(R.id.toolbar_title);
                if (titleView != null) {
                    titleView.setTextColor(titleColor);
                }
            }
        }
    }
    /**
     * 设置 toolBar（back） 返回按钮的图标
     */
    protected void setBackImage(int backImage) {
        if (mToolbar != null) {
            ImageView ivLeft = mToolbar.findViewById(R.id.iv_toolbar_left);
            if (ivLeft != null) {
                ivLeft.setImageResource(backImage);
            }
        }
    }
    /**
     * 横屏时显示系统的 Logo
     */
    public void showLogo() {
        // The logo appears only in landscape, so a launcher screen in portrait shows neither a
        // logo nor a back control.
        if (mToolbar != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mToolbar.setLogo(R.mipmap.ic_logo_default);
        }
    }


    /**
     * 恢复返回图标，并添加点击监听事件
     */
    public void showNavigationIcon() {
        if (mToolbar != null) {
            // Uses a custom child view with id toolbar_navigation, not Toolbar's built-in
            // navigation icon.
            View navButtonView = mToolbar.findViewById(R.id.toolbar_navigation);
            if (navButtonView != null) {
                // 扩展点击区域
                expandViewTouchDelegate(navButtonView, 8, 8, 4, 4);

                navButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Going through onBackPressed keeps any subclass override of back
                        // handling.
                        onBackPressed();
                    }
                });
                navButtonView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 隐藏返回图标
     */
    public void hideNavigationIcon() {
        if (mToolbar != null) {
            View navButtonView = mToolbar.findViewById(R.id.toolbar_navigation);
            if (navButtonView != null) {
                navButtonView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 获取 toolbar
     */
    public Toolbar getToolbar() {
        // Returns null if setContentView(int) has not run or the layout has no toolbar.
        return mToolbar;
    }

    /**
     * 扩大NavigationIcon的的触摸响应范围
     */
    private void expandViewTouchDelegate(final View view, final int top,
                                         final int bottom, final int left, final int right) {

        ((View) view.getParent()).post(new Runnable() {
            @Override
            public void run() {
                // The post defers this until after layout, so getHitRect returns real bounds
                // relative to the parent.
                Rect bounds = new Rect();
                view.setEnabled(true);
                view.getHitRect(bounds);

                // Example: a hit rect of (10, 20, 50, 60) with margins 8, 8, 4, 4 becomes (6, 12,
                // 54, 68).
                bounds.top -= top;
                bounds.bottom += bottom;
                bounds.left -= left;
                bounds.right += right;

                // The parent holds only one touch delegate, so this one replaces any delegate
                // already set on it.
                TouchDelegate touchDelegate = new TouchDelegate(bounds, view);

                if (View.class.isInstance(view.getParent())) {
                    ((View) view.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });
    }


}
