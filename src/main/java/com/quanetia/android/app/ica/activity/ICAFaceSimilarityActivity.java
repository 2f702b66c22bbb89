/*
 * Option screen for the face similarity level: choices come from a string array and the
 * preselected entry from the saved face similarity setting.
 */
package com.quanetia.android.app.ica.activity;

import android.widget.TextView;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;

public class ICAFaceSimilarityActivity extends ICAParameterSettingOptionActivity {
    @Override
    public void setOptionTitle(TextView optionView) {
    }

    @Override
    public void setValue() {
        // The position of the saved value selects within this array, so the array order must match
        // the stored index.
        items = getResources().getStringArray(R.array.strs_falce_similarity_level);
        selectIndex = ICASharedPreferenceUtil.getFaceSimilarity();
    }
}
