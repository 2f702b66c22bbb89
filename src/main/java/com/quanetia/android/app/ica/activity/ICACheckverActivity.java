/*
 * Offers a single button that starts a manual update check for this app's own package through the
 * update library's UpdateHelper singleton.
 */
package com.quanetia.android.app.ica.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.qihoo.appstore.common.updatesdk.lib.UpdateHelper;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.common.gui.app.ZKActivity;

public class ICACheckverActivity extends ZKActivity {

    private Button btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ica_activity_checkver);

        btn = (Button) findViewById(R.id.btn_updata);
        btn.setOnClickListener(listener);
    }
    /**
     * Assigned by a field initializer, which runs when the activity is constructed, so the
     * listener already exists when onCreate attaches it.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkUpdateManual();
        }
    };
    private void checkUpdateManual() {
        String pkName = getPackageName();
        // Each click calls init again before manualUpdate, with the accent colour parsed from a
        // hex string, and turns debug mode off again.
        UpdateHelper.getInstance().init(getApplicationContext(),
                Color.parseColor("#0A93DB"));
        UpdateHelper.getInstance().setDebugMode(false);
        UpdateHelper.getInstance().manualUpdate(pkName);
    }
}
