package com.quanetia.android.app.ica;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import butterknife.ButterKnife;

/**
 * Base of the list rows: binds the row's views and reports clicks on the row, or on the views a
 * subclass names in its @OnClick, with the row's position.
 */
public abstract class ZKBaseHolder<T> extends RecyclerView.ViewHolder implements View.OnClickListener {
    protected Context mContext;
    protected ZKRecyclerBaseAdapter<T> mAdapter;
    private OnViewClickListener mOnViewClickListener;

    public ZKBaseHolder(Context context, View itemView) {
        super(itemView);
        mContext = context;
        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(this);
    }

    public ZKBaseHolder(ZKRecyclerBaseAdapter<T> adapter, View itemView) {
        this(adapter.getContext(), itemView);
        mAdapter = adapter;
    }

    public abstract void setData(List<T> datas, int position);

    @Override
    public void onClick(View view) {
        int position = getAdapterPosition();
        if (mOnViewClickListener != null && position != RecyclerView.NO_POSITION) {
            mOnViewClickListener.onViewClick(view, position);
        }
    }

    public void setOnItemClickListener(OnViewClickListener listener) {
        mOnViewClickListener = listener;
    }

    public interface OnViewClickListener {
        void onViewClick(View v, int position);
    }
}
