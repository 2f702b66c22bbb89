/*
 * Shows one parameter option's title and marks its text view as selected when the item is
 * selected, so the view's selected state gives the highlighted look.
 */
package com.quanetia.android.app.ica.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.ZKBaseHolder;
import com.quanetia.android.app.ica.model.ICAParameterSettingItem;

import java.util.List;

public class ParameterSettingItemViewHolder extends ZKBaseHolder<ICAParameterSettingItem> {

    @BindView(R.id.tv_level)
    TextView tvLevel;

    public ParameterSettingItemViewHolder(Context mContext, View itemView) {
        super(mContext, itemView);
    }

    @Override
    public void setData(List<ICAParameterSettingItem> datas, int position) {
        ICAParameterSettingItem data = datas.get(position);
        tvLevel.setText(data.getTitle());
        // Setting the state on every bind, true or false, stops a reused row from keeping the last
        // item's highlight.
        tvLevel.setSelected(data.isSelect());
    }
}
