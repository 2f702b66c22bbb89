/*
 * Offers a single-choice list of sleep-time options on top of the base adapter. The base adapter
 * holds the items and dispatches clicks, while this class supplies the row layout and holder. The
 * adapter registers itself as its own click listener, so a tap changes the selection and redraws
 * the whole list.
 */
package com.quanetia.android.app.ica.adapter;

import android.content.Context;
import android.view.View;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.ZKBaseHolder;
import com.quanetia.android.app.ica.ZKRecyclerBaseAdapter;
import com.quanetia.android.app.ica.holder.SleepSettingItemViewHolder;
import com.quanetia.android.app.ica.model.ICASleepTimeItem;

import java.util.List;

public class ICASleepTimeAdapter extends ZKRecyclerBaseAdapter<ICASleepTimeItem> implements
        ZKRecyclerBaseAdapter.OnRecyclerViewItemClickListener<ICASleepTimeItem> {

    public ICASleepTimeAdapter(Context mContext, List<ICASleepTimeItem> list) {
        super(mContext, list);
        setOnItemClickListener(this);
    }

    @Override
    public ZKBaseHolder<ICASleepTimeItem> getHolder(View v) {
        return new SleepSettingItemViewHolder(mContext, v);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ica_item_sleep;
    }

    @Override
    public void onItemClick(View view, ICASleepTimeItem data, int position) {
        // Every entry is rewritten, so only the tapped one stays selected; tapping index 2 of 4
        // leaves the flags as false, false, true, false.
        for (int i = 0; i < getInfos().size(); i++) {
            getInfos().get(i).setSelect(i == position);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the first selected index, or -1 when no entry is flagged.
     */
    public int getSelectIndex() {
        for (int i = 0; i < getInfos().size(); i++) {
            if (getInfos().get(i).isSelect()) {
                return i;
            }
        }
        return -1;
    }
}
