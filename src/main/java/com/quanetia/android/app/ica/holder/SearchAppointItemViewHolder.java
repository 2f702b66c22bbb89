/*
 * Shows one search option as a title with its icon drawn above it. The text view is marked
 * selected when the item is selected. The icon is loaded fresh from the item's resource on every
 * bind.
 */
package com.quanetia.android.app.ica.holder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.ZKBaseHolder;
import com.quanetia.android.app.ica.model.ICASearchAppointItem;

import java.util.List;

public class SearchAppointItemViewHolder extends ZKBaseHolder<ICASearchAppointItem> {

    @BindView(R.id.tv_search_title)
    TextView tvSearchTitle;

    public SearchAppointItemViewHolder(Context mContext, View itemView) {
        super(mContext, itemView);
    }

    @Override
    public void setData(List<ICASearchAppointItem> datas, int position) {
        ICASearchAppointItem data = datas.get(position);
        tvSearchTitle.setText(data.getTitle());
        // The selected state is set on every bind, so a reused view drops the last item's
        // highlight.
        tvSearchTitle.setSelected(data.isSelect());

        Drawable drawable = mContext.getResources().getDrawable(data.getIconRes());
        // setCompoundDrawables draws the drawable with the bounds it already has, so they are set
        // first to its minimum size; a 48 by 48 icon gets the bounds 0, 0, 48, 48.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        // The icon goes in the top slot, above the title, and the other three slots are cleared.
        tvSearchTitle.setCompoundDrawables(null, drawable, null, null);
    }
}
