/*
 * Shows the backend-server layout and binds it with ButterKnife; the class adds no fields or
 * handlers of its own.
 */
package com.quanetia.android.app.ica.activity;

import android.os.Bundle;

import butterknife.ButterKnife;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.common.gui.app.ZKActivity;

public class ICABackendServerActivity extends ZKActivity{

    @Override
    public void onCreate(Bundle savedInsanceState){
        super.onCreate(savedInsanceState);
        setContentView(R.layout.ica_activity_backend_server);
        ButterKnife.bind(this);
    }
}
