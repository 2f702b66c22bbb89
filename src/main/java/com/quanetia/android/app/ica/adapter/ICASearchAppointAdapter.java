/*
 * Lists ICASearchAppointItem rows as a single-choice list with the adapter as its own click
 * listener. A click selects only that row, posts its item on the default EventBus and redraws all
 * rows.
 */
package com.quanetia.android.app.ica.adapter;

import android.content.Context;
import android.view.View;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.ZKBaseHolder;
import com.quanetia.android.app.ica.ZKRecyclerBaseAdapter;
import com.quanetia.android.app.ica.holder.SearchAppointItemViewHolder;
import com.quanetia.android.app.ica.model.ICASearchAppointItem;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ICASearchAppointAdapter extends ZKRecyclerBaseAdapter<ICASearchAppointItem> implements ZKRecyclerBaseAdapter.OnRecyclerViewItemClickListener<ICASearchAppointItem>{
    public ICASearchAppointAdapter(Context mContext, List<ICASearchAppointItem> infos) {
        super(mContext, infos);
        setOnItemClickListener(this);
    }

    @Override
    public ZKBaseHolder<ICASearchAppointItem> getHolder(View v) {
        return new SearchAppointItemViewHolder(mContext,v);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ica_layout_search_appoint_item;
    }

    @Override
    public void onItemClick(View view,ICASearchAppointItem data, int position) {
        // The post happens inside the loop at the clicked index. Items before it are already
        // cleared, but items after it are cleared only later in the loop.
        for (int i=0;i<getInfos().size();i++) {
            if(i==position){
                getInfos().get(i).setSelect(true);
                EventBus.getDefault().post(data);
            }else{
                getInfos().get(i).setSelect(false);
            }
        }
        // A full rebind makes the previously selected row redraw as unselected.
        notifyDataSetChanged();
    }
}
