/*
 * Shows the face engine's hardware id as a registration code, as text and as a QR image, when the
 * button is pressed.
 */
package com.quanetia.android.app.ica.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitmapUtils;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.biometric.engine.face.LiveFaceEngine;
import com.quanetia.android.common.gui.app.ZKFragment;

/**
 * 生成注册码页面
 */
public class ICARegCodeGenFragment extends ZKFragment {
    @BindView(R.id.lly_reg_code)
    View regCodePanel;
    @BindView(R.id.tv_reg_code_content)
    TextView regCodeView;
    @BindView(R.id.iv_qr_code)
    ImageView ivQrCode;
    @BindView(R.id.btn_reg_code_gen)
    Button btnGenLicenseCode;

    public static ICARegCodeGenFragment newInstance(Context context) {
        ICARegCodeGenFragment fragment = new ICARegCodeGenFragment();
        fragment.setLabel(context.getString(R.string.ica_tab_reg_code_gen));
        fragment.setIcon(context.getResources().getDrawable(R.drawable.ica_tab_reg_code_gen_selector));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ica_layout_reg_code_gen, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @OnClick(R.id.btn_reg_code_gen)
    public void onClick() {
        String regCode = LiveFaceEngine.getInstance().getHardwareId();
        // An empty id gets a toast asking to turn on Wi-Fi or Ethernet, and nothing else changes.
        if (TextUtils.isEmpty(regCode)) {
            Toast.makeText(getActivity(), R.string.str_open_wifi_or_ethernet, Toast.LENGTH_LONG).show();
        } else {
            regCodeView.setText(regCode);
            regCodePanel.setVisibility(View.VISIBLE);
            // The button is hidden only once the QR image is built; after a WriterException the
            // text stays visible without a QR and the button can be pressed again.
            try {
                Bitmap bitmap = BitmapUtils.create2DCode(regCode);
                ivQrCode.setImageBitmap(bitmap);
                btnGenLicenseCode.setVisibility(View.GONE);
            } catch (WriterException e) {
                e.printStackTrace();
            }

        }
    }
}
