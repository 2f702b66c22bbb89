/*
 * Fills one swipeable row of the blacklist with a numbered coloured dot and the person's name and
 * identity number. A flag records whether the last swipe began opening, and after every layout
 * pass a row with that flag set is snapped open again. setData clears the flag, so a reused row
 * starts closed for its new entry. Taps on the delete and edit views are handed to the base
 * holder.
 */
package com.quanetia.android.app.ica.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.ZKBaseHolder;
import com.quanetia.android.app.ica.db.bean.Blacklist;

import java.util.List;

public class BlackListItemHolder extends ZKBaseHolder<Blacklist> {

    /**
     * Set when a swipe starts to open and cleared when one starts to close; read by the layout
     * listener.
     */
    private boolean isOpenSwipeLayout;
    @BindView(R.id.tv_position)
    TextView tvPosition;
    @BindView(R.id.tv_name)
    TextView tvName;
    @BindView(R.id.tv_id_card)
    TextView tvIdCard;
    @BindView(R.id.sl_view)
    SwipeLayout swipeLayout;

    /**
     * Five dot backgrounds, picked in turn by list position.
     */
    private int[] resBg = {R.drawable.img_bluedot, R.drawable.img_greendot, R.drawable.img_greennerdot
            , R.drawable.img_reddot, R.drawable.img_yellowdot};

    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (isOpenSwipeLayout) {
                // Passing false reopens the row with no animation.
                swipeLayout.open(false);
            }
        }
    };

    private SimpleSwipeListener simpleSwipeListener = new SimpleSwipeListener() {
        @Override
        public void onStartOpen(SwipeLayout layout) {
            isOpenSwipeLayout = true;
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
            isOpenSwipeLayout = false;
        }
    };

    public BlackListItemHolder(Context mContext, View itemView) {
        super(mContext, itemView);
        // Both listeners are added once here, not in setData, so a reused holder never collects
        // copies of them.
        swipeLayout.addSwipeListener(simpleSwipeListener);
        swipeLayout.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    @Override
    public void setData(List<Blacklist> datas, int position) {
        // Without this reset, a reused row that had been left open would be reopened by the layout
        // listener for a different entry.
        isOpenSwipeLayout = false;
        Blacklist data = datas.get(position);
        // Position 7 gives 7 % 5 = 2, the third dot, and the text "8".
        tvPosition.setBackgroundResource(resBg[position % 5]);
        // The sum is done before the concatenation, so position 7 gives 7 + 1 = 8 and then "8".
        tvPosition.setText(position + 1 + "");
        tvName.setText(data.getPerson().getName());
        tvIdCard.setText(data.getPerson().getIdentityNumber());
    }

    @Override
    @OnClick({R.id.tv_blacklist_delete, R.id.tv_blacklist_edit})
    public void onClick(View view) {
        super.onClick(view);
    }
}
