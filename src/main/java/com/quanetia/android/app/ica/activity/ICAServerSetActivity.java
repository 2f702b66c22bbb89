/*
 * Lists the backend server choices, each row opening its own settings activity. The label of the
 * third row is picked once in onCreate from DeviceConfig.isCAEnabled(), and the same flag decides
 * whether tapping that row opens anything.
 */
package com.quanetia.android.app.ica.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quanetia.android.app.ica.DeviceConfig;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.common.gui.app.ZKActivity;

public class ICAServerSetActivity extends ZKActivity {

    @BindView(R.id.tv_other_server)
    TextView mOtherServerTextView;

    @Override
    public void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
        setContentView(R.layout.ica_activity_backend_server);
        ButterKnife.bind(this);

        if (DeviceConfig.isCAEnabled()) {
            mOtherServerTextView.setText(R.string.str_ca_server);
        }else {
            mOtherServerTextView.setText(R.string.str_other_server);
        }
    }

    @OnClick({R.id.lly_baiaoruida, R.id.lly_smart_http_server, R.id.lly_other_server})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lly_baiaoruida:
                startActivity(new Intent(this, ICABaiaoruidaServerActivity.class));
                break;
            case R.id.lly_smart_http_server:
                startActivity(new Intent(this, ICASmartHttpServerActivity.class));
                break;
            case R.id.lly_other_server:
                // With CA disabled the row shows the other-server label but a tap does nothing.
                if (DeviceConfig.isCAEnabled()) {
                    startActivity(new Intent(this, ICAOtherBackgroundServerActivity.class));
                }
                break;
        }
    }
}
