/*
 * Edits a server URL received in the "url" extra, using the single-field distance layout with a
 * URI keyboard and a 128-character cap. On save it checks the text with
 * ValidationUtils.validateUrl, then the operator type, and returns the text under "url".
 */
package com.quanetia.android.app.ica.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.app.ica.utils.ValidationUtils;
import com.quanetia.android.common.gui.app.ZKActivity;

public class ICAEditServerUrlActivity extends ZKActivity {

    @BindView(R.id.et_range)
    EditText etRange;

    @Override
    public void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
        setContentView(R.layout.ica_activity_binocular_distance);
        ButterKnife.bind(this);
        setToolbarRightText(R.string.str_save);


        etRange.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        etRange.setHint(R.string.ica_hint_server_url);
        etRange.setFilters(new InputFilter[] {new InputFilter.LengthFilter(128)});
        etRange.setText(getIntent().getStringExtra("url"));

        etRange.selectAll();

        // Backing out without a valid save gives the caller RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    @OnClick(R.id.rll_toolbar_right)
    public void onClick() {
        // Validation comes before the permission check, so an operator without permission who
        // enters an invalid URL sees the invalid-URL toast rather than the permission one.
        if (!ValidationUtils.validateUrl(etRange.getEditableText().toString())) {
            Toast.makeText(this, R.string.str_invalid_url, Toast.LENGTH_SHORT).show();
        } else if (ICASharedPreferenceUtil.getOperatorType() != 2) {
            Toast.makeText(this, R.string.str_user_no_permission, Toast.LENGTH_SHORT).show();
        } else {
            // An empty field that passes validateUrl ends with no toast and no result.
            if (!TextUtils.isEmpty(etRange.getEditableText())) {
                Intent intent = new Intent();
                intent.putExtra("url",etRange.getEditableText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}
