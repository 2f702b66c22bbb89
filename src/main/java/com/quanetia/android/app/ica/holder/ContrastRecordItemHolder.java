/*
 * Fills one row of the comparison record list from an event: the date, the person's name and sex,
 * a coloured status text and the head photo. The adapter's edit flag decides whether the select
 * mark is shown and whether swiping is allowed. The selected look is drawn by setSelect, both from
 * the event's own flag when the row is bound and from the swipe opening or closing. Taps on the
 * delete view and the info area are handed to the base holder.
 */
package com.quanetia.android.app.ica.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.ZKBaseHolder;
import com.quanetia.android.app.ica.adapter.ICAContrastRecordAdapter;
import com.quanetia.android.app.ica.db.bean.Events;
import com.quanetia.android.app.ica.db.bean.Person;
import com.quanetia.android.app.ica.utils.ICAFileIOUtils;
import com.quanetia.android.app.ica.widget.view.CircleImageView;
import com.quanetia.android.app.ica.widget.view.SwipeDragLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * CompareRecord list item holder
 */
public class ContrastRecordItemHolder extends ZKBaseHolder<Events> {

    @BindView(R.id.iv_line_top)
    ImageView ivLineTop;
    @BindView(R.id.tv_date)
    TextView tvDate;
    @BindView(R.id.civ_head_icon)
    CircleImageView civHeadIcon;
    @BindView(R.id.tv_sex)
    TextView tvSex;
    @BindView(R.id.lly_info)
    LinearLayout llyInfo;
    @BindView(R.id.iv_del_select)
    ImageView ivDelSelect;
    @BindView(R.id.sdl_view)
    SwipeDragLayout sdlView;
    @BindView(R.id.tv_name)
    TextView tvName;
    @BindView(R.id.iv_line_bottom)
    ImageView ivLineBottom;
    @BindView(R.id.tv_check)
    TextView tvCheck;

    /**
     * Keeps the listener of the last bind so it can be removed on the next one.
     */
    private SwipeDragLayout.SwipeListener mSwipeListener;

    /**
     * The adapter is kept by the base holder and cast back in setData to read its edit flag.
     */
    public ContrastRecordItemHolder(ICAContrastRecordAdapter mAdapter, View itemView) {
        super(mAdapter, itemView);
    }

    @Override
    public void setData(List<Events> datas, final int position) {
        final Events data = datas.get(position);
        // The event date is taken as epoch milliseconds and formatted with the app's date pattern.
        // A new formatter is built on each bind.
        tvDate.setText(new SimpleDateFormat(mContext.getString(R.string.str_date_format)).format(new Date(data.getDate())));
        ivLineTop.setVisibility(getPosition() == 0 ? View.GONE : View.VISIBLE);
        ivLineBottom.setVisibility(position == datas.size() - 1 ? View.GONE : View.VISIBLE);
        tvName.setText(data.getPerson().getName());
        // Any gender other than the male value shows the woman text.
        tvSex.setText(data.getPerson().getGender() == Person.GENDER_MALE
                ? mContext.getString(R.string.str_man) : mContext.getString(R.string.str_woman));
        // If the status matches none of the three cases, the colour stays 0, which is fully
        // transparent, and the text stays empty.
        int statusColor = 0;
        String statusStr = "";
        switch (data.getStatus()) {
            case Events.IDENTIFY_STATUS_SUCCESS:
                statusColor = mContext.getResources().getColor(R.color.ica_select_verification_green_color);
                statusStr = mContext.getString(R.string.str_check_success);
                break;
            case Events.IDENTIFY_STATUS_FAILURE:
                statusColor = mContext.getResources().getColor(R.color.ica_select_verification_orange_color);
                statusStr = mContext.getString(R.string.str_check_fail);
                break;
            case Events.IDENTIFY_STATUS_BLACKLIST:
                statusColor = mContext.getResources().getColor(R.color.ica_select_verification_red_color);
                statusStr = mContext.getString(R.string.identify_blacklist);
                break;
        }
        tvCheck.setTextColor(statusColor);
        tvCheck.setText(statusStr);
        // In edit mode the select mark is shown and swiping is turned off, so the two ways of
        // selecting are never active together.
        boolean isEdit = ((ICAContrastRecordAdapter) mAdapter).isEdit();
        ivDelSelect.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        sdlView.setSwipeEnabled(!isEdit);
        // setSelect sets the status text colour again, so the colour chosen in the switch is
        // replaced straight away.
        setSelect(data.isSelect(), data);

        // The photo loads only when a picture path exists; otherwise the image view is cleared of
        // the event it showed before.
        if (data.getPicture() != null) {
            // The image bytes are read from the stored path, and Glide decodes them into the round
            // head view.
            byte[] bytes = ICAFileIOUtils.readImageBytes(data.getPicture());
            Glide.with(mContext).load(bytes).into(civHeadIcon);
        } else {
            // Clearing cancels any load still pending for this reused view and removes the image
            // of the last event.
            Glide.clear(civHeadIcon);
        }
        // Fully opening the swipe shows the row as selected, and closing clears it. The other
        // callbacks do nothing. The listener of the event bound before is removed first.
        sdlView.removeListener(mSwipeListener);
        mSwipeListener = new SwipeDragLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeDragLayout swipeDragLayout) {

            }

            @Override
            public void onStartClose(SwipeDragLayout swipeDragLayout) {

            }

            @Override
            public void onUpdate(SwipeDragLayout swipeDragLayout, float percent) {

            }

            @Override
            public void onOpened(SwipeDragLayout swipeDragLayout) {
                // A fully opened swipe gives the row the selected look.
                setSelect(true, data);
            }

            @Override
            public void onClosed(SwipeDragLayout swipeDragLayout) {
                // A fully closed swipe gives the row the unselected look.
                setSelect(false, data);
            }

            @Override
            public void onCancel(SwipeDragLayout swipeDragLayout) {

            }

            @Override
            public void onClick(SwipeDragLayout swipeDragLayout) {

            }
        };
        // Only the listener added here stays on the layout, because the one from the last bind was
        // removed first.
        sdlView.addListener(mSwipeListener);
    }

    @Override
    @OnClick({R.id.tv_delete, R.id.lly_info})
    public void onClick(View view) {
        super.onClick(view);
    }

    /**
     * Sets the selected state on the mark, date, info area, name and sex views, so their selector
     * resources change look, and makes the photo border green when selected or white when not. The
     * status text is white when selected; otherwise status 0 uses color_7ac143, status 1 uses
     * color_fda701 and any other status uses colorIdentifyWarning. For example, an unselected
     * event with status 1 gets color_fda701.
     */
    private void setSelect(boolean isSelect, Events data) {
        ivDelSelect.setSelected(isSelect);
        tvDate.setSelected(isSelect);
        civHeadIcon.setBorderColorResource(isSelect ? R.color.color_7ac143 : R.color.color_white);
        llyInfo.setSelected(isSelect);
        tvName.setSelected(isSelect);
        tvSex.setSelected(isSelect);
        tvCheck.setTextColor(mContext.getResources().getColor(!isSelect
                ? data.getStatus() == 0 ? R.color.color_7ac143 :
                data.getStatus() == 1 ? R.color.color_fda701 : R.color.colorIdentifyWarning : R.color.color_white));
    }
}
