/*
 * Edits and registers a server address given as IP and port. onCreate fills both fields from
 * stored preferences. The test button calls RegisterAPI.testRegister and only reports the outcome.
 * Confirm calls register, which saves the address once a reply arrives without an exception and
 * retries until the reply's result is "0" or "1". The ip and port fields carry the text read at
 * the last click into register and all its retries.
 */
package com.quanetia.android.app.ica.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quanetia.android.app.ica.ICAApplication;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.api.RegisterAPI;
import com.quanetia.android.app.ica.api.callback.ObjectCallback;
import com.quanetia.android.app.ica.api.exception.IZKException;
import com.quanetia.android.app.ica.api.http.ZKResponseEntity;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.app.ica.widget.dialog.ZKCustomDialogUtils;
import com.quanetia.android.common.gui.app.ZKActivity;

public class ICABaiaoruidaServerActivity extends ZKActivity {

    /**
     * Shared with register and its delayed retries, so a retry sends whatever text was read at the
     * most recent click.
     */
    private String ip;
    private String port;

    @BindView(R.id.et_ip)
    EditText etIp;
    @BindView(R.id.et_port)
    EditText etPort;
    @BindView(R.id.btn_test)
    Button btnTest;
    @BindView(R.id.btn_confirm)
    Button btnConfirm;
    @BindView(R.id.btn_cancle)
    Button btnCancle;

    @Override
    public void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
        setContentView(R.layout.ica_activity_baiairuida_server);
        ButterKnife.bind(this);
        etIp.setText(ICASharedPreferenceUtil.getIcaIp());
        etPort.setText(ICASharedPreferenceUtil.getIcaPort());
    }

    @OnClick({R.id.btn_test, R.id.btn_confirm, R.id.btn_cancle})
    public void onClick(View view) {
        // Both fields are read on every click, so test and confirm use the current text. Cancel
        // closes the screen.
        ip = etIp.getText().toString();
        port = etPort.getText().toString();
        switch (view.getId()) {
            case R.id.btn_test:
                if (TextUtils.isEmpty(ip)) {
                    Toast.makeText(this, R.string.str_input_ip, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(port)) {
                    Toast.makeText(this, R.string.str_input_port, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The progress dialog is closed in the callback for both outcomes. A test saves
                // nothing.
                ZKCustomDialogUtils.show(this, 0);
                RegisterAPI.testRegister(ip, port, new ObjectCallback() {
                    @Override
                    public void done(ZKResponseEntity responseEntity, IZKException ex) {
                        ZKCustomDialogUtils.cancel();
                        if (ex == null) {
                            Toast.makeText(ICABaiaoruidaServerActivity.this, R.string.str_connect_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ICABaiaoruidaServerActivity.this, R.string.str_connect_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            case R.id.btn_confirm:
                if (TextUtils.isEmpty(ip)) {
                    Toast.makeText(this, R.string.str_input_ip, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(port)) {
                    Toast.makeText(this, R.string.str_input_port, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Unlike the test, confirm shows no progress dialog and reports only through
                // toasts.
                register();
                break;
            case R.id.btn_cancle:
                finish();
                break;
        }
    }

    /**
     * The address is saved on every reply that comes without an exception, before its result is
     * checked, so a reply with any other result still overwrites the stored IP and port.
     */
    private void register() {
        RegisterAPI.register(ip, port, new ObjectCallback() {
            @Override
            public void done(ZKResponseEntity responseEntity, IZKException ex) {
                if (ex == null) {
                    ICASharedPreferenceUtil.setIcaIp(ip);
                    ICASharedPreferenceUtil.setIcaPort(port);
                    // A result of "0" or "1" counts as registered; any other result triggers
                    // another attempt while the screen is open.
                    if (responseEntity.getResult().equals("0") || responseEntity.getResult().equals("1")) {
                        Toast.makeText(ICAApplication.getContext(), R.string.str_register_success, Toast.LENGTH_SHORT).show();
                    }else{
                        // Retry the registration after a short delay
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Each retry runs on a new thread that waits about one second
                                    // and then calls register from that thread. The cycle repeats
                                    // until a result of "0" or "1", a reply with an exception, or
                                    // the destruction of this activity; an interrupt only cuts the
                                    // wait short.
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (!isDestroyed()) {
                                    register();
                                }
                            }
                        }).start();
                    }
                }else {
                    // A failed connection ends the attempt with a toast, and this path does not
                    // retry.
                    Toast.makeText(ICAApplication.getContext(), R.string.str_connect_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
