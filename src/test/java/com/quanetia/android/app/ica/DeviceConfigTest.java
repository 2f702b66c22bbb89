/*
 * Checks that DeviceConfig, initialised for a device model listed as an alias, reports that
 * model's settings: fingerprint sensor enabled, MCU and ID reader over USB, and default camera
 * facing 1.
 */
package com.quanetia.android.app.ica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceConfigTest {

    @Test
    public void aliasedModelReadsItsModelFile() {
        // rlk6735m_65c_1_l1 is an alias of ID500 in res/xml/device_config.xml
        ShadowBuild.setModel("rlk6735m_65c_1_l1");
        // ShadowBuild.setModel has already changed Build.MODEL for this test, so init runs with
        // the aliased model in place.
        DeviceConfig.init(RuntimeEnvironment.getApplication());

        assertTrue(DeviceConfig.isFingerprintSensorEnabled());
        assertEquals(DeviceConfig.TYPE_USB, DeviceConfig.getMcuType());
        assertEquals(DeviceConfig.TYPE_USB, DeviceConfig.getIdReaderType());
        assertEquals(1, DeviceConfig.getDefaultCameraFacing());
    }
}
