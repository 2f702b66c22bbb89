/*
 * Shows a flat list of setting entries in a RecyclerView. Entries whose id equals the category
 * marker are drawn as section headers, and all other entries are drawn as clickable rows.
 * getItemViewType picks the row kind from each entry, and onCreateViewHolder inflates the matching
 * layout. onBindViewHolder fills only the setting rows with icon, title, divider and a click
 * handler. Taps are forwarded to the listener set through setOnRecyclerViewItemClickListener,
 * which is looked up only when a tap happens.
 */
package com.quanetia.android.app.ica.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.holder.ICASettingCategoryViewHolder;
import com.quanetia.android.app.ica.holder.ICASettingItemViewHolder;
import com.quanetia.android.app.ica.model.ICASettingItem;
import com.quanetia.android.app.ica.model.ICASettingItemList;

public class ICASettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private final LayoutInflater mInflater;
    private final Context mContext;

    private final ICASettingItemList mSettingCategories;

    private static final int ITEM_TYPE_CATEGORY = 0;
    private static final int ITEM_TYPE_SETTING = 1;

    public ICASettingsAdapter(Context context, ICASettingItemList settingItemList) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mSettingCategories = settingItemList;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // View type 0 gets the category layout; any other value falls through to the setting-row
        // layout.
        if (viewType == ITEM_TYPE_CATEGORY) {
            View view = mInflater.inflate(R.layout.ica_item_setting_category, parent, false);
            viewHolder = new ICASettingCategoryViewHolder(view);
        } else {
            View view = mInflater.inflate(R.layout.ica_item_setting_item, parent, false);
            viewHolder = new ICASettingItemViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Category holders are left exactly as inflated, because nothing is bound to them here.
        if (holder instanceof ICASettingItemViewHolder) {
            final ICASettingItem item = mSettingCategories.get(position);
            ((ICASettingItemViewHolder) holder).setValue(item);

            ((ICASettingItemViewHolder) holder).icon.setImageResource(item.getIconRes());
            ((ICASettingItemViewHolder) holder).title.setText(item.getTitle());

            ((ICASettingItemViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The field is read at tap time, so a listener set after binding still
                    // receives taps; with no listener, taps are ignored.
                    if (null != mOnRecyclerViewItemClickListener) {
                        // The position passed on is the one captured when this row was bound.
                        mOnRecyclerViewItemClickListener.onItemClick(position, item);
                    }
                }
            });

            // The last row never shows a divider, whatever its flag says; with 5 entries, position
            // 4 hides it and positions 0 to 3 follow isDividerVisible.
            if (position == getItemCount() - 1) {
                ((ICASettingItemViewHolder) holder).divider.setVisibility(View.INVISIBLE);
            } else {
                ((ICASettingItemViewHolder) holder).divider.setVisibility(item.isDividerVisible() ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero items, so RecyclerView never calls getItemViewType or
        // onBindViewHolder on it.
        return null != mSettingCategories ? mSettingCategories.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        ICASettingItem item = mSettingCategories.get(position);
        // The category marker is matched against the entry id, not against a separate type field.
        return (item.getId() == ICASettingItemList.SETTING_ITEM_CATEGORY) ? ITEM_TYPE_CATEGORY : ITEM_TYPE_SETTING;
    }


    private OnRecyclerViewItemClickListener mOnRecyclerViewItemClickListener;

    public void setOnRecyclerViewItemClickListener(OnRecyclerViewItemClickListener mOnRecyclerViewItemClickListener) {
        this.mOnRecyclerViewItemClickListener = mOnRecyclerViewItemClickListener;
    }

}
