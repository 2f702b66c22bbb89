/*
 * Shows the bar code string at the given list position in the row's one text view.
 */
package com.quanetia.android.app.ica.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.ZKBaseHolder;

import java.util.List;

/**
 * Search bar code list item holder
 */
public class BarCodeItemHolder extends ZKBaseHolder<String> {

    @BindView(R.id.tv_bar_code)
    TextView tvBarCode;

    public BarCodeItemHolder(Context mContext, View itemView) {
        super(mContext, itemView);
    }

    @Override
    public void setData(List<String> datas, int position) {
        // The string is shown as it is, with no formatting; a null entry shows as empty text.
        tvBarCode.setText(datas.get(position));
    }
}
