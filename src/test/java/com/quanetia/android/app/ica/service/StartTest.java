/*
 * Robolectric tests of the unattended start. Delivering BOOT_COMPLETED through Host must launch
 * ICAMainActivity with the bootApp extra set. A configuration file on external storage that
 * enables the screen wake lock must, once DeviceConfig has read it, make the started
 * ICAWakefulService hold a wake lock and put the screen timeout item in the settings list. Each
 * test ends by destroying the services Host created and resetting TestState.
 */
package com.quanetia.android.app.ica.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.quanetia.android.app.ica.DeviceConfig;
import com.quanetia.android.app.ica.TestState;
import com.quanetia.android.app.ica.activity.ICAMainActivity;
import com.quanetia.android.app.ica.model.ICASettingItem;
import com.quanetia.android.app.ica.model.ICASettingItemList;
import com.quanetia.android.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * What runs without a person: the start at boot and the wake lock the configuration asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Destroys every service controller Host created, so a service started in one test, such
        // as the wake lock service, does not carry into the next.
        Host.stopServices();
        TestState.reset();
    }

    @Test
    public void bootCompletedStartsTheMainScreen() {
        // Returns the next activity the app started once the main looper has handled the
        // broadcast; if it is null, the next line throws instead of failing the assertion.
        Intent main = Host.deliverBootCompleted();

        assertEquals(ICAMainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("bootApp", false));
    }

    @Test
    public void anExternalConfigurationTurnsTheWakeLockAndItsSettingOn() throws Exception {
        // The file has to exist before DeviceConfig.init runs, since the assertion right after
        // init expects the enableScreenWakeLock value this XML sets.
        Files.write(new File(Environment.getExternalStorageDirectory(), "zkbioid_config.xml").toPath(),
                ("<device-model name=\"terminal\"><bool name=\"enableScreenWakeLock\">true</bool></device-model>")
                        .getBytes(StandardCharsets.UTF_8));
        DeviceConfig.init(mContext);
        assertTrue(DeviceConfig.isScreenWakeLockEnabled());

        // In Robolectric, startService only records the intent; deliverStartedServices then
        // creates the service and runs its start command.
        mContext.startService(new Intent(mContext, ICAWakefulService.class));
        Host.deliverStartedServices();

        // The latest wake lock is the last one created through PowerManager, so this shows that
        // the service acquired it and still holds it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        boolean listed = false;
        // ORs over the category items, so listed ends up true if any item has the screen timeout
        // id.
        for (ICASettingItem item : ICASettingItemList.getSettingCategoryList(mContext)) {
            listed |= item.getId() == ICASettingItemList.SETTING_ITEM_SCREEN_TIMEOUT;
        }
        assertTrue(listed);
    }
}
