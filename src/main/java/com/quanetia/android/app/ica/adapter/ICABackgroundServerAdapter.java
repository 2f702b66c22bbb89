/*
 * Lists background server entries in a RecyclerView. Each row is an ICASettingItemViewHolder
 * inflated from the setting-item layout, showing only the entry's name with its icon hidden. A tap
 * on a row goes to an optional listener set through setOnRecyclerViewItemClickListener, which
 * receives the position and item from the last bind. The nested BackgroundServerItem is an
 * immutable record of type, name, address, port, account and pwd that travels through a Parcel.
 * Its write order and read order must match field for field.
 */
package com.quanetia.android.app.ica.adapter;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.holder.ICASettingItemViewHolder;

import java.util.List;

public class ICABackgroundServerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is kept by reference, so changes to it show on the next bind after the
     * RecyclerView is notified.
     */
    private final List<BackgroundServerItem> mItems;
    private final LayoutInflater mInflater;
    /**
     * This is null until it is set, and clicks are ignored while it is null because of the check
     * in the row listener.
     */
    private OnRecyclerViewItemClickListener mOnRecyclerViewItemClickListener;

    public ICABackgroundServerAdapter(Context context , List<BackgroundServerItem> items ){
        mInflater = LayoutInflater.from(context);
        mItems = items ;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself, while passing
        // parent still lets the row XML's layout params apply.
        View view = mInflater.inflate(R.layout.ica_item_setting_item ,parent ,false);
        return new ICASettingItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The click listener closes over this position and item, so it reports the values from the
        // most recent bind of this holder.
        final BackgroundServerItem item = mItems.get(position);
        ((ICASettingItemViewHolder)holder).setValue(item);
        ((ICASettingItemViewHolder)holder).icon.setVisibility(View.GONE);
        ((ICASettingItemViewHolder)holder).title.setText(item.name);

        ((ICASettingItemViewHolder)holder).itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnRecyclerViewItemClickListener != null) {
                    mOnRecyclerViewItemClickListener.onItemClick(position, item);
                }
            }
        });

        // Only the last row hides its divider, and INVISIBLE keeps the divider's space in the
        // layout.
        if(position == (getItemCount() - 1)){
            ((ICASettingItemViewHolder)holder).divider.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setOnRecyclerViewItemClickListener(OnRecyclerViewItemClickListener onRecyclerViewItemClickListener) {
        this.mOnRecyclerViewItemClickListener = onRecyclerViewItemClickListener;
    }

    public static class BackgroundServerItem implements Parcelable {

        /**
         * This is the only type constant here, and type is stored as a plain int with no check.
         */
        public static final int TYPE_SMART_HTTP_SERVER = 0;

        public BackgroundServerItem(int type, String name, String address, int port, String account, String pwd) {
            this.type = type;
            this.name = name;
            this.address = address;
            this.port = port;
            this.account = account;
            this.pwd = pwd;
        }

        public final String name;
        public final String address;
        public final int port;
        public final String account;
        public final String pwd;
        public final int type ;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.type);
            dest.writeString(this.name);
            dest.writeString(this.address);
            dest.writeInt(this.port);
            dest.writeString(this.account);
            dest.writeString(this.pwd);
        }

        /**
         * This reads in exactly the write order, so each value lands in the field it came from.
         */
        protected BackgroundServerItem(Parcel in) {
            this.type = in.readInt();
            this.name = in.readString();
            this.address = in.readString();
            this.port = in.readInt();
            this.account = in.readString();
            this.pwd = in.readString();
        }

        /**
         * The Parcelable contract requires this so Android can rebuild items from a Parcel, for
         * example one carried in an Intent or Bundle.
         */
        public static final Parcelable.Creator<BackgroundServerItem> CREATOR = new Parcelable.Creator<BackgroundServerItem>() {
            @Override
            public BackgroundServerItem createFromParcel(Parcel source) {
                return new BackgroundServerItem(source);
            }

            @Override
            public BackgroundServerItem[] newArray(int size) {
                return new BackgroundServerItem[size];
            }
        };
    }
}
