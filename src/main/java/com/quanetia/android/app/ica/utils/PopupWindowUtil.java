/*
 * Shows a list of identity choices in a PopupWindow placed directly under an anchor view, built
 * from a string array and the index of the selected entry. Touching outside closes the window, and
 * closing it sets the ic_down icon when the activity is an ICALoginActivity.
 */
package com.quanetia.android.app.ica.utils;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.activity.ICALoginActivity;
import com.quanetia.android.app.ica.adapter.ICAIdentityAdapter;
import com.quanetia.android.app.ica.model.ICAIdentityItemList;

public class PopupWindowUtil {

    /**
     * Returns the already shown window so the caller can dismiss it; parent must be laid out,
     * because its width, height and screen position size and place the popup.
     */
    public static PopupWindow openIdentityPopupWindow(final Activity context, View parent, String[] data, int selectIndex) {
        View mVGroup = LayoutInflater.from(context).inflate(R.layout.ica_popupwindow_identity_list, null);
        RecyclerView rvIdentityItems = (RecyclerView) mVGroup.findViewById(R.id.rv_identity);
        rvIdentityItems.setLayoutManager(new LinearLayoutManager(context));
        rvIdentityItems.setHasFixedSize(true);
        rvIdentityItems.setItemAnimator(new DefaultItemAnimator());
        ICAIdentityAdapter mAdapter = new ICAIdentityAdapter(context, ICAIdentityItemList.getIdentityCategoryList(data, selectIndex));
        rvIdentityItems.setAdapter(mAdapter);

        // Width is copied from parent so the list lines up with the anchor, while height wraps the
        // list content.
        PopupWindow pWindow = new PopupWindow(mVGroup, parent.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        pWindow.setOutsideTouchable(true);
        // A background drawable is set together with outside-touchable so that touches outside the
        // popup dismiss it.
        pWindow.setBackgroundDrawable(new BitmapDrawable());
        mVGroup.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        int[] location = new int[2];

        parent.getLocationOnScreen(location);
        // Show directly below the parent view, aligned to its left edge
        pWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0], location[1] + parent.getHeight());
        pWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Any other activity type gets no icon change on dismissal.
                if (context instanceof ICALoginActivity) {
                    ((ICALoginActivity) context).setImageViewIcon(R.drawable.ic_down);
                }
            }
        });
        return pWindow;
    }
}
