/*
 * Shows a list of strings, each bound by a BarCodeItemHolder in the bar-code item layout. The
 * adapter registers itself as the item-click listener, but its handler takes no action. It also
 * creates a BlacklistDao from the context in its constructor.
 */
package com.quanetia.android.app.ica.adapter;

import android.content.Context;
import android.view.View;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.ZKBaseHolder;
import com.quanetia.android.app.ica.ZKRecyclerBaseAdapter;
import com.quanetia.android.app.ica.db.dao.BlacklistDao;
import com.quanetia.android.app.ica.holder.BarCodeItemHolder;

import java.util.List;

public class ICABarCodeAdapter extends ZKRecyclerBaseAdapter<String> implements ZKRecyclerBaseAdapter.OnRecyclerViewItemClickListener<String>{
    public ICABarCodeAdapter(Context mContext, List<String> infos) {
        super(mContext, infos);
        setOnItemClickListener(this);
        mBlacklistDao = new BlacklistDao(mContext);
    }

    /**
     * This is created in the constructor and kept for the adapter's lifetime.
     */
    private BlacklistDao  mBlacklistDao;

    @Override
    public ZKBaseHolder<String> getHolder(View v) {
        return new BarCodeItemHolder(mContext,v);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ica_layout_bar_code_item;
    }

    @Override
    public void onItemClick(View view, String data, int position) {
    }

}
