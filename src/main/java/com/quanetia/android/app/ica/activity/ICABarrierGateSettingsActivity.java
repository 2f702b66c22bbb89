/*
 * Fills the shared option screen of ICAParameterSettingOptionActivity for the gate index: its
 * title, the strs_gate_entries choices, the stored index as the current selection, and a
 * barrier-gate background.
 */
package com.quanetia.android.app.ica.activity;

import android.widget.TextView;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;

public class ICABarrierGateSettingsActivity extends ICAParameterSettingOptionActivity{

    @Override
    public void setOptionTitle(TextView optionView) {
        optionView.setText(R.string.ica_option_title_gate_index);
    }

    @Override
    public void setValue() {
        items = getResources().getStringArray(R.array.strs_gate_entries);
        selectIndex = ICASharedPreferenceUtil.getGateIndex();
        ivBg.setBackgroundResource(R.drawable.ic_barrier_gate);
    }
}
