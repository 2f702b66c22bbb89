/*
 * Lists Blacklist records and handles each row's delete and edit buttons, with the adapter acting
 * as its own click listener. Delete removes the record through BlacklistDao, then removes it from
 * the in-memory list, then redraws. Edit opens ICAAddBlackListActivity with the record and waits
 * for a result. Both actions first check the operator type in shared preferences.
 */
package com.quanetia.android.app.ica.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.ZKBaseHolder;
import com.quanetia.android.app.ica.ZKRecyclerBaseAdapter;
import com.quanetia.android.app.ica.activity.ICAAddBlackListActivity;
import com.quanetia.android.app.ica.db.bean.Blacklist;
import com.quanetia.android.app.ica.db.dao.BlacklistDao;
import com.quanetia.android.app.ica.holder.BlackListItemHolder;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;

import java.sql.SQLException;
import java.util.List;

public class ICABlackListAdapter extends ZKRecyclerBaseAdapter<Blacklist> implements ZKRecyclerBaseAdapter.OnRecyclerViewItemClickListener<Blacklist>{
    public ICABlackListAdapter(Context mContext, List<Blacklist> infos) {
        super(mContext, infos);
        setOnItemClickListener(this);
        mBlacklistDao = new BlacklistDao(mContext);
    }

    private BlacklistDao  mBlacklistDao;

    @Override
    public ZKBaseHolder<Blacklist> getHolder(View v) {
        return new BlackListItemHolder(mContext,v);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ica_layout_blacklist_item;
    }

    @Override
    public void onItemClick(View view, Blacklist data, int position) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.tv_blacklist_delete:
                try {
                    // Only operator type 2 may delete, and a refusal returns before the database
                    // is touched.
                    if(ICASharedPreferenceUtil.getOperatorType() != 2){
                        Toast.makeText(mContext,R.string.str_user_no_permission,Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The database row is removed first. If this throws SQLException, the list
                    // entry stays, so the list still matches the table.
                    mBlacklistDao.delete(data);
                    // position is the index delivered with the click and must still point at data
                    // in the list.
                    getInfos().remove(position);
                    // A full refresh rebinds every row, so each row's position matches the
                    // shortened list.
                    notifyDataSetChanged();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tv_blacklist_edit:
                // Operator type 0 may not edit, and any other type may.
                if(ICASharedPreferenceUtil.getOperatorType() == 0){
                    Toast.makeText(mContext,R.string.str_user_no_permission,Toast.LENGTH_SHORT).show();
                    return;
                }
                intent = new Intent(mContext, ICAAddBlackListActivity.class);
                // The record is sent as an Intent extra, so Blacklist must be Parcelable or
                // Serializable. The cast below needs mContext to be an Activity, and request code
                // 1 identifies the result when it returns.
                intent.putExtra("BlackList", data);
                ((Activity) mContext).startActivityForResult(intent, 1);
                break;
        }
    }

}
