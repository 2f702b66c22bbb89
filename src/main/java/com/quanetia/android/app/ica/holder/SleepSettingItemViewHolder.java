/*
 * Shows one sleep time option's title and marks its text view as selected when the item is
 * selected.
 */
package com.quanetia.android.app.ica.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.ZKBaseHolder;
import com.quanetia.android.app.ica.model.ICASleepTimeItem;

import java.util.List;

public class SleepSettingItemViewHolder extends ZKBaseHolder<ICASleepTimeItem> {
    @BindView(R.id.tv_sleep_time)
    TextView tvSleepTime;
    public SleepSettingItemViewHolder(Context mContext, View itemView) {
        super(mContext, itemView);
    }

    @Override
    public void setData(List<ICASleepTimeItem> datas, int position) {
        ICASleepTimeItem data = datas.get(position);
        tvSleepTime.setText(data.getTitle());
        // The selected state is written on every bind, so a reused row shows only the current
        // item's selection and never the last one's.
        tvSleepTime.setSelected(data.isSelect());
    }
}
