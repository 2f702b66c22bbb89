/*
 * Reads and writes the app's device settings as single keys through SharedPreferenceUtil, using
 * the application context from ICAApplication so callers need no Context of their own. Each
 * setting pairs a setter with a getter that falls back to a default when the key is absent. The
 * DEFAULT_ constants supply most of those fallbacks, and recovery() uses them to reset the store.
 */
package com.quanetia.android.app.ica.utils;

import android.content.SharedPreferences;

import com.quanetia.android.app.ica.DeviceConfig;
import com.quanetia.android.app.ica.ICAApplication;

/**
 * 配置信息保存
 */
public class ICASharedPreferenceUtil {
    /**
     * These codes are the values stored under VERIFICATION_MODE; getVerificationMode returns
     * VERIFICATION_MODE_FACE whatever is stored when no fingerprint sensor is enabled.
     */
    public static final int VERIFICATION_MODE_FACE = 0;
    public static final int VERIFICATION_MODE_FACE_FP = 1;
    public static final int VERIFICATION_MODE_FP_FACE = 2;
    /**
     * Codes stored under FACE_VERIFICATION_MODE; getFaceVerificationMode returns
     * FACE_VERIFICATION_MODE_FUZZY when nothing has been saved.
     */
    public static final int FACE_VERIFICATION_MODE_FUZZY = 0;
    public static final int FACE_VERIFICATION_MODE_ACCURACY = 1;

    /**
     * Fallback for getRangeDetection and the value recovery() writes; it is the only float
     * default, matching the float key RANGE_DETECTION.
     */
    public static final float DEFAULT_FACE_DETECT_DISTANCE = 0.5f;
    public static final int DEFAULT_FACE_SIMILARITY_LEVEL = 4;
    public static final int DEFAULT_IDCARD_PHOTO_EYE_DISTANCE = 20;
    /**
     * Fallback for the BINOCULAR_DISTANCE key, read by getBinocularDistance and written back by
     * recovery().
     */
    public static final int DEFAULT_MIN_EYE_DISTANCE = 60;
    /**
     * getVerificationMode returns this value, 2, when a fingerprint sensor is enabled and the key
     * is absent or was reset by recovery().
     */
    public static final int DEFAULT_VERIFICATION_MODE = VERIFICATION_MODE_FP_FACE;
    public static final int DEFAULT_FACE_VERIFICATION_MODE = FACE_VERIFICATION_MODE_FUZZY;
    public static final int DEFAULT_SLEEP_TIME = 1;
    public static final int DEFAULT_VISIBLE_LIGHT_BRIGHTNESS = 50;
    public static final int DEFAULT_FACE_DETECT_DISTANCE_THRESHOLD = 130;
    public static final int DEFAULT_BODY_DETECT_DISTANCE_THRESHOLD = 130;
    public static final int DEFAULT_GATE_INDEX = 0;
    public static final int DEFAULT_LOCK_DELAY = 0;
    public static final boolean DEFAULT_DEBUG_MODE = false;

    /**
     * Preference key names. A stored value is found only under the exact string it was saved with,
     * so changing one of these makes previously saved values read back as their defaults.
     */
    private static final String VOICE_SWITCH = "voice_switch";
    private static final String FACE_SIMILARITY = "face_similarity";
    private static final String VERIFICATION_MODE = "verification_mode";
    private static final String BINOCULAR_DISTANCE = "binocular_distance";
    private static final String IDCARD_PHOTO_EYE_DISTANCE = "idcard_photo_eye_distance";
    private static final String OPERATOR_TYPE = "operator_type";
    private static final String DRIVING_LENGTH = "driving_length";
    private static final String RANGE_DETECTION = "range_detection";
    private static final String SLEEP_TIME = "sleep_time";
    private static final String ICA_IP = "ica_ip";
    private static final String ICA_PORT = "ica_port";
    private static final String FACE_VERIFICATION_THRESHOLD = "face_verification_threshold";
    private static final String VISIBLE_LIGHT_BRIGHTNESS = "visible_light_brightness";
    private static final String GATE_INDEX = "gate_index";
    private static final String CAMERA_FACING = "camera_facing";
    private static final String CAMERA_FLIP_MIRROR = "camera_flip_mirror";
    private static final String CAMERA_AUTO_FOCUS = "camera_auto_focus";
    private static final String FACE_VERIFICATION_MODE = "face_verification_mode";
    private static final String DEBUG_MODE = "debug_mode";

    public static void setVoiceSwitch(boolean voiceSwitch) {
        SharedPreferenceUtil.setBooleanValue(ICAApplication.getContext(), VOICE_SWITCH, voiceSwitch);
    }

    public static boolean getVoiceSwitch() {
        // Voice defaults to on when nothing is saved, the same value recovery() writes.
        return SharedPreferenceUtil.getBoolean(ICAApplication.getContext(), VOICE_SWITCH, true);
    }

    public static void setFaceSimilarity(int similarity) {
        SharedPreferenceUtil.setIntValue(ICAApplication.getContext(), FACE_SIMILARITY, similarity);
    }

    public static int getFaceSimilarity() {
        return SharedPreferenceUtil.getInt(ICAApplication.getContext(), FACE_SIMILARITY, DEFAULT_FACE_SIMILARITY_LEVEL);
    }

    public static void setVerificationMode(int verificationMode) {
        SharedPreferenceUtil.setIntValue(ICAApplication.getContext(), VERIFICATION_MODE, verificationMode);
    }

    public static int getVerificationMode() {
        return DeviceConfig.isFingerprintSensorEnabled() ?
                SharedPreferenceUtil.getInt(ICAApplication.getContext(), VERIFICATION_MODE, DEFAULT_VERIFICATION_MODE) :
                VERIFICATION_MODE_FACE;
    }

    public static void setBinocularDistance(int range) {
        SharedPreferenceUtil.setIntValue(ICAApplication.getContext(), BINOCULAR_DISTANCE, range);
    }

    public static int getBinocularDistance() {
        return SharedPreferenceUtil.getInt(ICAApplication.getContext(), BINOCULAR_DISTANCE, DEFAULT_MIN_EYE_DISTANCE);
    }

    public static void setIdCardPhotoEyeDistance(int distance) {
        SharedPreferenceUtil.setIntValue(ICAApplication.getContext(), IDCARD_PHOTO_EYE_DISTANCE, distance);
    }

    public static int getIdCardPhotoEyeDistance() {
        return SharedPreferenceUtil.getInt(ICAApplication.getContext(), IDCARD_PHOTO_EYE_DISTANCE, DEFAULT_IDCARD_PHOTO_EYE_DISTANCE);
    }

    public static void setOperatorType(int typeIndex) {
        SharedPreferenceUtil.setIntValue(ICAApplication.getContext(), OPERATOR_TYPE, typeIndex);
    }

    public static int getOperatorType() {
        // Returns -1 when no operator type has been saved; recovery() does not write this key
        // back.
        return SharedPreferenceUtil.getInt(ICAApplication.getContext(), OPERATOR_TYPE, -1);
    }

    public static void setDrivingLength(int runningType) {
        SharedPreferenceUtil.setIntValue(ICAApplication.getContext(), DRIVING_LENGTH, runningType);
    }

    public static int getDrivingLength() {
        return SharedPreferenceUtil.getInt(ICAApplication.getContext(), DRIVING_LENGTH, 0);
    }

    /**
     * Stored as a float, unlike the int settings around it, and read back as a float by
     * getRangeDetection.
     */
    public static void setRangeDetection(final float length) {
        SharedPreferenceUtil.setFloatValue(ICAApplication.getContext(), RANGE_DETECTION, length);
    }

    public static float getRangeDetection() {
        return SharedPreferenceUtil.getFloat(ICAApplication.getContext(), RANGE_DETECTION, DEFAULT_FACE_DETECT_DISTANCE);
    }

    public static void setSleepTime(int sleepTime) {
        SharedPreferenceUtil.setIntValue(ICAApplication.getContext(), SLEEP_TIME, sleepTime);
    }

    public static int getSleepTime() {
        return SharedPreferenceUtil.getInt(ICAApplication.getContext(), SLEEP_TIME, DEFAULT_SLEEP_TIME);
    }

    /**
     * The address and port are kept as strings exactly as given, with no format check.
     */
    public static void setIcaIp(String ip) {
        SharedPreferenceUtil.setStringValue(ICAApplication.getContext(), ICA_IP, ip);
    }

    public static String getIcaIp() {
        return SharedPreferenceUtil.getString(ICAApplication.getContext(), ICA_IP, "");
    }

    public static void setIcaPort(String port) {
        SharedPreferenceUtil.setStringValue(ICAApplication.getContext(), ICA_PORT, port);
    }

    public static String getIcaPort() {
        return SharedPreferenceUtil.getString(ICAApplication.getContext(), ICA_PORT, "");
    }

    /**
     * The threshold is stored as a string, so any text can be saved here; only the getter parses
     * it.
     */
    public static void setFaceVerificationThreshold(String threshold) {
        SharedPreferenceUtil.setStringValue(ICAApplication.getContext(), FACE_VERIFICATION_THRESHOLD, threshold);
    }

    public static int getFaceVerificationThreshold() {
        // Defaults to "572" when unset. A saved value such as "57.2" or "abc" makes
        // Integer.parseInt throw NumberFormatException, which this method does not catch and
        // passes to the caller.
        String strThreshold = SharedPreferenceUtil.getString(ICAApplication.getContext(), FACE_VERIFICATION_THRESHOLD, "572");
        return Integer.parseInt(strThreshold);
    }

    public static void setVisibleLightBrightness(int brightness) {
        SharedPreferenceUtil.setIntValue(ICAApplication.getContext(), VISIBLE_LIGHT_BRIGHTNESS, brightness);
    }

    public static int getVisibleLightBrightness() {
        return SharedPreferenceUtil.getInt(ICAApplication.getContext(), VISIBLE_LIGHT_BRIGHTNESS, DEFAULT_VISIBLE_LIGHT_BRIGHTNESS);
    }

    public static void setGateIndex(int index) {
        SharedPreferenceUtil.setIntValue(ICAApplication.getContext(), GATE_INDEX, index);
    }

    public static int getGateIndex() {
        return SharedPreferenceUtil.getInt(ICAApplication.getContext(), GATE_INDEX, DEFAULT_GATE_INDEX);
    }

    public static void setCameraFacing(int facing) {
        SharedPreferenceUtil.setIntValue(ICAApplication.getContext(), CAMERA_FACING, facing);
    }

    /**
     * Returns 0 when no facing has been saved; recovery() does not write this key back, nor the
     * flip-mirror and auto-focus flags.
     */
    public static int getCameraFacing() {
        return SharedPreferenceUtil.getInt(ICAApplication.getContext(), CAMERA_FACING, 0);
    }

    public static void enableCameraFlipMirror(boolean enabled) {
        SharedPreferenceUtil.setBooleanValue(ICAApplication.getContext(), CAMERA_FLIP_MIRROR, enabled);
    }

    public static boolean isCameraFlipMirrorEnabled() {
        return SharedPreferenceUtil.getBoolean(ICAApplication.getContext(), CAMERA_FLIP_MIRROR, false);
    }

    public static void enableCameraAutoFocus(boolean enabled) {
        SharedPreferenceUtil.setBooleanValue(ICAApplication.getContext(), CAMERA_AUTO_FOCUS, enabled);
    }

    public static boolean isCameraAutoFocusEnabled() {
        return SharedPreferenceUtil.getBoolean(ICAApplication.getContext(), CAMERA_AUTO_FOCUS, false);
    }

    public static void setFaceVerificationMode(int mode) {
        SharedPreferenceUtil.setIntValue(ICAApplication.getContext(), FACE_VERIFICATION_MODE, mode);
    }

    public static int getFaceVerificationMode() {
        return SharedPreferenceUtil.getInt(ICAApplication.getContext(), FACE_VERIFICATION_MODE,
                DEFAULT_FACE_VERIFICATION_MODE);
    }

    public static void enableDebugMode(boolean enabled) {
        SharedPreferenceUtil.setBooleanValue(ICAApplication.getContext(), DEBUG_MODE, enabled);
    }

    public static boolean isDebugModeEnabled() {
        return SharedPreferenceUtil.getBoolean(ICAApplication.getContext(), DEBUG_MODE, DEFAULT_DEBUG_MODE);
    }

    /**
     * Resets settings in two steps: clear the whole store returned for these arguments, then write
     * back selected defaults.
     */
    public static void recovery() {
        SharedPreferences sp = SharedPreferenceUtil.getSharedPreferences(ICAApplication.getContext(), null, null, 0);
        // commit() applies the clear synchronously before the setters below run, so the defaults
        // they write survive; with the order reversed, the clear would erase them.
        sp.edit().clear().commit();
        // Only the keys below are written back. When the cleared store is the one the getters
        // read, operator type, ICA address and port, threshold and camera settings stay absent, so
        // their getters return their own fallbacks, for example -1 from getOperatorType and 572
        // from getFaceVerificationThreshold.
        setVoiceSwitch(true);
        setFaceSimilarity(DEFAULT_FACE_SIMILARITY_LEVEL);
        setSleepTime(DEFAULT_SLEEP_TIME);
        setRangeDetection(DEFAULT_FACE_DETECT_DISTANCE);
        setDrivingLength(0);
        setBinocularDistance(DEFAULT_MIN_EYE_DISTANCE);
        setIdCardPhotoEyeDistance(DEFAULT_IDCARD_PHOTO_EYE_DISTANCE);
        setVerificationMode(DEFAULT_VERIFICATION_MODE);
        setVisibleLightBrightness(DEFAULT_VISIBLE_LIGHT_BRIGHTNESS);
        setGateIndex(DEFAULT_GATE_INDEX);
        setFaceVerificationMode(DEFAULT_FACE_VERIFICATION_MODE);
        enableDebugMode(DEFAULT_DEBUG_MODE);
    }
}
