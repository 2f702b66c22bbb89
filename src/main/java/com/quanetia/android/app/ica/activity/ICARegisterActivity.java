/*
 * Creates an operator account with a role and a password. It serves both as first registration and
 * as "add user" when opened with the "fromUserMgr" extra. The identity extra selects the role and
 * also the operator's name, taken from the strs_user_type labels. After the account is saved, the
 * role is returned to the caller.
 */
package com.quanetia.android.app.ica.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.db.bean.Operator;
import com.quanetia.android.app.ica.db.dao.OperatorDao;
import com.quanetia.android.common.gui.app.ZKActivity;

public class ICARegisterActivity extends ZKActivity {

    public static final String EXTRA_IDENTITY = "identity";
    @BindView(R.id.tv_identity)
    TextView tvIdentity;
    @BindView(R.id.et_password)
    EditText etPassword;
    @BindView(R.id.et_confirm_password)
    EditText etConfirmPassword;
    @BindView(R.id.btn_register)
    Button btnRegister;
    @BindView(R.id.tv_go_login)
    TextView tvLogin;

    private OperatorDao mOperatorDao;

    private String[] items;
    private int identity;

    @Override
    public void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
        setContentView(R.layout.ica_activity_register);
        ButterKnife.bind(this);
        setValue();
    }

    private void setValue() {
        mOperatorDao = new OperatorDao(this);
        // User management opens this page to add a user
        if (getIntent().hasExtra("fromUserMgr")) {
            setTitle(getString(R.string.ica_page_title_add_user));
            btnRegister.setText(R.string.str_add);
        }

        items = getResources().getStringArray(R.array.strs_user_type);
        // identity is used as an index into items; when the extra is absent it defaults to 1, the
        // second label.
        identity = getIntent().getIntExtra(EXTRA_IDENTITY, 1);
        tvIdentity.setText(items[identity]);
        Intent intent = getIntent();
        // In user-management mode the link back to login is hidden.
        if (intent!=null && intent.hasExtra("fromUserMgr")){
            tvLogin.setVisibility(View.GONE);
        }
    }

    @OnClick({ R.id.btn_register, R.id.tv_go_login })
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_register:
            // Both password fields are required and must match exactly, so "1234" and "1234 " are
            // rejected as different.
            if (TextUtils.isEmpty(etPassword.getText()) || TextUtils.isEmpty(etConfirmPassword.getText())) {
                Toast.makeText(this, R.string.str_please_import_password, Toast.LENGTH_SHORT).show();
                return;
            } else if (!etPassword.getText().toString().equals(etConfirmPassword.getText().toString())) {
                Toast.makeText(this, R.string.str_password_the_same, Toast.LENGTH_SHORT).show();
                return;
            }

            Operator mOperator = new Operator();
            mOperator.setRole(identity);
            mOperator.setPasswd(etPassword.getText().toString());
            // The operator's name is the label of its role, not anything the user typed, so two
            // operators with the same role get the same name.
            mOperator.setName(items[identity]);
            // If create returns false, the page stays open with the typed passwords so the user
            // can try again.
            if (!mOperatorDao.create(mOperator)) {
                Toast.makeText(this, R.string.str_add_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            // The role is returned with RESULT_OK so the caller knows which kind of operator was
            // created.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_IDENTITY, identity));
            finish();
            break;
        case R.id.tv_go_login:
            // Leaving this way sets no result, so the caller receives RESULT_CANCELED.
            finish();
            break;
        default:
            break;
        }
    }
}
