package com.quanetia.android.app.ica.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetia.android.app.ica.R;

/**
 * A settings row: icon, title, summary and the divider under it.
 */
public class ICASettingItemViewHolder extends RecyclerView.ViewHolder {
    public ImageView icon;
    public TextView title;
    public TextView summary;
    public View divider;

    public ICASettingItemViewHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.icon);
        title = itemView.findViewById(R.id.title);
        summary = itemView.findViewById(R.id.summary);
        divider = itemView.findViewById(R.id.divider);
    }

    /**
     * Keeps the item the row shows.
     */
    public void setValue(Object value) {
        itemView.setTag(value);
    }
}
