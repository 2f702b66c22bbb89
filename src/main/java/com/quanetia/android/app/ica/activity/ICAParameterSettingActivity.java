/*
 * Shows the stored recognition, voice and debug settings and lets an operator of type 2 change
 * them. On create, setValue copies each value from ICASharedPreferenceUtil into the bound views.
 * Tapping a row opens a sub-screen with startActivityForResult, using the item constants as
 * request codes. onActivityResult then writes the returned value to preferences and to the
 * matching view. Option screens return the chosen index in the intent flags, and the distance
 * screen returns it in the "range" extra. The voice and debug buttons are toggled and saved in
 * place, without any sub-screen.
 */
package com.quanetia.android.app.ica.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quanetia.android.app.ica.DeviceConfig;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.biometric.engine.face.LiveFaceEngine;
import com.quanetia.android.common.gui.app.ZKActivity;

public class ICAParameterSettingActivity extends ZKActivity {

    public static final int PARAMETER_SETTING_ITEM_CATEGORY = -1;

    /**
     * These values serve as request codes for startActivityForResult and as the "flag" extra sent
     * to the distance screen, so onActivityResult can tell which sub-screen answered; they must
     * stay distinct from each other.
     */
    public static final int PARAMETER_SETTING_ITEM_IMPORT_LICENSE = 0;
    public static final int PARAMETER_SETTING_ITEM_VERIFICATION_MODE = 1;
    public static final int PARAMETER_SETTING_ITEM_BINOCULAR_DISTANCE = 2;
    public static final int PARAMETER_SETTING_ITEM_ACCESS_PARAMETER = 3;
    public static final int PARAMETER_SETTING_ITEM_FACE_SIMILARITY = 4;
    public static final int PARAMETER_SETTING_ITEM_PHOTO_EYE_DISTANCE = 5;

    @BindView(R.id.ib_debug_mode)
    ImageButton ibDebugMode;
    @BindView(R.id.ib_voice_switch)
    ImageButton ibVoiceSwitch;
    @BindView(R.id.tv_verification_mode)
    TextView tvVerificationMode;
    @BindView(R.id.tv_binocular_distance)
    TextView tvBinocularDistance;
    @BindView(R.id.tv_face_similarity)
    TextView tvFaceSimilarity;
    @BindView(R.id.tv_photo_eye_distance)
    TextView tvPhotoEyeDistance;

    @Override
    public void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
        setContentView(R.layout.ica_activity_parameter_setting);
        ButterKnife.bind(this);
        setValue();
    }

    /**
     * A stored -1 is treated as "no value", and the view keeps its layout text. Any other level is
     * used directly as an index into the string array, so a similarity of 2 shows the third entry.
     * The photo eye distance has no -1 check and is always formatted.
     */
    private void setValue() {
        ibVoiceSwitch.setSelected(ICASharedPreferenceUtil.getVoiceSwitch());
        if(ICASharedPreferenceUtil.getFaceSimilarity() != -1) {
            tvFaceSimilarity.setText(getResources().getStringArray(R.array.strs_falce_similarity_level)[ICASharedPreferenceUtil.getFaceSimilarity()]);
        }
        if(ICASharedPreferenceUtil.getVerificationMode() != -1) {
            tvVerificationMode.setText(getResources().getStringArray(R.array.strs_verification_mode)[ICASharedPreferenceUtil.getVerificationMode()]);
        }
        if(ICASharedPreferenceUtil.getBinocularDistance() != -1) {
            // The number is turned into a string and passed as the format argument, so a distance
            // of 40 is inserted as "40" into the ica_min_eye_distance_suffix text.
            tvBinocularDistance.setText(getString(R.string.ica_min_eye_distance_suffix, "" + ICASharedPreferenceUtil.getBinocularDistance()));
        }
        tvPhotoEyeDistance.setText(getString(R.string.ica_min_eye_distance_suffix, "" + ICASharedPreferenceUtil.getIdCardPhotoEyeDistance()));
        ibDebugMode.setSelected(ICASharedPreferenceUtil.isDebugModeEnabled());
    }

    /**
     * Every listed view is routed here, and the permission check runs before the switch, so the
     * two toggle buttons are also blocked for other operators.
     */
    @OnClick({ R.id.lly_import_license, R.id.lly_verification_mode, R.id.lly_binocular_distance, R.id.ib_voice_switch, R.id.ib_debug_mode, R.id.lly_access_parameter, R.id.lly_face_similarity, R.id.lly_photo_eye_distance })
    public void onClick(View view) {
        // Only operators of type 2 may change parameters
        if (ICASharedPreferenceUtil.getOperatorType() != 2) {
            Toast.makeText(this, R.string.str_user_no_permission, Toast.LENGTH_SHORT).show();
            return;
        }

        switch (view.getId()) {
        case R.id.lly_import_license:
            startActivityForResult(new Intent(this, ICAImportLicenseActivity.class), PARAMETER_SETTING_ITEM_IMPORT_LICENSE);
            break;
        case R.id.lly_verification_mode:
            // The verification mode row opens only when DeviceConfig reports the fingerprint
            // sensor as enabled; otherwise the tap does nothing.
            if(DeviceConfig.isFingerprintSensorEnabled()){
                startActivityForResult(new Intent(this, ICAVerificationModeActivity.class), PARAMETER_SETTING_ITEM_VERIFICATION_MODE);
            }
            break;
            // Both distance rows open the same screen. "range" passes the current value to start
            // from, and "flag" tells that screen which distance it is editing.
            case R.id.lly_binocular_distance: {
                Intent mIntent = new Intent(ICAParameterSettingActivity.this, ICABinocularDistanceActivity.class);
                mIntent.putExtra("range", ICASharedPreferenceUtil.getBinocularDistance());
                mIntent.putExtra("flag", PARAMETER_SETTING_ITEM_BINOCULAR_DISTANCE);
                startActivityForResult(mIntent, PARAMETER_SETTING_ITEM_BINOCULAR_DISTANCE);
            }
            break;
        case R.id.lly_photo_eye_distance: {
            Intent mIntent = new Intent(ICAParameterSettingActivity.this, ICABinocularDistanceActivity.class);
            mIntent.putExtra("range", ICASharedPreferenceUtil.getIdCardPhotoEyeDistance());
            mIntent.putExtra("flag", PARAMETER_SETTING_ITEM_PHOTO_EYE_DISTANCE);
            startActivityForResult(mIntent, PARAMETER_SETTING_ITEM_PHOTO_EYE_DISTANCE);
        }
        break;
        case R.id.lly_access_parameter:
            startActivityForResult(new Intent(this, ICAAccessParameterActivity.class), PARAMETER_SETTING_ITEM_ACCESS_PARAMETER);
            break;
        case R.id.lly_face_similarity:
            startActivityForResult(new Intent(this, ICAFaceSimilarityActivity.class), PARAMETER_SETTING_ITEM_FACE_SIMILARITY);
            break;
        case R.id.ib_voice_switch:
            // The selected state is flipped first and then saved, so the button and the stored
            // preference always agree after a tap.
            ibVoiceSwitch.setSelected(!ibVoiceSwitch.isSelected());
            ICASharedPreferenceUtil.setVoiceSwitch(ibVoiceSwitch.isSelected());
            break;
        case R.id.ib_debug_mode:
            ibDebugMode.setSelected(!ibDebugMode.isSelected());
            ICASharedPreferenceUtil.enableDebugMode(ibDebugMode.isSelected());
            break;
        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or backed-out sub-screen leaves every stored value unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
        case PARAMETER_SETTING_ITEM_VERIFICATION_MODE:
            // The flags set by ICAParameterSettingOptionActivity are used both as the stored mode
            // and as the index into the mode labels.
            ICASharedPreferenceUtil.setVerificationMode(data.getFlags());
            tvVerificationMode.setText(getResources().getStringArray(R.array.strs_verification_mode)[data.getFlags()]);
            break;
        case PARAMETER_SETTING_ITEM_BINOCULAR_DISTANCE:
            // The binocular distance is also pushed into LiveFaceEngine, so the new minimum eye
            // distance applies at once. The photo distance below is only stored. If the extra is
            // missing, -1 is used.
            ICASharedPreferenceUtil.setBinocularDistance(data.getIntExtra("range", -1));
            tvBinocularDistance.setText(getString(R.string.ica_min_eye_distance_suffix, "" + data.getIntExtra("range", -1)));
            LiveFaceEngine.getInstance().setMinEyeDistance(data.getIntExtra("range", -1));
            break;
        case PARAMETER_SETTING_ITEM_FACE_SIMILARITY:
            int level = data.getFlags();
            ICASharedPreferenceUtil.setFaceSimilarity(level);
            tvFaceSimilarity.setText(getResources().getStringArray(R.array.strs_falce_similarity_level)[level]);
            break;
        case PARAMETER_SETTING_ITEM_PHOTO_EYE_DISTANCE:
            ICASharedPreferenceUtil.setIdCardPhotoEyeDistance(data.getIntExtra("range", -1));
            // The label is read back from preferences rather than from the extra, so it shows
            // whatever value was actually stored.
            tvPhotoEyeDistance.setText(getString(R.string.ica_min_eye_distance_suffix, "" + ICASharedPreferenceUtil.getIdCardPhotoEyeDistance()));
            break;
            default:
                break;
        }
    }

}
