/*
 * Fills the shared option screen for camera facing with its title, the entries from the
 * camera-facing string array, the stored facing as the preselected index, and a camera icon.
 */
package com.quanetia.android.app.ica.activity;

import android.widget.TextView;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;

public class ICACameraFacingActivity extends ICAParameterSettingOptionActivity {
    @Override
    public void setOptionTitle(TextView optionView) {
        optionView.setText(R.string.str_set_camera_facing);
    }

    @Override
    public void setValue() {
        items = getResources().getStringArray(R.array.strs_camera_facing_entries);
        // The stored facing is used directly as an index into items.
        selectIndex = ICASharedPreferenceUtil.getCameraFacing();
        ivBg.setBackgroundResource(R.drawable.ic_camera);
    }
}
