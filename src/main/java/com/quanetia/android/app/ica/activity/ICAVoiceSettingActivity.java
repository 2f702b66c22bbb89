/*
 * Sets the voice settings layout as the screen's content, then calls initViews, whose body is
 * empty, so the screen shows only that layout.
 */
package com.quanetia.android.app.ica.activity;

import android.os.Bundle;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.common.gui.app.ZKActivity;

public class ICAVoiceSettingActivity extends ZKActivity{
    @Override
    public void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
        setContentView(R.layout.ica_activity_voice_setting);
        initViews();
    }

    private void initViews(){
    }
}
