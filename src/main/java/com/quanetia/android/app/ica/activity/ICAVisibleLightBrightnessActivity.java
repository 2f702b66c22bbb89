/*
 * Lets an operator preview and save the brightness of the MCU visible light. The 0–100 seek bar
 * starts at the stored brightness. Each change updates the percentage label and posts a handler
 * message that sets the MCU brightness, so the light follows the slider live. onResume turns the
 * light on and onPause forces it off. Save returns the chosen value as the "brightness" extra;
 * otherwise the result stays RESULT_CANCELED.
 */
package com.quanetia.android.app.ica.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.service.ICABiometricDeviceLoader;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.biometric.device.mcu.McuDevice;
import com.quanetia.android.common.gui.app.ZKActivity;

public class ICAVisibleLightBrightnessActivity extends ZKActivity implements
        SeekBar.OnSeekBarChangeListener {

    @BindView(R.id.brightness_bar)
    SeekBar adjustBrightBar;
    @BindView(R.id.visible_light_brightness)
    TextView currentBrightnessView;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.ica_activity_visible_light_brightness);
        ButterKnife.bind(this);
        setupUIs();
        // The default result, replaced only by a permitted save.
        setResult(RESULT_CANCELED);
    }

    @OnClick({R.id.lly_toolbar_right})
    public void onClick() {
        // Only operator type 2 may save. Other types get a toast, and the screen stays open with
        // the cancelled result.
        if (ICASharedPreferenceUtil.getOperatorType() != 2) {
            Toast.makeText(this, R.string.str_user_no_permission, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra("brightness", adjustBrightBar.getProgress());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        McuDevice mcuDevice = ICABiometricDeviceLoader.getLoader().getMcuDevice();
        if (null != mcuDevice) {
            // Reapplies the slider value each time the screen resumes, because onPause turns the
            // light off.
            mcuDevice.setBrightness(adjustBrightBar.getProgress());
            mcuDevice.enableLight(true);
        }
    }

    @Override
    public void onPause() {
        // Drops queued brightness messages so that none reaches the MCU after the light is forced
        // off.
        handler.removeMessages(0);
        ICABiometricDeviceLoader.getLoader().forceTurnOffVisibleLight();
        super.onPause();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateVisibleLightBrightnessView(progress);
        // What 0 is the only message the handler receives, and arg1 carries the new progress.
        handler.obtainMessage(0, progress, 0).sendToTarget();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private void setupUIs() {
        int brightness = ICASharedPreferenceUtil.getVisibleLightBrightness();
        adjustBrightBar.setMax(100);
        // The listener is attached before setProgress, so a saved value other than 0 already
        // passes through onProgressChanged and queues a brightness message.
        adjustBrightBar.setOnSeekBarChangeListener(this);
        adjustBrightBar.setProgress(brightness);
        updateVisibleLightBrightnessView(brightness);
        setToolbarRightText(R.string.str_save);

    }

    private void updateVisibleLightBrightnessView(int brightness) {
        currentBrightnessView.setText(getString(R.string.ica_current_visible_light_brightness,
                brightness * 100 / adjustBrightBar.getMax() + "%"));
    }

    // Applies the brightness carried in arg1 to the MCU light
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int brightness = msg.arg1;
            McuDevice mcuDevice = ICABiometricDeviceLoader.getLoader().getMcuDevice();
            if (null != mcuDevice) {
                // If no MCU device is loaded, the message has no effect.
                mcuDevice.setBrightness(brightness);
            }
        };
    };
}
