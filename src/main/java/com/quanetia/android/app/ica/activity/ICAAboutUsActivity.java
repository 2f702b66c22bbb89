/*
 * About screen. It shows the installed version name and sends taps on each entry to its
 * information screen. The update check is refused when the stored operator type is 0. Every launch
 * reuses the intent this activity was started with and retargets it with setClass, so any extras
 * it carried go to the next screen.
 */
package com.quanetia.android.app.ica.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.qihoo.appstore.common.updatesdk.lib.UpdateHelper;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.common.gui.app.ZKActivity;

public class ICAAboutUsActivity extends ZKActivity {
    @BindView(R.id.tv_function)
    TextView tvFunction;
    @BindView(R.id.tv_conncet_us)
    TextView tv_ConnectUs;
    @BindView(R.id.tv_question)
    TextView tvQuestion;
    @BindView(R.id.tv_zhongkong_agreement)
    TextView tvAgreement;
    @BindView(R.id.tv_version_name)
    TextView tvCheckverName;
    @BindView(R.id.tv_checkver)
    TextView tvCheckver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ica_activity_about_us);
        ButterKnife.bind(this);
        setVersion();
    }

    private void setVersion() {
        String pkName = this.getPackageName();
        try {
            String versionName = this.getPackageManager().getPackageInfo(pkName, 0).versionName;
            // For example, versionName 2.1 is shown as "V 2.1".
            tvCheckverName.setText("V " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @OnClick({R.id.tv_function, R.id.tv_conncet_us, R.id.tv_question, R.id.tv_zhongkong_agreement, R.id.tv_checkver})
    public void onClick(View view) {
        // This is the same intent object that started this screen, not a new one; each case below
        // only changes its target class.
        Intent intent = getIntent();
        switch (view.getId()) {
            case R.id.tv_function:
                intent.setClass(this, ICAFunctionIntroduceActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_conncet_us:
                intent.setClass(this, ICAConnectUsActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_question:
                intent.setClass(this, ICAQuestionActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_zhongkong_agreement:
                // Disabled before the launch and re-enabled 2000 ms later, so repeated taps in
                // that window open only one agreement screen.
                tvAgreement.setClickable(false);
                intent.setClass(this, ICAZhongKongAgreementActivity.class);
                startActivity(intent);
                tvAgreement.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvAgreement.setClickable(true);
                    }
                }, 2000);
                break;
            case R.id.tv_checkver:
                // Operator type 0 gets a no-permission toast and no update check.
                if (ICASharedPreferenceUtil.getOperatorType() == 0) {
                    Toast.makeText(this, R.string.str_user_no_permission, Toast.LENGTH_SHORT).show();
                } else {
                    checkUpdateManual();
                }
                break;
        }
    }

    /**
     * 手动获取更新
     */
    private void checkUpdateManual() {
        String pkName = this.getPackageName();
        // UpdateHelper is initialised with the application context on every tap, with debug mode
        // off, before the manual check for this package runs.
        UpdateHelper.getInstance().init(this.getApplicationContext(), Color.parseColor("#0A93DB"));
        UpdateHelper.getInstance().setDebugMode(false);
        UpdateHelper.getInstance().manualUpdate(pkName);
    }
}
