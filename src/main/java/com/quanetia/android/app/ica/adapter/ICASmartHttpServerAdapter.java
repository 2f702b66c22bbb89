/*
 * Lists server settings as title and value rows in the shared setting-row layout, with the icon
 * hidden. Each row is a map read by its "title" and "value" keys. The adapter fills its own list
 * in the constructor, and refreshServerInfo replaces that list wholesale and redraws every row.
 * Taps pass the position and the row's map to the listener set through
 * setOnRecyclerViewItemClickListener.
 */
package com.quanetia.android.app.ica.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.holder.ICASettingItemViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ICASmartHttpServerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater mInflater;

    private final List<Map<String, Object>> mServerInfo;

    public ICASmartHttpServerAdapter(Context context, List<Map<String, Object>> serversList) {
        mInflater = LayoutInflater.from(context);
        // The outer list is copied, so adding or removing entries in the caller's list has no
        // effect here; the maps themselves are shared.
        mServerInfo = new ArrayList<>();
        mServerInfo.addAll(serversList);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;

        // There is one view type, so every row uses the setting-item layout.
        View view = mInflater.inflate(R.layout.ica_item_setting_item, parent, false);
        viewHolder = new ICASettingItemViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The map is captured for the click handler, so a tap reports the data that was bound to
        // this row.
        final Map<String, Object> item = mServerInfo.get(position);
        ((ICASettingItemViewHolder) holder).setValue(item);

        ((ICASettingItemViewHolder) holder).icon.setVisibility(View.GONE);
        ((ICASettingItemViewHolder) holder).title.setText(String.valueOf(item.get("title")));
        ((ICASettingItemViewHolder) holder).summary.setText(String.valueOf(item.get("value")));

        ((ICASettingItemViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != mOnRecyclerViewItemClickListener) {
                    mOnRecyclerViewItemClickListener.onItemClick(position, item);
                }
            }
        });

        // Only the last row's divider is set here; this method sets no divider state for the other
        // rows.
        if (position == getItemCount() - 1) {
            ((ICASettingItemViewHolder) holder).divider.setVisibility(View.INVISIBLE);
        }
    }

    private OnRecyclerViewItemClickListener mOnRecyclerViewItemClickListener;

    public void setOnRecyclerViewItemClickListener(OnRecyclerViewItemClickListener mOnRecyclerViewItemClickListener) {
        this.mOnRecyclerViewItemClickListener = mOnRecyclerViewItemClickListener;
    }

    @Override
    public int getItemCount() {
        return mServerInfo.size();
    }


    /**
     * The list is cleared and refilled in place before the full redraw, so the adapter keeps the
     * same list object.
     */
    public void refreshServerInfo(List<Map<String, Object>> infos) {
        mServerInfo.clear();
        mServerInfo.addAll(infos);
        notifyDataSetChanged();
    }
}
