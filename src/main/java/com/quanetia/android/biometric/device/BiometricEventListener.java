/*
 * Callback through which biometric device events are passed to listeners.
 */
package com.quanetia.android.biometric.device;

public interface BiometricEventListener {
    
    void onEventDispatched(GenericBiometricEvent event);

}
