/*
 * Shows one identity option's title and marks its text view as selected when the item is selected,
 * so the selected look comes from the view's selected state.
 */
package com.quanetia.android.app.ica.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.ZKBaseHolder;
import com.quanetia.android.app.ica.model.ICAIdentityItem;

import java.util.List;

public class IdentityItemViewHolder extends ZKBaseHolder<ICAIdentityItem> {

    @BindView(R.id.tv_identity)
    TextView tvLevel;

    public IdentityItemViewHolder(Context mContext, View itemView) {
        super(mContext, itemView);
    }

    @Override
    public void setData(List<ICAIdentityItem> datas, int position) {
        ICAIdentityItem data = datas.get(position);
        tvLevel.setText(data.getTitle());
        // The selected state is set on every bind, true or false, so a reused view never keeps the
        // state of the item it showed before.
        tvLevel.setSelected(data.isSelect());
    }
}
