/*
 * Supplies the verification-mode option screen to ICAParameterSettingOptionActivity: a title,
 * option labels from a string array, the stored mode as the selected index, and a background
 * image.
 */
package com.quanetia.android.app.ica.activity;

import android.widget.TextView;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;

public class ICAVerificationModeActivity extends ICAParameterSettingOptionActivity {


    @Override
    public void setOptionTitle(TextView textView) {
        textView.setText(R.string.ica_option_title_verification_type);
    }

    @Override
    public void setValue() {
        items = getResources().getStringArray(R.array.strs_verification_mode);
        // The stored mode is used directly as a position in items.
        selectIndex = ICASharedPreferenceUtil.getVerificationMode();
        ivBg.setBackgroundResource(R.drawable.ic_test);
    }
}
