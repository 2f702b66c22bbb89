/*
 * Shows the function introduction layout and fills its version label with the installed package's
 * version name, read from the package manager.
 */
package com.quanetia.android.app.ica.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.common.gui.app.ZKActivity;

public class ICAFunctionIntroduceActivity extends ZKActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ica_activity_function_introduce);
        TextView appVersionView = (TextView) findViewById(R.id.app_version);
        try {
            // Looks up this app's own package; flag 0 requests no extra data, only the basic
            // fields such as versionName.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionView.setText(getString(R.string.ica_func_introduction_app_version,pi.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
