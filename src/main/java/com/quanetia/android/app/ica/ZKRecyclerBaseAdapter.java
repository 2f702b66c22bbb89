/*
 * Base RecyclerView adapter for a list of T. Subclasses supply the row layout id and a holder
 * factory. Each bind passes the whole list and the position to the holder. Holder clicks are
 * forwarded to an optional listener together with the item at that position.
 */
package com.quanetia.android.app.ica;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class ZKRecyclerBaseAdapter<T> extends RecyclerView.Adapter<ZKBaseHolder<T>> {
    protected Context mContext;
    protected List<T> mInfos;
    /**
     * Only the holder created most recently is kept.
     */
    private ZKBaseHolder<T> mHolder;
    protected OnRecyclerViewItemClickListener mOnItemClickListener = null;

    public ZKRecyclerBaseAdapter(Context context, List<T> infos) {
        this.mContext = context;
        mInfos = infos;
    }

    @Override
    public ZKBaseHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false);
        mHolder = getHolder(view);
        mHolder.setOnItemClickListener(new ZKBaseHolder.OnViewClickListener() {
            @Override
            public void onViewClick(View v, int position) {
                if (mOnItemClickListener != null) {
                    // The item is looked up in the current list when the click happens, so after a
                    // refresh it is whatever now sits at that index.
                    mOnItemClickListener.onItemClick(v, mInfos.get(position), position);
                }
            }
        });
        return mHolder;
    }

    @Override
    public void onBindViewHolder(ZKBaseHolder<T> holder, int position) {
        if (getItemCount() > 0) {
            holder.setData(mInfos, position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, giving 0 rows.
        return mInfos != null ? mInfos.size() : 0;
    }

    public List<T> getInfos() {
        return mInfos;
    }

    /**
     * Keeps the given list reference instead of copying it; notifyDataSetChanged rebinds every
     * visible row.
     */
    public void refresh(List<T> infos) {
        this.mInfos = infos;
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        // Returns null for a null list; an index out of range throws from List.get.
        return mInfos == null ? null : mInfos.get(position);
    }

    public abstract int getLayoutId();

    public abstract ZKBaseHolder<T> getHolder(View view);

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public Context getContext() {
        return mContext;
    }

    public interface OnRecyclerViewItemClickListener<T> {
        void onItemClick(View view, T data, int position);
    }
}
