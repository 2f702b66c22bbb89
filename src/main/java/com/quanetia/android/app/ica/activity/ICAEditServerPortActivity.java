/*
 * Edits a server port string received in the "port" extra, using the single-field distance layout,
 * and on save returns the text under the same extra key.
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

public class ICAEditServerPortActivity extends ZKActivity {

    @BindView(R.id.et_range)
    EditText etRange;

    @Override
    public void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
        setContentView(R.layout.ica_activity_binocular_distance);
        ButterKnife.bind(this);
        setToolbarRightText(R.string.str_save);


        // Numeric keyboard only. The port is still passed back as text, not as an int.
        etRange.setInputType(InputType.TYPE_CLASS_NUMBER);

        etRange.setHint(R.string.ica_hint_server_port);
        etRange.setText(getIntent().getStringExtra("port"));

        etRange.selectAll();

        // Any exit other than save yields RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED);
    }

    @OnClick(R.id.rll_toolbar_right)
    public void onClick() {

        if (ICASharedPreferenceUtil.getOperatorType() != 2) {
            Toast.makeText(this, R.string.str_user_no_permission, Toast.LENGTH_SHORT).show();
        } else {
            // An empty field leaves the screen open and returns nothing.
            if (!TextUtils.isEmpty(etRange.getEditableText())) {
                Intent intent = new Intent();
                // The caller receives the digits as a String under "port".
                intent.putExtra("port",etRange.getEditableText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        }

    }
}
