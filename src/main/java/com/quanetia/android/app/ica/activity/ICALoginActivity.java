/*
 * Logs in an operator by identity and password. The identity comes from a popup list; the chosen
 * entry arrives as an ICAIdentityItem on the EventBus, which this activity joins in setValue and
 * leaves in onDestroy. When the chosen role has no registered operator, a dialog offers to open
 * registration; a successful registration returns its identity and selects it. On a successful
 * password check, the operator type is saved and RESULT_OK is returned to the caller. The register
 * link shows only while no admin exists.
 */
package com.quanetia.android.app.ica.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.db.dao.OperatorDao;
import com.quanetia.android.app.ica.model.ICAIdentityItem;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.app.ica.utils.PopupWindowUtil;
import com.quanetia.android.app.ica.widget.dialog.ICAAlertDialog;
import com.quanetia.android.app.ica.widget.dialog.ZKCustomDialogUtils;
import com.quanetia.android.common.gui.app.ZKActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ICALoginActivity extends ZKActivity {
    private static final int REQUEST_CODE_REGISTER = 1;

    @BindView(R.id.rly_select_identity)
    RelativeLayout rlySelectIdentity;
    @BindView(R.id.tv_identity)
    TextView tvIdentity;
    @BindView(R.id.iv_arrow_icon)
    ImageView ivArrowIcon;
    @BindView(R.id.et_password)
    EditText etPassword;
    @BindView(R.id.tv_go_register)
    TextView tvGoRegister;

    /**
     * Position of the chosen identity in the user-type array; -1 until one is picked, and the
     * popup gets it to mark the current choice.
     */
    private int selectIndex = -1;
    private PopupWindow mPopupWindow;
    private OperatorDao mOperatorDao;
    private String[] items;

    @Override
    public void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
        setContentView(R.layout.ica_activity_login);
        ButterKnife.bind(this);
        setValue();
    }

    private void setValue() {
        setBackTitleColor(Color.argb(255, 0, 0, 0), Color.argb(255, 0, 0, 0), R.drawable.ico_back_black);
        setToolbarBg(getResources().getColor(R.color.color_white));
        EventBus.getDefault().register(this);

        mOperatorDao = new OperatorDao(this);
        // The register link is hidden once an admin exists.
        tvGoRegister.setVisibility(mOperatorDao.queryAdminExist() ? View.GONE : View.VISIBLE);
        items = getResources().getStringArray(R.array.strs_user_type);
    }

    @OnClick({R.id.rly_select_identity, R.id.btn_login, R.id.tv_go_register})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rly_select_identity:
                setImageViewIcon(R.drawable.ic_up);
                // The popup is kept so that onEvent can dismiss it when a choice arrives.
                mPopupWindow = PopupWindowUtil.openIdentityPopupWindow(this, tvIdentity, items, selectIndex);
                break;
            case R.id.btn_login:
                // Checks the shown identity text, so the login below only runs after an identity
                // has been set by onEvent or onActivityResult.
                if (TextUtils.isEmpty(tvIdentity.getText())) {
                    Toast.makeText(this, R.string.str_select_identity, Toast.LENGTH_SHORT).show();
                    break;
                }

                if (TextUtils.isEmpty(etPassword.getText())) {
                    Toast.makeText(this, R.string.str_please_import_password, Toast.LENGTH_SHORT).show();
                    break;
                }

                // selectIndex is the role passed to the login check; only on success is it saved
                // as the operator type and the screen closed with RESULT_OK.
                if (mOperatorDao.login(selectIndex, etPassword.getText().toString())) {
                    ICASharedPreferenceUtil.setOperatorType(selectIndex);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(this, R.string.str_password_is_error, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_go_register: {
                Intent mIntent = new Intent(this, ICARegisterActivity.class);
                // Fixed identity value for the register link; the register screen reads it under
                // the "identity" key.
                mIntent.putExtra("identity", 2);
                startActivityForResult(mIntent, REQUEST_CODE_REGISTER);
                break;
            }
        }
    }

    /**
     * Receives the identity chosen in the popup; its id is used both as the role key and as an
     * index into items.
     */
    @Subscribe
    public void onEvent(final ICAIdentityItem event) {
        mPopupWindow.dismiss();
        // An unregistered role is not selected: the dialog's positive button opens registration
        // for that role, and cancel leaves the current choice unchanged.
        if (!mOperatorDao.queryRoleExist(event.getId())) {
            ZKCustomDialogUtils.cancelTry();
            ICAAlertDialog.Builder alertDialog = new ICAAlertDialog.Builder(this);
            alertDialog.setTitle(android.R.string.dialog_alert_title);
            alertDialog.setMessage(getString(R.string.str_identity_unregister, items[event.getId()]));
            alertDialog.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent mIntent = new Intent(ICALoginActivity.this, ICARegisterActivity.class);
                    mIntent.putExtra("identity", event.getId());
                    startActivityForResult(mIntent, REQUEST_CODE_REGISTER);
                }
            });
            alertDialog.setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alertDialog.create().show();
        } else {
            selectIndex = event.getId();
            tvIdentity.setText(event.getTitle());

            // Only index 0 has its stored password filled in; any other role clears the field so
            // it must be typed.
            if (selectIndex == 0) {
                etPassword.setText(mOperatorDao.queryRole(event.getId()).getPasswd());
            } else {
                etPassword.setText("");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_REGISTER) {
            // Register screen returns the registered identity under "identity"; if it is absent, 1
            // is used, so index 1 is shown.
            selectIndex = data.getIntExtra("identity", 1);
            tvIdentity.setText(items[selectIndex]);

            // Rechecked only while the link is visible, so a new admin registration hides it; a
            // hidden link stays hidden.
            if (tvGoRegister.getVisibility() == View.VISIBLE) {
                tvGoRegister.setVisibility(mOperatorDao.queryAdminExist() ? View.GONE : View.VISIBLE);
            }
        }
    }

    public void setImageViewIcon(int res) {
        ivArrowIcon.setBackgroundResource(res);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the register call in setValue so the finished activity stops receiving
        // identity events.
        EventBus.getDefault().unregister(this);
    }
}
