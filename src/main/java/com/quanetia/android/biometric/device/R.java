package com.quanetia.android.biometric.device;

/**
 * AUTO-GENERATED FILE. DO NOT MODIFY.
 */
public final class R {

    public static final class string {
        public static final int error_init_face_engine_failed = 2131296307;
        public static final int error_title = 2131296308;
    }
}
