/*
 * Lists identification Events in two modes. Outside edit mode, tapping a row opens
 * ICAEventDetailActivity with the event id. In edit mode, a tap toggles the event's select flag,
 * restyles that row's views directly and tells the fragment whether every event is now selected.
 * The delete button removes one event from EventsDao and the list, while doDelete() removes all
 * selected events in one pass. When the adapter is built without a fragment, a single-row delete
 * also posts the event on the EventBus.
 */
package com.quanetia.android.app.ica.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.ZKBaseHolder;
import com.quanetia.android.app.ica.ZKRecyclerBaseAdapter;
import com.quanetia.android.app.ica.activity.ICAEventDetailActivity;
import com.quanetia.android.app.ica.db.bean.Events;
import com.quanetia.android.app.ica.db.dao.EventsDao;
import com.quanetia.android.app.ica.fragment.ICAEventsFragment;
import com.quanetia.android.app.ica.holder.ContrastRecordItemHolder;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.app.ica.widget.view.CircleImageView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ICAContrastRecordAdapter extends ZKRecyclerBaseAdapter<Events> implements ZKRecyclerBaseAdapter.OnRecyclerViewItemClickListener<Events>{

    /**
     * setEditModule toggles this flag, and setUnEdit and a successful doDelete clear it. Holders
     * can read it through isEdit().
     */
    private boolean isEdit;
    /**
     * Only the fragment constructor sets this, so it stays null when the Context constructor is
     * used.
     */
    private ICAEventsFragment mFragment;
    private EventsDao mEventsDao;

    public ICAContrastRecordAdapter(ICAEventsFragment mFragment, List<Events> infos) {
        super(mFragment.getActivity(), infos);
        this.mFragment = mFragment;
        setOnItemClickListener(this);
        mEventsDao = new EventsDao(mContext);
    }

    public ICAContrastRecordAdapter(Context mContext,List<Events> infos){
        super(mContext,infos);
        setOnItemClickListener(this);
        mEventsDao = new EventsDao(mContext);
    }

    @Override
    public ZKBaseHolder<Events> getHolder(View v) {
        // The holder is given the adapter itself rather than a Context.
        return new ContrastRecordItemHolder(this,v);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ica_layout_events_item;
    }

    @Override
    public void onItemClick(View view, Events data, int position) {
        if (view.getId() == R.id.tv_delete) {
            //删除
            if (ICASharedPreferenceUtil.getOperatorType() != 2) {
                Toast.makeText(mContext, R.string.str_user_no_permission, Toast.LENGTH_SHORT).show();
                return;
            }
            mEventsDao.delete(data);
            // With no fragment, the deleted event is posted on the default EventBus, and with a
            // fragment nothing is posted.
            if (mFragment == null) {
                EventBus.getDefault().post(data);
            }
            getInfos().remove(position);
            notifyDataSetChanged();
        } else {
            if (isEdit) {
                // The model flag is flipped first, and then the tapped row is styled by hand, so
                // the change shows without a rebind.
                data.setSelect(!data.isSelect());
                view.findViewById(R.id.iv_del_select).setSelected(data.isSelect());
                view.findViewById(R.id.tv_date).setSelected(data.isSelect());
                CircleImageView civ = (CircleImageView) view.findViewById(R.id.civ_head_icon);
                civ.setSelected(data.isSelect());
                civ.setBorderColorResource(data.isSelect()?R.color.color_7ac143:R.color.color_white);
                view.findViewById(R.id.lly_info).setSelected(data.isSelect());
                view.findViewById(R.id.tv_name).setSelected(data.isSelect());
                view.findViewById(R.id.tv_sex).setSelected(data.isSelect());
                TextView tvCheck = (TextView) view.findViewById(R.id.tv_check);
                int colorId = R.color.color_white;
                // A selected row gets white text. Otherwise the color follows the status: success
                // uses color_7ac143, failure uses color_fda701 and any other status uses
                // colorIdentifyWarning.
                if (!data.isSelect()) {
                    if (data.getStatus() == Events.IDENTIFY_STATUS_SUCCESS) {
                        colorId = R.color.color_7ac143;
                    } else if (data.getStatus() == Events.IDENTIFY_STATUS_FAILURE) {
                        colorId = R.color.color_fda701;
                    } else {
                        colorId = R.color.colorIdentifyWarning;
                    }
                }
                tvCheck.setTextColor(mContext.getResources().getColor(colorId));

                // This is recomputed after each toggle so the fragment's select-all state follows
                // the rows, which means mFragment must be set in edit mode.
                mFragment.setSelectAll(isSelectAll());
            } else {
                //详情
                Intent mIntent = new Intent(mContext, ICAEventDetailActivity.class);
                mIntent.putExtra("event_id", data.getId());
                mContext.startActivity(mIntent);
            }
        }
    }


    /**
     * An empty list returns true, because the loop finds no unselected event.
     */
    public boolean isSelectAll(){
        for (Events info : mInfos) {
            if(!info.isSelect()){
                return false;
            }
        }
        return true;
    }

    /**
     * This flips the mode and rebinds all rows so they redraw for the new mode.
     */
    public void setEditModule(){
        isEdit = !isEdit;
        notifyDataSetChanged();
    }

    public boolean isEdit() {
        return isEdit;
    }

    /**
     * The loop runs from the end, so removing index i never shifts an index still to be visited.
     * With selected items at 1 and 3 out of 5, index 3 is removed first and index 1 stays where it
     * was.
     */
    public boolean doDelete(){
        boolean hasDel = false;
        for (int i=mInfos.size()-1;i>=0;i--) {
            if(mInfos.get(i).isSelect()){
                Events events = mInfos.remove(i);
                mEventsDao.delete(events);
                hasDel = true;
            }
        }
        // On success, edit mode ends and the list redraws. With nothing selected, only a toast
        // appears and the mode stays as it was.
        if(hasDel){
            Toast.makeText(mContext,R.string.str_del_success,Toast.LENGTH_SHORT).show();
            isEdit=false;
            notifyDataSetChanged();
        }else{
            Toast.makeText(mContext,R.string.str_data_empty,Toast.LENGTH_SHORT).show();
        }
        return hasDel;
    }

    /**
     * This removes the first entry whose id matches, changing the list only and not the database.
     * The break leaves the for-each loop right after the removal, before its iterator is used
     * again.
     */
    public void doDelete(Events events){
        for (Events mInfo : mInfos) {
            if(mInfo.getId()==events.getId()){
                mInfos.remove(mInfo);
                notifyDataSetChanged();
                break;
            }
        }
    }


    /**
     * This clears every selection, leaves edit mode and then rebinds.
     */
    public void setUnEdit() {
        for (Events events : getInfos()) {
            if (events.isSelect()) {
                events.setSelect(false);
            }
        }
        isEdit = false;
        notifyDataSetChanged();
    }

    /**
     * This sets the flag without a rebind, so the caller refreshes rows when needed.
     */
    public void setEdit(boolean edit) {
        isEdit = edit;
    }

    /**
     * This gives every event the same flag and then rebinds.
     */
    public void doSelectAll(boolean isSelectAll) {
        for (Events mInfo : mInfos) {
            mInfo.setSelect(isSelectAll);
        }
        notifyDataSetChanged();
    }
}
