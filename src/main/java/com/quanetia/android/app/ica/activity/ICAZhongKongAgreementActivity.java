/*
 * Shows the agreement layout and adds nothing to what ZKActivity provides.
 */
package com.quanetia.android.app.ica.activity;

import android.os.Bundle;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.common.gui.app.ZKActivity;

/**
 * Shows the user agreement.
 */
public class ICAZhongKongAgreementActivity extends ZKActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ica_activity_agreement);
    }
}
