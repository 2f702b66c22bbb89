/*
 * Shows the access parameter layout; initViews has an empty body, so the screen consists only of
 * that layout.
 */
package com.quanetia.android.app.ica.activity;

import android.os.Bundle;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.common.gui.app.ZKActivity;

public class ICAAccessParameterActivity extends ZKActivity {
    @Override
    public void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
        setContentView(R.layout.ica_activity_access_parameter);
        initViews();
    }

    private void initViews() {

    }
}
