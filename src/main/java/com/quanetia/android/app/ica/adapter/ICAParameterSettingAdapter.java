/*
 * Lists ICAParameterSettingItem rows as a single-choice list with the adapter as its own click
 * listener. A click marks only the clicked item selected and rebinds every row. getSelectIndex
 * then reports where the selection is.
 */
package com.quanetia.android.app.ica.adapter;

import android.content.Context;
import android.view.View;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.ZKBaseHolder;
import com.quanetia.android.app.ica.ZKRecyclerBaseAdapter;
import com.quanetia.android.app.ica.holder.ParameterSettingItemViewHolder;
import com.quanetia.android.app.ica.model.ICAParameterSettingItem;

import java.util.List;

public class ICAParameterSettingAdapter extends ZKRecyclerBaseAdapter<ICAParameterSettingItem> implements ZKRecyclerBaseAdapter.OnRecyclerViewItemClickListener<ICAParameterSettingItem>{
    public ICAParameterSettingAdapter(Context mContext, List<ICAParameterSettingItem> infos) {
        super(mContext, infos);
        setOnItemClickListener(this);
    }

    @Override
    public ZKBaseHolder<ICAParameterSettingItem> getHolder(View v) {
        return new ParameterSettingItemViewHolder(mContext,v);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ica_layout_parameter_setting_item;
    }

    @Override
    public void onItemClick(View view,ICAParameterSettingItem data, int position) {
        // All other items are cleared in the same pass, which keeps the selection to the clicked
        // item alone.
        for (int i=0;i<getInfos().size();i++) {
            if(i==position){
                getInfos().get(i).setSelect(true);
            }else{
                getInfos().get(i).setSelect(false);
            }
        }
        // A full rebind redraws both the old and the new selection.
        notifyDataSetChanged();
    }

    /**
     * This scans from the start and returns the first selected index, or -1 when nothing is
     * selected, which includes an empty list. After a click on row 2 of 4, it returns 2.
     */
    public int getSelectIndex(){
        for (int i=0;i<getInfos().size();i++) {
            if(getInfos().get(i).isSelect()){
                return i;
            }
        }
        return -1;
    }
}
