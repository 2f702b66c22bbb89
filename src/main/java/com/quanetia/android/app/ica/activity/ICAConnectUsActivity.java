/*
 * Displays the static contact layout and does nothing beyond inflating it in onCreate.
 */
package com.quanetia.android.app.ica.activity;

import android.os.Bundle;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.common.gui.app.ZKActivity;

public class ICAConnectUsActivity extends ZKActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ica_activity_connect_us);
    }
}
