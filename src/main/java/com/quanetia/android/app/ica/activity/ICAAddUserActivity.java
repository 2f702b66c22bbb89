/*
 * Creates a superuser operator from a single password field. An empty password is rejected.
 * Otherwise an Operator with the localized superuser name, role 1 and that password is created
 * through OperatorDao. Success returns RESULT_OK and closes the screen.
 */
package com.quanetia.android.app.ica.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.db.bean.Operator;
import com.quanetia.android.app.ica.db.dao.OperatorDao;
import com.quanetia.android.common.gui.app.ZKActivity;

public class ICAAddUserActivity extends ZKActivity{
    @BindView(R.id.et_password)
    EditText etPassword;
    @Override
    public void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
        setContentView(R.layout.ica_activity_add_user);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.btn_confirm)
    public void onClick() {
        String password = etPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, getString(R.string.str_password_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        Operator operator = new Operator();
        // The name is a fixed localized string, so every operator created here gets the same name.
        operator.setName(getString(R.string.ica_operator_superuser));
        operator.setRole(1);
        operator.setPasswd(password);
        OperatorDao operatorDao = new OperatorDao(this);
        // When create returns false, a toast is shown and the screen stays open so the user can
        // try again.
        if (!operatorDao.create(operator)) {
            Toast.makeText(this, R.string.str_add_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        setResult(RESULT_OK);
        finish();
    }
}
