/*
 * Lists ICAIdentityItem entries as a single-choice list. The adapter handles its own row clicks:
 * it marks the clicked item selected, marks every other item unselected and posts the clicked item
 * on the default EventBus.
 */
package com.quanetia.android.app.ica.adapter;

import android.content.Context;
import android.view.View;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.ZKBaseHolder;
import com.quanetia.android.app.ica.ZKRecyclerBaseAdapter;
import com.quanetia.android.app.ica.holder.IdentityItemViewHolder;
import com.quanetia.android.app.ica.model.ICAIdentityItem;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ICAIdentityAdapter extends ZKRecyclerBaseAdapter<ICAIdentityItem> implements ZKRecyclerBaseAdapter.OnRecyclerViewItemClickListener<ICAIdentityItem>{
    public ICAIdentityAdapter(Context mContext, List<ICAIdentityItem> infos) {
        super(mContext, infos);
        setOnItemClickListener(this);
    }

    @Override
    public ZKBaseHolder<ICAIdentityItem> getHolder(View v) {
        return new IdentityItemViewHolder(mContext,v);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ica_layout_identity_item;
    }

    @Override
    public void onItemClick(View view,ICAIdentityItem data, int position) {
        // Exactly one item ends up selected, and the post happens once, at the clicked index. Only
        // flags change here, and rows show them on their next bind.
        for (int i=0;i<getInfos().size();i++) {
            if(i==position){
                getInfos().get(i).setSelect(true);
                EventBus.getDefault().post(data);
            }else{
                getInfos().get(i).setSelect(false);
            }
        }
    }
}
