/*
 * Lets an operator pick a .lic file through the system document picker and passes its bytes to
 * LiveFaceEngine as a license key. onClick opens the picker only when the operator type is 2 and
 * UsbStorageUtils returns a non-empty USB storage path. onActivityResult then checks the extension
 * with getFileExtensionName, reads the whole stream into memory and reports the import result in a
 * toast.
 */
package com.quanetia.android.app.ica.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.app.ica.utils.UsbStorageUtils;
import com.quanetia.android.biometric.engine.face.LiveFaceEngine;
import com.quanetia.android.common.gui.app.ZKFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 导入授权页面
 */
public class ICAImportLicenseFragment extends ZKFragment {

    /**
     * Request code sent with the picker intent; onActivityResult ignores results carrying any
     * other code.
     */
    public static final int REQUEST_CODE_FIND_FILE = 0x01;
    @BindView(R.id.tv_import_license)
    TextView tvImportLicense;
    @BindView(R.id.btn_import_license)
    Button btnImportLicense;

    public static ICAImportLicenseFragment newInstance(Context context) {
        ICAImportLicenseFragment fragment = new ICAImportLicenseFragment();
        fragment.setLabel(context.getString(R.string.ica_parameter_setting_import_license));
        fragment.setIcon(context.getResources().getDrawable(R.drawable.ica_tab_import_license_selector));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ica_layout_import_license, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @OnClick(R.id.btn_import_license)
    public void onClick() {
        if (ICASharedPreferenceUtil.getOperatorType() == 2) {
            String udiskPath = UsbStorageUtils.getUdiskPath();
            // An empty or null path means no USB storage was found, so the picker is not opened
            // and the user is asked to insert one.
            if (!TextUtils.isEmpty(udiskPath)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    // The octet-stream type narrows what the picker offers, and CATEGORY_OPENABLE
                    // limits it to documents that can be opened as a stream.
                    intent.setType("application/octet-stream");

                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, REQUEST_CODE_FIND_FILE);
                } catch (ActivityNotFoundException e) {
                    // Reached when no installed app handles ACTION_OPEN_DOCUMENT; the system
                    // message is shown instead.
                    Toast.makeText(getActivity(), e.getLocalizedMessage(),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity(), R.string.ica_message_insert_udisk, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.str_user_no_permission, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_FIND_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                // The extension check runs on the URI's path, not on a display name queried from
                // the provider.
                String strFileName = uri.getPath();
                String strFileExtensionName = getFileExtensionName(strFileName);
                if ("lic".equalsIgnoreCase(strFileExtensionName)) {
                    InputStream inputStream = null;
                    try {
                        inputStream = getActivity().getContentResolver().openInputStream(uri);

                        ByteArrayOutputStream outputStream = null;
                        try {
                            outputStream = new ByteArrayOutputStream();
                            byte[] buf = new byte[4096];
                            int len;
                            // Copies 4096 bytes at a time until read returns -1 at end of stream;
                            // the loop also stops on a zero-length read.
                            while ((len = inputStream.read(buf, 0, buf.length)) > 0) {
                                outputStream.write(buf, 0, len);
                            }

                            // The whole file goes to the engine as one array, from offset 0 for
                            // its full length.
                            boolean ret = LiveFaceEngine.getInstance().importLicenseKey(getActivity(), outputStream.toByteArray(), 0, outputStream.size());
                            if (ret) {
                                Toast.makeText(getActivity(), R.string.import_face_algorithm_succeeded, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity(), R.string.import_face_algorithm_failed, Toast.LENGTH_LONG).show();
                            }
                        } finally {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        }
                    } catch (Exception e) {
                        // A failure while opening, reading or importing is only logged; the user
                        // gets no toast in that case.
                        e.printStackTrace();
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.ica_invalid_lic_file, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * 返回文件的扩展名，没有扩展名时原样返回
     */
    public static String getFileExtensionName(String fileName) {
        // Examples: "/udisk/face.LIC" gives "LIC", which the caller matches case-insensitively;
        // "/udisk/face." ends in the dot, so it comes back unchanged; null and "" are returned as
        // they are.
        String retName = fileName;
        if ((null != fileName) && (fileName.length() > 0)) {
            int dot = fileName.lastIndexOf('.');
            if ((dot > -1) && (dot < (fileName.length() - 1))) {
                retName = fileName.substring(dot + 1);
            }
        }
        return retName;
    }

}
