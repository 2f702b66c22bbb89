/*
 * Callback that receives a tapped row's position and its bound data.
 */
package com.quanetia.android.app.ica.adapter;

public interface OnRecyclerViewItemClickListener {
    public void onItemClick(int position, Object type);
}
