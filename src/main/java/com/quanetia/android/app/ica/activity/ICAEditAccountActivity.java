/*
 * Edits an account string received in the "account" extra, reusing the single-field distance
 * layout, and on save returns the text to the caller under the same extra key.
 */
package com.quanetia.android.app.ica.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.common.gui.app.ZKActivity;

public class ICAEditAccountActivity extends ZKActivity {

    @BindView(R.id.et_range)
    EditText etRange;

    @Override
    public void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
        setContentView(R.layout.ica_activity_binocular_distance);
        ButterKnife.bind(this);
        setToolbarRightText(R.string.str_save);

        etRange.setHint(R.string.ica_hint_account);
        // Input is capped at 128 characters.
        etRange.setFilters(new InputFilter[] {new InputFilter.LengthFilter(128)});
        etRange.setText(getIntent().getStringExtra("account"));
        etRange.selectAll();

        // Sets the cancelled result up front, so leaving by any other route than save returns
        // RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED);
    }

    @OnClick(R.id.rll_toolbar_right)
    public void onClick() {

        if (ICASharedPreferenceUtil.getOperatorType() != 2) {
            Toast.makeText(this, R.string.str_user_no_permission, Toast.LENGTH_SHORT).show();
        } else {
            // An empty field does nothing: there is no toast, no result and the screen stays open.
            if (!TextUtils.isEmpty(etRange.getEditableText())) {
                Intent intent = new Intent();
                intent.putExtra("account",etRange.getEditableText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        }

    }
}
