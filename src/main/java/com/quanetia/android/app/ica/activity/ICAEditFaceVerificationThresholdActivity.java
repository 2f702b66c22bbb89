/*
 * Edits the face verification threshold in the shared single-field layout. On save it writes the
 * value straight to ICASharedPreferenceUtil instead of returning it to the caller.
 */
package com.quanetia.android.app.ica.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.common.gui.app.ZKActivity;

public class ICAEditFaceVerificationThresholdActivity extends ZKActivity {

    @BindView(R.id.et_range)
    EditText etRange;

    @Override
    public void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
        setContentView(R.layout.ica_activity_binocular_distance);
        ButterKnife.bind(this);
        setToolbarRightText(R.string.str_save);

        // Limits the keyboard to numbers. The text is still saved as a string.
        etRange.setInputType(InputType.TYPE_CLASS_NUMBER);

        etRange.setHint(R.string.str_face_verification_threshod);
        // The current threshold is read from preferences, not from the intent, and turned into
        // text by concatenation.
        etRange.setText(ICASharedPreferenceUtil.getFaceVerificationThreshold() + "");
        etRange.selectAll();

        // Without a save, the caller receives RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    @OnClick(R.id.rll_toolbar_right)
    public void onClick() {

        if (ICASharedPreferenceUtil.getOperatorType() != 2) {
            Toast.makeText(this, R.string.str_user_no_permission, Toast.LENGTH_SHORT).show();
        } else {
            if (!TextUtils.isEmpty(etRange.getEditableText())) {
                Intent intent = new Intent();
                // The string is stored exactly as typed. The intent that follows carries no data,
                // and RESULT_OK only tells the caller that something changed.
                ICASharedPreferenceUtil.setFaceVerificationThreshold(etRange.getEditableText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        }

    }
}
