/*
 * A plain RecyclerView holder that only wraps the given item view and fills in no data.
 */
package com.quanetia.android.app.ica.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ICASettingCategoryViewHolder extends RecyclerView.ViewHolder {


    public ICASettingCategoryViewHolder(View itemView) {
        super(itemView);
    }


}
