/*
 * Device settings screen that shows the current values from ICASharedPreferenceUtil and lets an
 * operator of type 2 change them. The two toggles, flip mirror and auto focus, are saved as soon
 * as they are clicked. The other rows open editor activities through startActivityForResult, and
 * onActivityResult saves the returned value and updates the matching text. The request code tells
 * which setting came back: camera facing and gate return an index in the intent flags, driving
 * length and range detection a "range" extra, and brightness a "brightness" extra. setValue runs
 * once in onCreate, after binding, because it writes to the bound views.
 */
package com.quanetia.android.app.ica.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.common.gui.app.ZKActivity;

public class ICADeviceManagementActivity extends ZKActivity {

    /**
     * These request codes route results in onActivityResult. For driving length and range
     * detection they are also sent as the "flag" extra, so the shared distance editor knows which
     * value it is editing.
     */
    public static final int PARAMETER_SETTING_ITEM_DRIVING_LENGTH = 102;
    public static final int PARAMETER_SETTING_ITEM_RANGE_DETECTION = 103;
    public static final int PARAMETER_SETTING_ITEM_GATE = 101;
    public static final int PARAMETER_SETTING_ITEM_VISIBLE_LIGHT_BRIGHTNESS = 104;

    /**
     * Kept distinct from the four parameter codes so that the switch in onActivityResult can tell
     * every result apart.
     */
    private static final int REQUEST_CODE_CAMERA_FACING = 100;

    @BindView(R.id.lly_camera_auto_focus)
    View cameraAutoFocusView;

    @BindView(R.id.divider_camera_auto_focus)
    View cameraAutoFocusDivider;

    @BindView(R.id.ib_camera_flip_mirror)
    ImageButton ibCameraFlipMirror;

    @BindView(R.id.ib_camera_auto_focus)
    ImageButton ibCameraAutoFocus;

    @BindView(R.id.tv_camera_facing)
    TextView tvCameraFacing;

    @BindView(R.id.tv_range_detection)
    TextView tvRangeDetection;

    @BindView(R.id.tv_visible_light_brightness)
    TextView tvVisibleLightBrightness;

    @BindView(R.id.tv_driving_length)
    TextView tvDrivingLength;

    @BindView(R.id.tv_gate_settings)
    TextView tvGateSettings;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.ica_activity_device_management);
        ButterKnife.bind(this);
        setValue();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled editor leaves both the stored value and the
        // shown text unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CAMERA_FACING:

                    // The chosen index travels in the intent flags rather than in an extra. It is
                    // saved and then read back as the index into the camera-facing entries.
                    int index = data.getFlags();
                    ICASharedPreferenceUtil.setCameraFacing(index);
                    tvCameraFacing.setText(getResources().getStringArray(R.array.strs_camera_facing_entries)[ICASharedPreferenceUtil.getCameraFacing()]);
                    break;
                case PARAMETER_SETTING_ITEM_GATE:
                    index = data.getFlags();
                    ICASharedPreferenceUtil.setGateIndex(index);
                    // The returned index goes straight into strs_gate_entries, so it must fall
                    // within that array.
                    tvGateSettings.setText(getResources().getStringArray(R.array.strs_gate_entries)[index]);
                    break;
                case PARAMETER_SETTING_ITEM_DRIVING_LENGTH:
                    // A missing "range" extra is stored as -1. setValue treats -1 as unset and
                    // then shows no value.
                    ICASharedPreferenceUtil.setDrivingLength(data.getIntExtra("range", -1));
                    tvDrivingLength.setText(getString(R.string.ica_lock_timeout_suffix, "" + data.getIntExtra("range", -1)));
                    break;
                case PARAMETER_SETTING_ITEM_RANGE_DETECTION:
                    // Stored as a float, with the same -1 fallback when the extra is missing.
                    ICASharedPreferenceUtil.setRangeDetection(data.getFloatExtra("range", -1));
                    tvRangeDetection.setText(getString(R.string.ica_face_detect_distance_suffix, "" + data.getFloatExtra("range", -1)));
                    break;
                case PARAMETER_SETTING_ITEM_VISIBLE_LIGHT_BRIGHTNESS:
                    int brightness = data.getIntExtra("brightness", ICASharedPreferenceUtil.DEFAULT_VISIBLE_LIGHT_BRIGHTNESS);
                    ICASharedPreferenceUtil.setVisibleLightBrightness(brightness);
                    // In integer arithmetic, brightness*100/100 gives back the same value: 75
                    // becomes 7500, then 75, and is shown as "75%".
                    tvVisibleLightBrightness.setText(String.format("%d%%", brightness * 100 / 100));

                    break;
            }
        }
    }

    @OnClick({R.id.lly_camera_facing, R.id.ib_camera_flip_mirror, R.id.ib_camera_auto_focus,
              R.id.lly_driving_length,
              R.id.lly_gate_settings,R.id.lly_visible_light_brightness,
              R.id.lly_range_detection})
    public void onClick(View v) {
        // Every row and toggle is gated together: an operator type other than 2 gets only the
        // toast.
        if (ICASharedPreferenceUtil.getOperatorType() != 2) {
            Toast.makeText(this, R.string.str_user_no_permission, Toast.LENGTH_SHORT).show();
        } else {
            switch (v.getId()) {
                case R.id.ib_camera_auto_focus:
                    // Flips the button's selected state and then stores that new state, so the
                    // view and the preference stay in step.
                    ibCameraAutoFocus.setSelected(!ibCameraAutoFocus.isSelected());
                    ICASharedPreferenceUtil.enableCameraAutoFocus(ibCameraAutoFocus.isSelected());
                    break;
                case R.id.lly_gate_settings:
                    Intent intent = new Intent(ICADeviceManagementActivity.this, ICABarrierGateSettingsActivity.class);
                    startActivityForResult(intent, PARAMETER_SETTING_ITEM_GATE);
                    break;
                case R.id.ib_camera_flip_mirror:
                    ibCameraFlipMirror.setSelected(!ibCameraFlipMirror.isSelected());
                    ICASharedPreferenceUtil.enableCameraFlipMirror(ibCameraFlipMirror.isSelected());
                    break;
                case R.id.lly_camera_facing:
                    // With exactly one camera the row does nothing, because setValue has already
                    // fixed the facing from that camera. Any other count, including zero, opens
                    // the picker.
                    int cameraCount = Camera.getNumberOfCameras();
                    if (cameraCount != 1) {
                        intent = new Intent(ICADeviceManagementActivity.this, ICACameraFacingActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_CAMERA_FACING);
                    }
                    break;
                case R.id.lly_driving_length:
                    Intent mIntent = new Intent(ICADeviceManagementActivity.this, ICABinocularDistanceActivity.class);
                    // The current value goes in as "range" and the request code as "flag", so one
                    // editor activity serves both driving length and range detection.
                    mIntent.putExtra("range", ICASharedPreferenceUtil.getDrivingLength());
                    mIntent.putExtra("flag", PARAMETER_SETTING_ITEM_DRIVING_LENGTH);
                    startActivityForResult(mIntent, PARAMETER_SETTING_ITEM_DRIVING_LENGTH);
                    break;
                case R.id.lly_range_detection:
                    mIntent = new Intent(ICADeviceManagementActivity.this, ICABinocularDistanceActivity.class);
                    mIntent.putExtra("range", ICASharedPreferenceUtil.getRangeDetection());
                    mIntent.putExtra("flag", PARAMETER_SETTING_ITEM_RANGE_DETECTION);
                    startActivityForResult(mIntent, PARAMETER_SETTING_ITEM_RANGE_DETECTION);
                    break;
                case R.id.lly_visible_light_brightness:
                    intent = new Intent(ICADeviceManagementActivity.this, ICAVisibleLightBrightnessActivity.class);
                    startActivityForResult(intent, PARAMETER_SETTING_ITEM_VISIBLE_LIGHT_BRIGHTNESS);
                    break;
            }
        }
    }

    /**
     * Shows every stored setting. It also overwrites the stored camera facing when the device has
     * a single camera.
     */
    private void setValue() {

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        // With a single camera, that camera's reported facing replaces the stored value, so the
        // text names the only camera available.
        if (cameraCount == 1) {
            Camera.getCameraInfo(0, cameraInfo);
            ICASharedPreferenceUtil.setCameraFacing(cameraInfo.facing);
        }

        // -1 means no facing is stored, and the text then keeps its layout default.
        if (ICASharedPreferenceUtil.getCameraFacing() != -1) {
            tvCameraFacing.setText(getResources().getStringArray(R.array.strs_camera_facing_entries)[ICASharedPreferenceUtil.getCameraFacing()]);
        }
        ibCameraFlipMirror.setSelected(ICASharedPreferenceUtil.isCameraFlipMirrorEnabled());

        ibCameraAutoFocus.setSelected(ICASharedPreferenceUtil.isCameraAutoFocusEnabled());
        // -1 marks an unset value, which is left undisplayed.
        if (ICASharedPreferenceUtil.getDrivingLength() != -1) {
            tvDrivingLength.setText(getString(R.string.ica_lock_timeout_suffix, "" + ICASharedPreferenceUtil.getDrivingLength()));
        }
        if (ICASharedPreferenceUtil.getRangeDetection() != -1) {
            tvRangeDetection.setText(getString(R.string.ica_face_detect_distance_suffix, "" + ICASharedPreferenceUtil.getRangeDetection()));
        }

        tvVisibleLightBrightness.setText(String.format("%d%%", ICASharedPreferenceUtil.getVisibleLightBrightness()*100/100));
        // The gate index is used without an unset check, so the stored value must always index
        // strs_gate_entries.
        tvGateSettings.setText(getResources().getStringArray(R.array.strs_gate_entries)[ICASharedPreferenceUtil.getGateIndex()]);
    }
}
